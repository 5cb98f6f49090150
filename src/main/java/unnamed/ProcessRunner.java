package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command in a folder and keeps its error output.
 */
public class ProcessRunner
{
    private final String workingDir;
    private final String[] command;
    public String errorOutput;

    public ProcessRunner(String workingDir, String[] command)
    {
        this.workingDir = workingDir;
        this.command = command;
    }

    /**
     * Standard output is discarded as it comes, so a talkative process cannot block on a full pipe.
     */
    public int run() throws IOException, InterruptedException
    {
        Process process = new ProcessBuilder(command)
                .directory(new File(workingDir))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        errorOutput = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }
}
