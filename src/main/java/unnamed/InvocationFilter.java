/*
 * Contract for keeping or dropping an invocation, given the type analysis state and the folder the
 * invocation was found in.
 */
package unnamed;

import java.io.File;

import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Decides which invocations a type analysis keeps.
 */
public interface InvocationFilter
{
    boolean accepts(TypeAnalysisState analysis, File directory, ARInvocation invocation);

    boolean acceptsInvocation(TypeAnalysisState analysis, File directory, ARInvocation invocation);
}
