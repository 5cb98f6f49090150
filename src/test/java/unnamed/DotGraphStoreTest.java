/*
 * Tests two DotGraphStore behaviours. In the first, loading a second folder whose dot file has the
 * same name merges that file's new root nodes into the held graph and rewrites the file in the
 * store's folder. In the second, a jdeps node label is split into its simple name, its class and
 * its archive.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotGraphStoreTest
{
    @Test
    void secondLoadOfAJarMergesIntoItsGraph(@TempDir Path dir) throws Exception
    {
        Path dots = Files.createDirectories(dir.resolve("dots"));
        Path reflectionDots = Files.createDirectories(dir.resolve("reflection_dots"));
        Files.writeString(dots.resolve("lib.jar.dot"), "digraph \"lib.jar\" {\n\"a.A\" -> \"java.lang.Object (java.base)\";\n\"a.B\" -> \"a.A\";\n}\n");
        Files.writeString(reflectionDots.resolve("lib.jar.dot"), "digraph \"lib.jar\" {\n\"a.C\" -> \"java.lang.Object (java.base)\";\n}\n");

        DotGraphStore store = new DotGraphStore(dots.toString());
        // The first load reads from the store's own folder, so nothing is written.
        store.loadDotFiles(dots.toString(), path -> true);
        // This file's canonical path differs, so its a.C is merged into the held lib.jar graph,
        // which is then written back into dots.
        store.loadDotFiles(reflectionDots.toString(), path -> true);

        String dotPath = dots + File.separator + "lib.jar.dot";
        // A single key: the merge reuses the dots path and adds no reflection_dots key.
        assertEquals(Set.of(dotPath), store.graphs.keySet());
        // The graph is reread from disk, so this checks what was written, not the graph held in
        // memory.
        Set<String> saved = store.readGraph(dotPath).rootNodes().stream().map(node -> node.name().value()).collect(Collectors.toSet());
        assertEquals(Set.of("a.A", "a.B", "a.C"), saved);
    }

    @Test
    void jdepsLabelGivesSimpleNameClassAndArchive()
    {
        // Both the $ in the class name and the archive's folder test the bracket handling.
        String simpleName = DotGraphStore.toSimpleName("pkg.Cls$Inner (/libs/lib.jar)");

        assertEquals("pkg.Cls$Inner (lib.jar)", simpleName);
        assertEquals("pkg.Cls$Inner", DotGraphStore.toCanonicalName(simpleName));
        assertEquals("lib.jar", DotGraphStore.dotPathOf(simpleName));
    }
}
