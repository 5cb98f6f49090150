/*
 * Command-line entry with two modes. "dotnet" takes a bin folder, a work folder and
 * LIBRARY=DLL_PATH pairs; each pair becomes both a dependency and a vulnerable library, then the
 * .NET exporter's analyze runs and the used libraries are printed per module. "reflection" loads
 * the dots of a folder, runs the reflection graph extender over a class path, and prints the
 * dependencies found, the reflection classes and the result flag. Any other input prints the usage
 * and exits with status 2.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * Runs the .NET dot export or the reflection graph extension from the command line.
 */
public final class Main
{
    private static final String USAGE = "usage: dotnet BIN_DIR WORK_DIR LIBRARY=DLL_PATH... | reflection DOT_DIR CLASS_PATH OUT_DIR";

    private Main()
    {
    }

    public static void main(String[] args) throws Exception
    {
        // Every argument after the third must hold '=' past its first character, so "x" or "=x"
        // fall to the usage; with exactly three arguments no pairs are needed.
        if (args.length >= 3 && args[0].equals("dotnet") && Arrays.stream(args, 3, args.length).allMatch(arg -> arg.indexOf('=') > 0))
        {
            runDotNet(args);
        } else if (args.length == 4 && args[0].equals("reflection"))
        {
            runReflection(args[1], args[2], args[3]);
        } else
        {
            System.err.println(USAGE);
            System.exit(2);
        }
    }

    private static void runDotNet(String[] args)
    {
        ScanConfig config = new ScanConfig();
        config.name = new File(args[1]).getAbsoluteFile().getName();
        // A work folder "w" gives outputDir "w/out", so analyze writes the dots into w/dots.
        config.outputDir = new File(args[2], "out").getPath();

        List<DependencyInfo> dependencies = new ArrayList<>();
        AnalysisVulnerabilityElements vulnerableLibs = new AnalysisVulnerabilityElements();
        for (int i = 3; i < args.length; i++)
        {
            // The split is at the first '=', so "Lib=C:\a=b.dll" gives the library "Lib" and the
            // path "C:\a=b.dll".
            String library = args[i].substring(0, args[i].indexOf('='));
            String dllPath = args[i].substring(args[i].indexOf('=') + 1);
            dependencies.add(new DependencyInfo(Map.of(library, dllPath)));
            vulnerableLibs.add(new AnalysisLibVulnerableElement(library, dllPath));
        }

        Map<ModuleKey, Set<String>> usedLibraries = new DotNetDotExporter(new AnalysisContext(), config)
                .analyze(args[1], args[1], dependencies, vulnerableLibs);
        usedLibraries.forEach((module, libraries) -> System.out.println(module + ": " + libraries));
    }

    private static void runReflection(String dotDir, String classPath, String outDir) throws Exception
    {
        DotGraphStore graphStore = new DotGraphStore(dotDir);
        // The dots are loaded from the store's own folder, so loadDotFiles only fills the store
        // and writes no file.
        graphStore.loadDotFiles(dotDir, path -> true);
        new File(outDir).mkdirs();

        ReflectionGraphExtender extender = new ReflectionGraphExtender(".", classPath, new File(outDir), new ProjectConfig(classPath), graphStore);
        boolean failed = extender.findReflectionDependencies();
        extender.reflectionDependencies.forEach((source, targets) -> System.out.println(source + " -> " + targets));
        System.out.println("reflection classes: " + extender.reflectionClasses);
        System.out.println("failed: " + failed);
    }
}
