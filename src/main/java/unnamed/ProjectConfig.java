/*
 * Splits a class path on the platform separator into the entries that DependencyFinder searches in
 * order.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The project's class path entries.
 */
public class ProjectConfig
{
    public final List<String> classPathEntries;

    public ProjectConfig(String classPath)
    {
        classPathEntries = Arrays.asList(classPath.split(File.pathSeparator));
    }
}
