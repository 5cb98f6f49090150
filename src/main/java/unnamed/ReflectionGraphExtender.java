/*
 * Adds edges created by Java reflection to dot call graphs. findReflectionDependencies scans each
 * analyzable dot in graphStore that mentions java.lang.reflect and finds classes that both use
 * reflection and call other methods. It asks DependencyFinder which classes those methods reach
 * and queues newly found classes for jdeps, whose output dots are loaded into graphStore for the
 * next pass. Links gather in reflectionLinks across passes. Afterwards they are copied into
 * reflectionDependencies by class name and added as graph edges, and the modified graphs are
 * saved. The failed flag records any failed step without stopping the run.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.PortNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import whitesource.analysis.utils.LoggerQueueSingleton;

public class ReflectionGraphExtender
{
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private String rootDir;
    private DotGraphStore graphStore;
    private File reflectionDotDir;
    private String classPath;
    private JdepsRunner jdepsRunner;
    /**
     * Maps a source class edge to every class it reaches through reflection; merged across all
     * processPackage calls and read by collectUnresolvedLinks and extendDotGraphs.
     */
    private Map<ClassEdge, Set<ClassEdge>> reflectionLinks = new HashMap<>();
    /**
     * Set by any step that fails; the run carries on, and findReflectionDependencies returns this
     * flag.
     */
    private boolean failed = false;
    /**
     * Maps graph name to class name to node, filled only by successful lookups in findNodeByName,
     * so a miss is searched again every time.
     */
    private Map<String, Map<String, MutableNode>> nodeCache = new HashMap<>();
    public Set<String> reflectionClasses;
    /**
     * Class names found by processPackage that runJdepsBatches hands to jdeps.
     */
    private Set<String> pendingClasses = new HashSet<>();
    private DependencyFinder dependencyFinder;
    public Map<String, Set<String>> reflectionDependencies = new HashMap<>();

    public ReflectionGraphExtender(String rootDir, String classPath, File outDir, ProjectConfig projectConfig, DotGraphStore graphStore)
    {
        this.rootDir = rootDir;
        this.graphStore = graphStore;
        this.classPath = classPath;

        // mkdir creates only this last level, so outDir must already exist; it returns false
        // without error when the folder is already there.
        reflectionDotDir = new File(outDir.getPath() + File.separator + "reflection_dots");
        reflectionDotDir.mkdir();

        jdepsRunner = new JdepsRunner(reflectionDotDir, logger);
        dependencyFinder = new DependencyFinder(projectConfig);
    }

    /**
     * Returns the failed flag, so true means some step failed. The loop ends because
     * searchedEdgesByClassName only grows and a pass repeats only when it grew. Each pass rereads
     * every analyzable dot, including dots that jdeps loaded in the previous pass.
     */
    public boolean findReflectionDependencies() throws FileNotFoundException
    {
        // Persists across passes and holds every class name already searched or queued; growth of
        // this map is what triggers another pass.
        Map<String, ClassEdge> searchedEdgesByClassName = new HashMap<>();
        Map<String, ClassEdge> edgesByClassName = new HashMap<>();

        // Reset on each call, then filled by processPackage with the names of caller nodes that
        // use reflection.
        reflectionClasses = new HashSet<>();

        boolean linkFound = true;
        while (linkFound)
        {
            linkFound = false;

            for (String dotFilePath : graphStore.graphs.keySet())
            {
                if (isAnalyzableDot(dotFilePath))
                {
                    // A plain text scan filters files before processPackage does the graph read; a
                    // graph key with no file on disk throws FileNotFoundException out of this
                    // method.
                    if (fileContainsText(dotFilePath, "java.lang.reflect"))
                    {
                        // The non-short-circuit |= runs processPackage for every matching dot,
                        // even after an earlier dot already set linkFound.
                        linkFound |= processPackage(searchedEdgesByClassName, edgesByClassName, dotFilePath);

                    }
                }
            }
            if (linkFound)
            {
                runJdepsBatches();
                // Only the per-pass map is reset; searchedEdgesByClassName persists so a class is
                // never queued twice.
                edgesByClassName = new HashMap<>();
            }
        }

        // Converts edge keys to plain class names; edges with the same class name merge into one
        // set.
        reflectionLinks.forEach((key, value) -> {
            reflectionDependencies.putIfAbsent(key.className(), new HashSet<>());
            reflectionDependencies.get(key.className()).addAll(value.stream().map(ClassEdge::className).collect(Collectors.toList()));
        });

        extendDotGraphs(reflectionLinks);


        File jarDotFile = new File(graphStore.dotDir + File.separator + "compound_reflection_jar.dot");
        jarDotFile.delete();

        return failed;
    }

    /**
     * Matches line by line and stops at the first hit, so text split across a line break is not
     * found; a missing file throws FileNotFoundException.
     */
    private static boolean fileContainsText(String path, String text) throws FileNotFoundException
    {
        File file = new File(path);
        try (Scanner scanner = new Scanner(file))
        {
            while (scanner.hasNextLine())
            {
                final String lineFromFile = scanner.nextLine();
                if (lineFromFile.contains(text))
                {
                    return true;
                }
            }
        }
        return false;
    }


    private void runJdepsBatches()
    {
        try
        {
            // Copies the pending set into a queue so batches can be polled without changing
            // pendingClasses.
            Queue<String> classesForJdeps = new LinkedList<>(pendingClasses);
            int baseCommandLineLength = jdepsRunner.baseCommandLength(classPath);
            int maxAllowedLength = 8 * 1000;

            while (!classesForJdeps.isEmpty())
            {
                int commandLineLength = baseCommandLineLength;
                List<String> classesBatch = new LinkedList<>();
                // each class is counted with its separator
                int classLength = classesForJdeps.peek().length() + 1;
                while (commandLineLength + classLength < maxAllowedLength)
                {
                    classesBatch.add(classesForJdeps.poll());
                    commandLineLength += classLength;
                    if (classesForJdeps.isEmpty())
                    {
                        break;
                    }
                    classLength = classesForJdeps.peek().length() + 1;
                }
                // An empty batch means the next class alone would not fit. This exception, like
                // any other here, is caught below, sets failed and abandons the remaining batches.
                if (classesBatch.size() == 0 || baseCommandLineLength > maxAllowedLength)
                {
                    throw new JdepsException("jdeps command is too long, cannot run jdeps for classes");
                }
                jdepsRunner.runBatch(classPath, classesBatch);
                // This batch's dots are loaded into graphStore before collectUnresolvedLinks and
                // assignSourcePaths run, so their lookups can see the new graphs.
                graphStore.loadDotFiles(reflectionDotDir.getPath(), this::isAnalyzableDot);
                List<ClassEdge> partiallyResolvedClasses = collectUnresolvedLinks(classesBatch);
                assignSourcePaths(partiallyResolvedClasses);
                FileHelper.delete(reflectionDotDir);
            }

        } catch (Exception e)
        {
            logger.safeLogInfo(": running jdeps and updating dots failed: " + e.getMessage(), ReflectionGraphExtender.class);
            failed = true;
        }
    }


    private void assignSourcePaths(List<ClassEdge> partiallyResolvedClasses)
    {
        // The class path is split on the platform path separator so each entry can be matched
        // against a dot file name.
        List<String> classPaths = Arrays.asList(classPath.split(File.pathSeparator));
        for (Map.Entry<String, MutableGraph> graph : graphStore.graphs.entrySet())
        {
            for (MutableNode mutableNode : graph.getValue().rootNodes())
            {
                ClassEdge toRemove = null;
                for (ClassEdge partlyResolved : partiallyResolvedClasses)
                {
                    if (mutableNode.name().value().equals(partlyResolved.className()))
                    {
                        // For example, key /d/foo.jar.dot becomes foo.jar, and the first class
                        // path entry containing foo.jar, such as /libs/foo.jar, becomes the edge's
                        // dotPath, or null if none does; replace removes every .dot, not just the
                        // suffix.
                        partlyResolved.dotPath = findMatchingPath(new File(graph.getKey().replace(".dot", "")).getName(), classPaths);
                        toRemove = partlyResolved;
                        break;
                    }
                }
                // Removal happens after the inner loop has ended, so the list is not changed while
                // it is being iterated; each edge is assigned at the first graph where its class
                // is a root node.
                if (toRemove != null)
                {
                    partiallyResolvedClasses.remove(toRemove);
                }
            }
        }
    }

    private static String findMatchingPath(String dotFileName, List<String> classPaths)
    {
        for (String path : classPaths)
        {
            // Substring match, so the first entry containing the name wins, even when that entry's
            // file name is longer.
            if (path.contains(dotFileName))
            {
                return path;
            }
        }
        return null;
    }

    private List<ClassEdge> collectUnresolvedLinks(List<String> processedClasses)
    {
        List<ClassEdge> linksToClasses = new LinkedList<>();
        // Every reflection target whose class was in this batch, across all sources; a target
        // reached from several sources appears once per source.
        linksToClasses.addAll(reflectionLinks.values().stream()
                .flatMap(Collection::stream)
                .filter(edge -> processedClasses.contains(edge.className()))
                .collect(Collectors.toList()));

        List<ClassEdge> partiallyResolvedClasses = new LinkedList<>();

        for (ClassEdge unresolved : linksToClasses)
        {
            // A target counts as partly resolved when no graph is known for its dotPath, or when
            // that graph lacks the class among its root nodes; assignSourcePaths then tries to
            // give these edges a new dotPath.
            MutableGraph loadedGraph = loadGraph(unresolved.dotPath);
            if (loadedGraph != null)
            {
                if (loadedGraph.rootNodes().stream().map(MutableNode::name)
                        .noneMatch(name -> name.value().equals(unresolved.className())))
                {
                    partiallyResolvedClasses.add(unresolved);
                }
            } else
            {
                partiallyResolvedClasses.add(unresolved);
            }
        }

        return partiallyResolvedClasses;
    }

    private boolean processPackage(Map<String, ClassEdge> searchedEdgesByClassName, Map<String, ClassEdge> edgesByClassName, String dotFilePath)
    {
        MutableGraph graph = null;
        try
        {
            // Any read failure is swallowed and handled like a null graph: it marks the run failed
            // and reports no new links.
            graph = graphStore.readGraph(dotFilePath);
        } catch (Exception ex)
        {
        }
        if (graph == null)
        {
            logger.safeLogInfo("failed to load graph for " + dotFilePath, ReflectionGraphExtender.class);
            failed = true;
            return false;
        }

        Set<MutableNode> callers = new HashSet<>();
        Set<MutableNode> reflectionInvokers = new HashSet<>();
        Set<MutableNode> reflectionCallers = new HashSet<>();
        Map<MutableNode, Set<PortNode>> callerNodeMethods = new HashMap<>();

        // Records the methods each caller calls and whether it calls into java.lang.reflect. A
        // caller that does both, in either link order, is a reflection caller, hence the
        // cross-check in each branch.
        for (MutableNode node : graph.nodes())
        {
            node.links().stream()
                    .forEach(link -> {
                        MutableNode caller = (MutableNode) link.from();
                        PortNode method = (PortNode) link.to();
                        String methodName = method.name().value();
                        // A link whose name holds both ( and java.lang.reflect, but not rt.jar,
                        // passes this branch and the next, so that one link alone makes its caller
                        // a reflection caller.
                        if (methodName.contains("(")&& !methodName.contains("rt.jar"))
                        {
                            callers.add(caller);
                            callerNodeMethods.putIfAbsent(caller, new HashSet<>());
                            callerNodeMethods.get(caller).add(method);
                            if (reflectionInvokers.contains(caller))
                            {
                                reflectionCallers.add(caller);
                            }
                        }
                        if (methodName.contains("java.lang.reflect"))
                        {
                            reflectionInvokers.add(caller);
                            if (callers.contains(caller))
                            {
                                reflectionCallers.add(caller);
                            }
                        }
                    });
        }

        reflectionClasses.addAll(reflectionCallers.stream()
                .map(caller -> caller.name().value())
                .collect(Collectors.toList()));

        // Every method called by a reflection caller is treated as a possible target, not only the
        // reflective calls.
        Set<PortNode> reflectionMethods = callerNodeMethods.entrySet().stream()
                .filter(entry -> reflectionCallers.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        Map<String, ClassEdge> reflectionTargets = new HashMap<>();
        reflectionMethods.forEach(node -> {
            String simpleSourceName = DotGraphStore.toSimpleName(node.name().value());
            String canonicalSourceName = DotGraphStore.toCanonicalName(simpleSourceName);
            // Trimming stops names that differ only in surrounding whitespace from becoming
            // separate keys.
            canonicalSourceName = canonicalSourceName.trim();

            // Each class is searched once across all passes; a class seen in an earlier call is
            // skipped here.
            if (!searchedEdgesByClassName.containsKey(canonicalSourceName))
            {
                String jarFile = DotGraphStore.dotPathOf(simpleSourceName);
                ClassEdge edge = new ClassEdge(jarFile, canonicalSourceName);
                searchedEdgesByClassName.put(canonicalSourceName, edge);
                reflectionTargets.put(canonicalSourceName, edge);
            }
        });

        Set<ClassEdge> edgesToReflectionClasses = new HashSet<>();

        // Only this call's new classes go to DependencyFinder; each returned source edge's targets
        // are merged into reflectionLinks and gathered for the check below.
        dependencyFinder.findDependencies(new ArrayList<>(reflectionTargets.values()), Collections.singleton("eua-compound-jar"))
                .forEach((edge, targets) -> {
                    edgesToReflectionClasses.addAll(targets);
                    reflectionLinks.putIfAbsent(edge, new HashSet<>());
                    reflectionLinks.get(edge).addAll(targets);
                });

        // The size is taken after the source classes were added above, so only newly found target
        // classes can make this call return true.
        int dependencyCount = searchedEdgesByClassName.size();

        edgesToReflectionClasses.stream()
                .filter(edge -> !searchedEdgesByClassName.containsKey(edge.className()))
                .forEach(edge -> {
                    edgesByClassName.put(edge.className(), edge);
                    searchedEdgesByClassName.put(edge.className(), edge);
                    // New targets are queued for jdeps and marked as searched, so a later pass
                    // never queues them again.
                    pendingClasses.add(edge.className());
                });

        if (searchedEdgesByClassName.size() != dependencyCount)
        {
            return true;
        }

        return false;
    }

    private void extendDotGraphs(Map<ClassEdge, Set<ClassEdge>> dependencies)
    {
        // Each graph containing a found caller is saved once, however many callers it holds; it is
        // saved even if none of its targets got linked.
        Set<MutableGraph> modified = new HashSet<>();
        for (Map.Entry<ClassEdge, Set<ClassEdge>> entry : dependencies.entrySet())
        {
            ClassEdge edge = entry.getKey();
            Set<ClassEdge> reflectionTargets = entry.getValue();
            MutableGraph sourceGraph = loadGraph(edge.dotPath);
            Optional<MutableNode> optCaller = findNode(sourceGraph, edge.className());
            if (!optCaller.isPresent())
            {
                LoggerQueueSingleton.getInstance().safeLogInfo("Error in extendDotGraph: cant find node " + edge.className() + " in graph " + edge.dotPath, ReflectionGraphExtender.class);
                failed = true;
                continue;
            }
            modified.add(sourceGraph);
            MutableNode callerNode = optCaller.get();
            for (ClassEdge target : reflectionTargets)
            {
                // Same module: link to the target's existing node. Different module: link to a
                // node named by class and module, for example a.B (lib) for class a.B in module
                // lib.
                if (target.moduleName().equals(edge.moduleName()))
                {
                    MutableGraph targetGraph = loadGraph(target.dotPath);
                    Optional<MutableNode> optTarget = findNode(targetGraph, target.className());
                    if (optTarget.isPresent())
                    {
                        MutableNode targetNode = optTarget.get();
                        callerNode.addLink(targetNode);
                    } else
                    {
                        LoggerQueueSingleton.getInstance().safeLogInfo("Error in extendDotGraph: cant find node " + target.className() + " in graph " + sourceGraph.name(), ReflectionGraphExtender.class);
                        failed = true;
                    }
                } else
                {
                    callerNode.addLink(target.className() + " (" + target.moduleName() + ")");
                }
            }
        }
        graphStore.saveGraphs(modified);
    }

    private Optional<MutableNode> findNode(MutableGraph targetGraph, String className)
    {
        MutableNode targetNode = null;

        if (targetGraph != null)
        {
            // The cache is keyed by graph name, so two graphs with the same name share one index.
            String targetGraphName = targetGraph.name();
            nodeCache.putIfAbsent(targetGraphName, new HashMap<>());
            Map<String, MutableNode> nodeIndex = nodeCache.get(targetGraphName);

            if (nodeIndex.containsKey(className))
            {
                targetNode = nodeIndex.get(className);
            } else
            {
                targetNode = findNodeByName(nodeIndex, className, targetGraph);
            }
        }

        return Optional.ofNullable(targetNode);
    }

    private static MutableNode findNodeByName(Map<String, MutableNode> nodeIndex, String className, MutableGraph graph)
    {
        MutableNode targetNode = null;
        Set<String> visitedNames = new HashSet<>();
        // Breadth-first from the root nodes, following only links whose target is a MutableNode,
        // so nodes reachable only through port links are never visited. Names, not nodes, are
        // deduplicated, so of two nodes with one name only the first dequeued is expanded.
        Queue<MutableNode> queue = new LinkedList<>(graph.rootNodes());

        while (!queue.isEmpty())
        {
            MutableNode node = queue.poll();
            String nodeName = node.name().value();
            if (!visitedNames.contains(nodeName))
            {
                if (nodeName.equals(className))
                {
                    targetNode = node;
                    // Only hits are cached; the node returned is the first matching one dequeued.
                    nodeIndex.put(className, targetNode);
                    break;
                }
                visitedNames.add(nodeName);
                for (Link link : node.links())
                {
                    if (link.to() instanceof MutableNode)
                    {
                        queue.add((MutableNode) link.to());
                    }
                }
            }
        }

        return targetNode;
    }

    private MutableGraph loadGraph(String dotFilePath)
    {
        // A path on disk is used directly if it is a dot file, otherwise through its derived dot
        // path; a path not on disk goes to graphStore.lookupGraph.
        if (new File(dotFilePath).exists())
        {
            if (dotFilePath.endsWith(".dot"))
            {
                return graphStore.graphs.get(dotFilePath);
            } else
            {
                // For example, dotDir /d and /libs/foo.jar give /d/foo.jar.dot; doubled
                // backslashes or slashes from joining are collapsed to one.
                String dotPath = (graphStore.dotDir + File.separator + new File(dotFilePath).getName() + ".dot")
                        .replace("\\\\", "\\").replace("//", "/");
                return graphStore.graphs.get(dotPath);
            }
        } else
        {
            return graphStore.lookupGraph(dotFilePath);
        }

    }

    private boolean isAnalyzableDot(String dotPath)
    {
        // Leaves out dots ending in rt.jar.dot, summary.dot or jmod.dot, both when scanning and
        // when loading jdeps output.
        return !(dotPath.endsWith("rt.jar.dot") || dotPath.endsWith("summary.dot") || dotPath.endsWith("jmod.dot"));
    }


}
