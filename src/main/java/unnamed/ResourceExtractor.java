/*
 * Copies a folder tree file by file into another folder, skipping files whose own name the
 * predicate matches, and returns the target folder.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ResourceExtractor
{
    private ResourceExtractor()
    {
    }

    /**
     * Copies each file under sourceDir whose name exclude rejects into outputDir, keeping the layout.
     */
    public static Path extract(String sourceDir, Predicate<String> exclude, Path outputDir) throws IOException
    {
        Path source = Paths.get(sourceDir);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source))
        {
            // The predicate sees only the file name, not its path, so a folder cannot be excluded
            // as a whole. The walk is collected and closed before any copying starts.
            files = walk.filter(Files::isRegularFile)
                    .filter(file -> !exclude.test(file.getFileName().toString()))
                    .collect(Collectors.toList());
        }
        for (Path file : files)
        {
            // The relative path goes through text before resolve, so paths from different file
            // systems still combine: "src/a/b.txt" under "src" lands at outputDir/a/b.txt.
            Path target = outputDir.resolve(source.relativize(file).toString());
            Files.createDirectories(target.getParent());
            // Existing files are overwritten, so a second run refreshes the copy.
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return outputDir;
    }
}
