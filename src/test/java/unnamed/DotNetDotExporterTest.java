/*
 * Runs the .NET exporter over a temporary bin folder that holds two small module files, and checks
 * the map it returns from each module to the libraries it uses. Names are expected in lower case
 * and matched regardless of case. The analyze helper builds the scan config and library lists, and
 * writeBin lays out the modules. The last test drives the same flow through the command-line entry
 * point and captures standard output.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * Needs the dotnet stand-in of stubs/ on PATH.
 */
class DotNetDotExporterTest
{
    @TempDir
    Path dir;

    /**
     * Each name becomes both a dependency and a vulnerable library, both pointing at
     * /libs/<name>.dll; Dapper is written into neither module, so no module is expected to list
     * it.
     */
    private static final List<String> LIBRARIES = List.of("Newtonsoft.Json", "Serilog", "Dapper");

    private Map<ModuleKey, Set<String>> analyze(Path bin, String outputDir)
    {
        ScanConfig config = new ScanConfig();
        config.name = "scan";
        // The output folder resolves inside the per-test temporary folder, and its parent work
        // does not exist yet, so the exporter is expected to cope with a folder it must create.
        config.outputDir = dir.resolve(outputDir).toString();
        List<DependencyInfo> dependencies = new ArrayList<>();
        AnalysisVulnerabilityElements vulnerableLibs = new AnalysisVulnerabilityElements();
        for (String library : LIBRARIES)
        {
            dependencies.add(new DependencyInfo(Map.of(library, "/libs/" + library + ".dll")));
            vulnerableLibs.add(new AnalysisLibVulnerableElement(library, "/libs/" + library + ".dll"));
        }
        return new DotNetDotExporter(new AnalysisContext(), config).analyze(bin.toString(), bin.toString(), dependencies, vulnerableLibs);
    }

    private Path writeBin() throws Exception
    {
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Files.write(bin.resolve("App.dll"), "MZ\0Newtonsoft.Json\0Serilog\0".getBytes());
        // Upper-case SERILOG is still expected to map to serilog, while App.dll names two of the
        // three libraries.
        Files.write(bin.resolve("Worker.dll"), "MZ\0SERILOG\0".getBytes());
        return bin;
    }

    @Test
    void analyzeGivesTheLibrariesEachModuleUses() throws Exception
    {
        Map<ModuleKey, Set<String>> used = analyze(writeBin(), "work/out");

        assertEquals(Map.of(new ModuleKey("app.dll"), Set.of("newtonsoft.json", "serilog"),
                new ModuleKey("worker.dll"), Set.of("serilog")), used);
    }

    @Test
    void analyzeCreatesTheOutFolderBesideTheDots() throws Exception
    {
        Map<ModuleKey, Set<String>> used = analyze(writeBin(), "work/results");

        assertEquals(Set.of("serilog"), used.get(new ModuleKey("worker.dll")));
    }

    @Test
    void failingExporterRaisesItsErrorOutput()
    {
        // The bin path does not exist, so the exporter is expected to fail and its error text is
        // expected to appear in the exception message.
        RuntimeException error = assertThrows(RuntimeException.class, () -> analyze(dir.resolve("missing"), "work/out"));

        assertTrue(error.getMessage().contains("missing is not a folder"), error.getMessage());
    }

    @Test
    void mainPrintsEachModuleWithItsLibraries() throws Exception
    {
        Path bin = writeBin();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally, so later tests print
        // normally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            // Only Serilog is passed as a name=path pair, and the check below needs only
            // Worker.dll's line, which names nothing else.
            Main.main(new String[]{"dotnet", bin.toString(), dir.resolve("work").toString(), "Serilog=/libs/Serilog.dll"});
        } finally
        {
            System.setOut(out);
        }

        assertTrue(printed.toString().contains("worker.dll: [serilog]"), printed.toString());
    }
}
