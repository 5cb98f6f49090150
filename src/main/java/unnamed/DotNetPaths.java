/*
 * Finds the bundled exporter project as a class path resource. isAvailable checks that the
 * resource exists and is a folder. getProjectDir assumes it exists, and a missing resource makes
 * it fail with a NullPointerException.
 */
package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

/**
 * Where the bundled dotnet exporter project is, and where it is extracted to.
 */
public enum DotNetPaths
{
    INSTANCE;

    private static final String PROJECT_RESOURCE = "dotNet/DotnetPrioritize/PrioritizeTypeDependency";

    public Path outputDir;

    public static File getProjectDir() throws URISyntaxException
    {
        return new File(projectResource().toURI());
    }

    public static boolean isAvailable() throws URISyntaxException
    {
        // A resource inside a jar has a non-file URI, and new File throws IllegalArgumentException
        // on it.
        URL resource = projectResource();
        return resource != null && new File(resource.toURI()).isDirectory();
    }

    private static URL projectResource()
    {
        return DotNetPaths.class.getClassLoader().getResource(PROJECT_RESOURCE);
    }
}
