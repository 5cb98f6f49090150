/*
 * Builds a tiny type graph by hand and prints what a ReflectionInvocationFilter answers for four
 * inputs: an invocation in a project folder, an invocation fed by a type whose file the analysis
 * state maps to a project file, an invocation fed by a type with no file, and an import. The
 * state's only mapping runs from the library loader file to project/app.py.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Connection;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Does the type analysis' part for ReflectionInvocationFilter: builds a small type graph and asks
 * the filter about each invocation.
 */
public final class ReflectionInvocationFilterExample
{
    public static void main(String[] args)
    {
        // Paths are relative, so "project/app.py" and the folder "project" pass this test while
        // every "site-packages/..." path fails it.
        Predicate<File> fileFilter = file -> file.getPath().startsWith("project");

        LazyARFile appFile = new LazyARFile("project/app.py");
        LazyARFile loaderFile = new LazyARFile("site-packages/lib/loader.py");
        ARType loader = new ARType("site-packages/lib/loader.py", loaderFile);
        // util gets no file, so the analysis state holds no mapping for it.
        ARType util = new ARType("site-packages/other/util.py", null);
        // The only link from library code into project code: loaderFile maps to one TypeMapping
        // whose targets hold appFile.
        TypeAnalysisState analysis = new TypeAnalysisState(Map.of(loaderFile, List.of(new TypeMapping(Set.of(appFile)))));

        // The second predicate accepts every file.
        ReflectionInvocationFilter filter = new ReflectionInvocationFilter(fileFilter, file -> true);
        System.out.println("invocation in project/: " + filter.accepts(analysis, new File("project"), invocationOf(util)));
        System.out.println("invocation fed by loader, mapped to project/app.py: "
                + filter.accepts(analysis, new File("site-packages/lib"), invocationOf(loader)));
        System.out.println("invocation fed by util, which reaches nothing: "
                + filter.accepts(analysis, new File("site-packages/other"), invocationOf(util)));
        System.out.println("import: " + filter.accepts(analysis, new File("site-packages/other"), new Import()));
    }

    /**
     * Wraps a type as the invocation's single input: one in-data port whose connection comes from
     * that type.
     */
    private static ARInvocation invocationOf(ARType input)
    {
        return new ARInvocation(List.of(new InDataPort(new Connection(Set.of(input)))));
    }
}
