// Stand-in for the type-analysis engine's state, which can't be had here: the type mappings it recorded.
package org.whitesource.analysis.types.analysis;

import java.util.List;
import java.util.Map;

import org.whitesource.analysis.ar.nodes.ARType;

import unnamed.TypeMapping;

public class TypeAnalysisState
{
    private final Map<ARType, List<TypeMapping>> mappings;

    public TypeAnalysisState(Map<ARType, List<TypeMapping>> mappings)
    {
        this.mappings = mappings;
    }

    /**
     * Empty when none were recorded for the type.
     */
    public List<TypeMapping> getMappings(ARType type)
    {
        return mappings.getOrDefault(type, List.of());
    }
}
