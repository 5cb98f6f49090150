/*
 * Decides whether an invocation is kept during type analysis. It is kept when its file is named
 * whitesource_runtime.py, when it is an Import, when the directory passes fileFilter, or when any
 * type flowing into its input ports reaches a type whose file passes fileFilter. hasReachingFile
 * gathers those input types, and reachesFile follows type mappings depth-first from each one.
 */
package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public final class ReflectionInvocationFilter implements InvocationFilter
{
    private final Predicate<File> fileFilter;
    private final Predicate<File> lookupFilter;

    ReflectionInvocationFilter(Predicate<File> fileFilter, Predicate<File> lookupFilter)
    {
        this.fileFilter = fileFilter;
        this.lookupFilter = lookupFilter;
    }

    private static boolean reachesFile(TypeAnalysisState analysis,
                                       ARType input,
                                       HashSet<ARType> visited,
                                       Predicate<File> predicate)
    {
        // The type's own file is tested first, so a matching type ends the search without looking
        // at mappings.
        if (predicate.test(new File(input.getFilepath())))
        {
            return true;
        }

        Set<TypeMapping> mappings = new HashSet<>();

        // Mappings come from the type and each parent up to and including the first LazyARFile, so
        // a nested type also uses its enclosing types' mappings, but the walk stops at file level.
        ARType currentType = input;
        while (currentType != null)
        {
            mappings.addAll(analysis.getMappings(currentType));

            if (currentType instanceof LazyARFile)
            {
                break;
            }
            currentType = currentType.getParent();
        }

        for (TypeMapping mapping : mappings)
        {
            for (ARType target : mapping.targets)
            {
                // The visited set is shared through the whole recursion, so cycles among mapped
                // types end and a type reached twice is explored once.
                if (!visited.contains(target))
                {
                    visited.add(target);
                    if (reachesFile(analysis, target, visited, predicate))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final boolean accepts(TypeAnalysisState analysis, File directory, ARInvocation invocation)
    {
        // The name check comes before the invocation kind, so every invocation in
        // whitesource_runtime.py is kept.
        if (directory.getName().equals("whitesource_runtime.py"))
        {
            return true;
        }

        if (invocation instanceof Import)
        {
            return true;
        }

        return acceptsInvocation(analysis, directory, invocation);
    }

    @Override
    public final boolean acceptsInvocation(TypeAnalysisState analysis, File directory, ARInvocation invocation)
    {
        return fileFilter.test(directory) || hasReachingFile(analysis, invocation, fileFilter);
    }

    private static boolean hasReachingFile(TypeAnalysisState analysis,
                                           ARInvocation candidate,
                                           Predicate<File> predicate)
    {
        Set<ARType> types = candidate.getInDataPorts().stream()
                .map(inDataPort -> inDataPort.getConnection().getData())
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        // Each input type gets a fresh visited set; anyMatch stops at the first type that reaches
        // a matching file, and an invocation with no input data gives false.
        return types.stream().anyMatch(type -> reachesFile(analysis, type, new HashSet<>(), predicate));
    }
}
