/*
 * Loads every dot file of a folder into the store. It then maps each graph held in the store,
 * keyed by its lowercased name, to the names of every node that its root nodes link to. All held
 * graphs are read, including ones loaded into the store before this call.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.PortNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the dots of the dotnet exporter: each graph is a module, and the nodes its nodes link to
 * are the libraries that it uses.
 */
public class DotNetDependencyResolver
{
    public Map<ModuleKey, Set<String>> resolve(String dotDir, DotGraphStore graphStore, Map<Path, String> projectsWithUpdatedLibs)
    {
        try
        {
            // Every .dot file is accepted; a folder that cannot be listed becomes an
            // UncheckedIOException.
            graphStore.loadDotFiles(dotDir, path -> true);
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        Map<ModuleKey, Set<String>> libraries = new HashMap<>();
        for (MutableGraph graph : graphStore.graphs.values())
        {
            // Graphs whose names differ only in case share one set, and a graph with no links
            // still gets an empty entry.
            Set<String> used = libraries.computeIfAbsent(new ModuleKey(PathUtils.toKey(graph.name())), key -> new HashSet<>());
            for (MutableNode node : graph.rootNodes())
            {
                for (Link link : node.links())
                {
                    // Each link target is cast to PortNode, and the set keeps each library name
                    // once.
                    used.add(((PortNode) link.to()).name().value());
                }
            }
        }
        return libraries;
    }
}
