package unnamed;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The dot graphs of one analysis, held in memory and in one folder. Graphs are keyed by
 * dotDir + separator + file name.
 */
public class DotGraphStore
{
    public String dotDir;
    public Map<String, MutableGraph> graphs = new HashMap<>();

    public DotGraphStore(String dotDir)
    {
        this.dotDir = dotDir;
    }

    /**
     * Parses the file anew and leaves graphs alone.
     */
    public MutableGraph readGraph(String dotFilePath) throws IOException
    {
        return new Parser().read(new File(dotFilePath));
    }

    /**
     * A graph from another folder is written into dotDir; where dotDir already holds a graph of
     * that file name, its new nodes are merged into the held one instead of replacing it.
     */
    public void loadDotFiles(String folder, Predicate<String> filter) throws IOException
    {
        File[] dotFiles = new File(folder).listFiles((dir, name) -> name.endsWith(".dot"));
        if (dotFiles == null)
        {
            throw new FileNotFoundException(folder);
        }
        for (File dotFile : dotFiles)
        {
            if (filter.test(dotFile.getPath()))
            {
                MutableGraph graph = readGraph(dotFile.getPath());
                String dotPath = dotDir + File.separator + dotFile.getName();
                if (!dotFile.getCanonicalFile().equals(new File(dotPath).getCanonicalFile()))
                {
                    MutableGraph held = graphs.get(dotPath);
                    if (held != null)
                    {
                        mergeNodes(graph, held);
                        graph = held;
                    }
                    write(dotPath, graph);
                }
                graphs.put(dotPath, graph);
            }
        }
    }

    private static void mergeNodes(MutableGraph from, MutableGraph into)
    {
        for (MutableNode node : from.rootNodes())
        {
            if (into.rootNodes().stream().noneMatch(held -> held.name().equals(node.name())))
            {
                into.add(node);
            }
        }
    }

    /**
     * The held graph whose file is archive + ".dot", else null.
     */
    public MutableGraph lookupGraph(String archive)
    {
        return graphs.entrySet().stream()
                .filter(entry -> new File(entry.getKey()).getName().equals(archive + ".dot"))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    public void saveGraphs(Collection<MutableGraph> toSave)
    {
        graphs.forEach((dotPath, graph) -> {
            if (toSave.stream().anyMatch(saved -> saved == graph))
            {
                try
                {
                    write(dotPath, graph);
                } catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    private static void write(String dotPath, MutableGraph graph) throws IOException
    {
        Files.writeString(Paths.get(dotPath), graph.toString());
    }

    /**
     * Takes a jdeps node label, "pkg.Cls (archive)", and keeps the class and the archive's file
     * name: "pkg.Cls (/libs/lib.jar)" gives "pkg.Cls (lib.jar)".
     */
    public static String toSimpleName(String label)
    {
        int bracket = label.lastIndexOf(" (");
        if (bracket < 0 || !label.endsWith(")"))
        {
            return label.trim();
        }
        String archive = label.substring(bracket + 2, label.length() - 1);
        return label.substring(0, bracket).trim() + " (" + new File(archive).getName() + ")";
    }

    /**
     * The class alone: "pkg.Cls (lib.jar)" gives "pkg.Cls".
     */
    public static String toCanonicalName(String simpleName)
    {
        int bracket = simpleName.indexOf(" (");
        return bracket < 0 ? simpleName : simpleName.substring(0, bracket);
    }

    /**
     * The archive: "pkg.Cls (lib.jar)" gives "lib.jar".
     */
    public static String dotPathOf(String simpleName)
    {
        int bracket = simpleName.indexOf(" (");
        return bracket < 0 ? "" : simpleName.substring(bracket + 2, simpleName.length() - 1);
    }
}
