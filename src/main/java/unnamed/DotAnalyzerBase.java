/*
 * A template for a dot-graph analysis. analyze resolves the project path, exports the dots into a
 * "dots" folder, gathers the library names in use, runs the link check, and then analyzes each
 * vulnerable library whose lowercased name is among those names. Subclasses supply the export, the
 * resolution, the link check and the per-library analysis. dotDir is set inside analyze and read
 * through collectDotFiles, so collectDotFiles returns null until analyze has run.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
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

/**
 * An analysis over dot graphs: exports them, resolves the libraries that each module uses and
 * analyzes each vulnerable library in use.
 */
public abstract class DotAnalyzerBase
{
    protected final ScanConfig config;
    /**
     * One logger instance is shared with every other user of the singleton.
     */
    protected final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    protected final AnalysisContext progress;
    /**
     * Set by analyze just before exportDotFiles runs.
     */
    private String dotDir;

    protected DotAnalyzerBase(AnalysisContext context, ScanConfig config)
    {
        this.progress = context;
        this.config = config;
    }

    /**
     * Gives the first part of the display name: a type "Java" gives "Java dot analysis".
     */
    protected abstract String getLibraryType();

    public abstract boolean isDllFile(File file);

    protected abstract void checkDotNetLinks(Collection<DependencyInfo> dependencies,
                                             Utils utils,
                                             Path projectPath,
                                             AnalysisVulnerabilityElements vulnerableLibs,
                                             GlobalVulnerabilityAnalysisResult vulnResults);

    public abstract Map<ModuleKey, Set<String>> exportDotFiles(List<DependencyInfo> dependencies,
                                                               AnalysisVulnerabilityElements vulnerableLibs,
                                                               String mode,
                                                               String binPath,
                                                               File outDir,
                                                               DotGraphStore graphStore,
                                                               Map<Path, String> projectsWithUpdatedLibs);

    public abstract Map<ModuleKey, Set<String>> resolveDots(DotGraphStore graphStore, String dotDir, Map<Path, String> projectsWithUpdatedLibs);

    protected abstract AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean> analyzeVulnerability(AnalysisLibVulnerableElement vulnerability,
                                                                                                      int size,
                                                                                                      float index,
                                                                                                      String pathToFile);

    public abstract AnalysisResult<Path, Boolean> resolveProjectPath(String projectPath,
                                                                     Map<Path, String> projectsWithUpdatedLibs,
                                                                     ClassNameHolder classNameHolder);

    /**
     * Must return names in the PathUtils.toKey form, since analyze compares them with toKey of
     * each vulnerable library's name.
     */
    protected abstract Set<String> collectLibraryNames(Map<ModuleKey, Set<String>> usedLibraries);

    public String getDisplayName()
    {
        return getLibraryType() + " dot analysis";
    }

    /**
     * The dots folder of the current analysis.
     */
    protected String collectDotFiles()
    {
        return dotDir;
    }

    /**
     * The dots go to "dots" beside config.outputDir. Returns the libraries that each module uses.
     */
    public Map<ModuleKey, Set<String>> analyze(String projectPath,
                                               String binPath,
                                               List<DependencyInfo> dependencies,
                                               AnalysisVulnerabilityElements vulnerableLibs)
    {
        Map<Path, String> projectsWithUpdatedLibs = new HashMap<>();
        // Only the path is kept and the flag in second is ignored. The same map goes on to
        // exportDotFiles, so anything this call records there reaches the export.
        Path resolvedProjectPath = resolveProjectPath(projectPath, projectsWithUpdatedLibs, new ClassNameHolder()).first;

        // An outputDir of "/w/out" gives "/w/dots". A relative outputDir such as "out" is made
        // absolute first, otherwise its parent would be null.
        File dots = new File(new File(config.outputDir).getAbsoluteFile().getParentFile(), "dots");
        // Set before the export so that collectDotFiles already answers while exportDotFiles runs.
        dotDir = dots.getPath();
        // The mode string is the enum constant's name, e.g. "DefaultAnalysis".
        Map<ModuleKey, Set<String>> usedLibraries = exportDotFiles(dependencies, vulnerableLibs, config.analysisMode.name(), binPath,
                dots, new DotGraphStore(dotDir), projectsWithUpdatedLibs);
        Set<String> libraryNames = collectLibraryNames(usedLibraries);

        // A fresh Utils and a fresh result object are passed; nothing the check writes into that
        // result is read afterwards.
        checkDotNetLinks(dependencies, new Utils(), resolvedProjectPath, vulnerableLibs, new GlobalVulnerabilityAnalysisResult());

        // A library named "Foo.Lib" is kept when libraryNames holds "foo.lib"; vulnerable
        // libraries that no module uses are never analyzed.
        List<AnalysisLibVulnerableElement> usedVulnerableLibs = vulnerableLibs.stream()
                .filter(library -> libraryNames.contains(PathUtils.toKey(library.getName())))
                .collect(Collectors.toList());
        for (int index = 0; index < usedVulnerableLibs.size(); index++)
        {
            AnalysisLibVulnerableElement library = usedVulnerableLibs.get(index);
            // The index is widened to float, and it tells the analysis its place in the list
            // together with the size, e.g. 0 of 3. Only the boolean of the result is used, and
            // only for the log line.
            boolean analyzed = analyzeVulnerability(library, usedVulnerableLibs.size(), index, library.getPath()).second;
            logger.safeLogInfo(library.getName() + (analyzed ? " was analyzed" : " was not analyzed"), getClass());
        }
        return usedLibraries;
    }
}
