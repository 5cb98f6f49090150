/*
 * Builds a jdeps command line from the running JDK's bin folder: class-level output, dot files
 * written into dotOutputDir, an include pattern, then each class path entry as an input. runBatch
 * joins the quoted class names into one alternation and throws JdepsException, carrying the error
 * output, on a nonzero exit. baseCommandLength gives the command's length without any class names,
 * the fixed cost of every batch.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import whitesource.analysis.utils.LoggerQueueSingleton;

/**
 * Runs the JDK's jdeps over a class path, writing class-level dot graphs.
 */
public class JdepsRunner
{
    private final File dotOutputDir;
    private final LoggerQueueSingleton logger;

    public JdepsRunner(File dotOutputDir, LoggerQueueSingleton logger)
    {
        this.dotOutputDir = dotOutputDir;
        this.logger = logger;
    }

    /**
     * The analysis is limited to exactly the given classes.
     */
    public void runBatch(String classPath, List<String> classes) throws IOException, InterruptedException
    {
        // Each name is quoted so that its dots and $ match literally: ["a.A", "b.B"] gives
        // \Qa.A\E|\Qb.B\E.
        List<String> command = command(classPath, classes.stream().map(Pattern::quote).collect(Collectors.joining("|")));
        logger.safeLogInfo("running " + String.join(" ", command), JdepsRunner.class);

        // Runs in the current folder, so relative class path entries resolve against it.
        ProcessRunner runner = new ProcessRunner(".", command.toArray(new String[0]));
        if (runner.run() != 0)
        {
            throw new JdepsException("jdeps failed: " + runner.errorOutput);
        }
    }

    /**
     * The length of the command line without the classes.
     */
    public int baseCommandLength(String classPath)
    {
        // The empty pattern still counts as an element, so the length includes the spaces on both
        // sides of it.
        return String.join(" ", command(classPath, "")).length();
    }

    private List<String> command(String classPath, String includePattern)
    {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "jdeps").toString(),
                "-verbose:class",
                "-dotoutput", dotOutputDir.getPath(),
                "-include", includePattern));
        // Each class path entry becomes a separate jdeps argument.
        command.addAll(Arrays.asList(classPath.split(File.pathSeparator)));
        return command;
    }
}
