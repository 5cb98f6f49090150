/*
 * Checks that ReflectionInvocationFilter accepts an invocation only when the data flowing into it
 * leads, through the recorded type mappings, to a file that the first predicate passes. The loader
 * file maps to the app file, which lies under project, so data rooted in the loader file is
 * expected to pass.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Connection;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

class ReflectionInvocationFilterTest
{
    private final LazyARFile appFile = new LazyARFile("project/app.py");
    private final LazyARFile loaderFile = new LazyARFile("libs/loader.py");
    private final TypeAnalysisState analysis = new TypeAnalysisState(Map.of(loaderFile, List.of(new TypeMapping(Set.of(appFile)))));
    /**
     * The first predicate passes only paths that start with project, and the second accepts every
     * file.
     */
    private final ReflectionInvocationFilter filter = new ReflectionInvocationFilter(file -> file.getPath().startsWith("project"), file -> true);

    private static ARInvocation invocationOf(ARType input)
    {
        return new ARInvocation(List.of(new InDataPort(new Connection(Set.of(input)))));
    }

    @Test
    void acceptsDataThatReachesAPassingFileThroughItsEnclosingFile()
    {
        // This type sits two levels below the loader file, so acceptance needs the filter to climb
        // through the parents to loaderFile, the only type with a mapping.
        ARType nested = new ARType("libs/loader.py", new ARType("libs/loader.py", loaderFile));

        assertTrue(filter.accepts(analysis, new File("libs"), invocationOf(nested)));
    }

    @Test
    void refusesDataThatReachesNothing()
    {
        // This type has no parent and no recorded mapping, and its own path lies outside project,
        // so nothing leads to a passing file.
        assertFalse(filter.accepts(analysis, new File("libs"), invocationOf(new ARType("libs/util.py", null))));
    }
}
