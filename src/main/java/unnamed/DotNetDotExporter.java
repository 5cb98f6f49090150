/*
 * Runs an external dotnet project to turn a project's DLL dependencies into dot call-graph files,
 * then resolves those dots into per-module sets of names. exportDotFiles first gets the dotnet
 * project directory in one of two ways. It either extracts bundled resources into the output
 * directory of the shared DotNetPaths instance, or builds a relative folder with dotnet build. It
 * then writes a module-to-path JSON file, runs dotnet run with it, and passes the collected dot
 * directory to resolveDots, which delegates to DotNetDependencyResolver. The availability flag set
 * in the constructor decides which setup path is taken.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class DotNetDotExporter extends DotAnalyzerBase
{
    private DotNetHelper helper = new DotNetHelper();
    /**
     * Set once in the constructor: true sends exportDotFiles down the resource-extraction path,
     * false makes it build the project from a relative folder.
     */
    private boolean dotNetAvailable;
    /**
     * Refers to the shared INSTANCE, so the outputDir written in exportDotFiles is visible to
     * every other user of that instance.
     */
    private DotNetPaths dotNetPaths = DotNetPaths.INSTANCE;
    /**
     * Set by exportDotFiles to the directory that dotnet run executes in; null until that method
     * has run.
     */
    private Path projectPath;
    private String sitePackagesJson;
    private String importsJson;
    /**
     * Rebuilt on each exportDotFiles call; the key comes from PathUtils.toKey on a module name and
     * the value is the absolute path of its package.
     */
    private HashMap<String, String> modulePaths;

    public DotNetDotExporter(AnalysisContext context, ScanConfig scanConfig)
    {
        super(context, scanConfig);
        try
        {
            // A URISyntaxException here is treated as unavailable, so construction does not fail
            // on it and the build path is used later.
            dotNetAvailable = DotNetPaths.isAvailable();
        } catch (URISyntaxException e)
        {
            dotNetAvailable = false;
        }
    }

    @Override
    protected final String getLibraryType()
    {
        return "dll";
    }

    @Override
    public final boolean isDllFile(File file)
    {
        // The suffix check is case-sensitive: Foo.dll matches, Foo.DLL does not.
        return file.getName().endsWith(".dll");
    }

    @Override
    protected final void checkDotNetLinks(Collection<DependencyInfo> dependencies,
                                    Utils utils,
                                    Path projectPath,
                                    AnalysisVulnerabilityElements vulnerableLibs,
                                    GlobalVulnerabilityAnalysisResult vulnResults)
    {
        boolean dotNetReflectiveCall = config.analysisMode.equals(AnalysisMode.ReflectionAnalysis);
    }

    @Override
    public final Map<ModuleKey, Set<String>> exportDotFiles(List<DependencyInfo> dependencies,
                                                      AnalysisVulnerabilityElements vulnerableLibs,
                                                      String mode,
                                                      String binPath,
                                                      File outDir,
                                                      DotGraphStore graphStore,
                                                      Map<Path, String> projectsWithUpdatedLibs)
    {

        logger.safeLogInfo("should extract dotnet files " + dotNetAvailable, DotNetDotExporter.class);
        Path resourcePath;
        try
        {
            // Created before either branch so the extraction target exists; mkdirs leaves an
            // already existing tree as it is.
            Path dotNetOutDir = Paths.get(config.outputDir, "dotNet/DotnetPrioritize/PrioritizeTypeDependency");
            dotNetOutDir.toFile().mkdirs();

            if (dotNetAvailable)
            {
                dotNetPaths.outputDir = dotNetOutDir;
                logger.safeLogInfo("should extract dotnet files in " + dotNetPaths.outputDir, DotNetDotExporter.class);

                // The extractor gets a predicate that returns false for every name; the path it
                // returns becomes projectPath, the working directory for dotnet run.
                resourcePath = ResourceExtractor.extract(DotNetPaths.getProjectDir().getCanonicalPath(), name -> false, dotNetPaths.outputDir);
                logger.safeLogInfo("extracted dotnet files in " + resourcePath + " exists: " + resourcePath.toFile().exists(), DotNetDotExporter.class);
            } else
            {
                // Without extraction, the project is built in place from a folder resolved against
                // the current working directory, so this branch depends on where the process was
                // started.
                File dotNetProjectDLLFolder = new File("../dotNet/DotnetPrioritize/PrioritizeTypeDependency/");
                ProcessRunner processRunner = new ProcessRunner(dotNetProjectDLLFolder.getCanonicalPath(),
                        new String[]{"dotnet",
                        "build"});
                processRunner.run();
                resourcePath = new File("../dotNet/DotnetPrioritize/PrioritizeTypeDependency").getCanonicalFile().toPath();
            }

            // Stored in the field so the run below and its log message use whichever directory the
            // branch above produced.
            projectPath = resourcePath;

            // This is a sibling folder named out next to outDir, canonicalised; for example outDir
            // /w/dots gives /w/out, where site_packages.json is written.
            File outFolder = Paths.get(outDir.getCanonicalPath(), "../out").toFile().getCanonicalFile();

            outDir.mkdirs();
            outFolder.mkdirs();

            sitePackagesJson = Paths.get(outFolder.getCanonicalPath(), "site_packages.json").toString();
            importsJson = Paths.get(outFolder.getCanonicalPath(), "../data/imports.json").toString();


            // write {module: absolute package path} as json
            modulePaths = new HashMap<>();
            // Each dependency adds every module-to-path pair it has; if two modules map to the
            // same key, the one seen later overwrites the earlier.
            dependencies.forEach(info ->
                    info.getDependencyModulesToPaths().forEach((module, packagePath) ->
                            modulePaths.put(PathUtils.toKey(module), new File(packagePath).getAbsolutePath())));

            // Try-with-resources closes the writer, so the JSON is fully on disk before the
            // external process reads it.
            try (Writer writer = new FileWriter(sitePackagesJson))
            {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                gson.toJson(modulePaths, writer);
            }

            // Passed after dotnet run: binPath, the site_packages.json path just written, and the
            // parent directory of outDir.
            String[] executeCommand = new String[]{"dotnet",
                    "run",
                    binPath,
                    sitePackagesJson,
                    outDir.getParentFile().toPath().toString()
            };

            logger.safeLogInfo("Dot Exporter: executing in " + projectPath + ". Args= " + String.join(" ", executeCommand), DotNetDotExporter.class);
            ProcessRunner runner = new ProcessRunner(projectPath.toString(), executeCommand);

            int exitCode = runner.run();
            String processError = runner.errorOutput;
            // A nonzero exit aborts the export and puts the exit code and captured stderr in the
            // message; a zero exit with stderr content is only logged below.
            if (exitCode != 0)
            {
                throw new RuntimeException(String.format("Failed while extracting dots from project files.%n process exit-code: %d%n process err output: %s", exitCode, processError));
            }

            if (!Strings.isNullOrEmpty(processError))
            {
                LoggerQueueSingleton.getInstance().safeLogInfo("Dot Exporter: " + processError, DotNetDotExporter.class);
            }

            logger.safeLogInfo("Dot Exporter: dots in folder " + outDir.getCanonicalPath() + " : " + outDir.listFiles().length, DotNetDotExporter.class);
            // collectDotFiles is reached only after the process succeeded; the directory it
            // returns is the one resolveDots parses.
            String dotDir = collectDotFiles();
            return resolveDots(graphStore, dotDir, projectsWithUpdatedLibs);
        } catch (Exception e)
        {
            // Every exception, including the RuntimeException above and checked I/O exceptions,
            // leaves this method unchanged through rethrow instead of being wrapped.
            throw rethrow(e);
        }

    }

    @Override
    public final Map<ModuleKey, Set<String>> resolveDots(DotGraphStore graphStore, String dotDir, Map<Path, String> projectsWithUpdatedLibs)
    {
        // A fresh resolver is made for each call, so no resolver state carries over between
        // exports.
        DotNetDependencyResolver dotNetDependencyResolver = new DotNetDependencyResolver();
        return dotNetDependencyResolver.resolve(dotDir, graphStore, projectsWithUpdatedLibs);
    }

    @Override
    protected final AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean> analyzeVulnerability(AnalysisLibVulnerableElement vulnerability,
                                                                                             int size,
                                                                                             float index,
                                                                                             String pathToFile)
    {

        Collection<Map> mapCollection;
        GlobalVulnerabilityAnalysisResult vulnerabilityAnalysisResult = new GlobalVulnerabilityAnalysisResult();
        boolean analyzed = false;

        // index is a float, so this is not integer division: index 3 with size 12 reports 25.0
        // percent.
        progress.report(config.name, index / size * 100.0, getDisplayName());

        Set<String> entryClasses = Collections.singleton(pathToFile);
        // no call graph is built here, so the collection stays empty
        mapCollection = new HashSet<>();
        logger.safeLogInfo(entryClasses, ":try to build callGraph for setOfEntryClass:", CallGraphBuilder.class);

        for (Map singleResult : mapCollection)
        {
            vulnerabilityAnalysisResult.append(singleResult);
            if (singleResult.values().size() > 0)
            {
                analyzed = true;
            }
        }
        return new AnalysisResult<>(vulnerabilityAnalysisResult, analyzed);
    }

    @Override
    public final AnalysisResult<Path, Boolean> resolveProjectPath(final String projectPath,
                                                            final Map<Path, String> projectsWithUpdatedLibs,
                                                            final ClassNameHolder classNameHolder)
    {
        // The path string is only converted; the update map and the class-name holder are ignored,
        // and the flag is always false.
        return new AnalysisResult<>(Paths.get(projectPath), false);
    }

    @Override
    protected final Set<String> collectLibraryNames(Map<ModuleKey, Set<String>> usedLibraries)
    {
        // Flattens the per-module sets into one set, so a name used by several modules appears
        // once; an empty map gives an empty set.
        return usedLibraries.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the compiler accepts throwing a checked
        // exception with no throws clause. The RuntimeException return type only lets callers
        // write throw rethrow(e); the method never returns normally.
        throw (T) thrown;
    }
}
