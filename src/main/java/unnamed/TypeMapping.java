package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The types that a type maps to in a type analysis.
 */
public class TypeMapping
{
    public final Set<ARType> targets;

    public TypeMapping(Set<ARType> targets)
    {
        this.targets = targets;
    }
}
