// Stand-in for the agent API's dependency model, which can't be had here: only what the analyzers call.
package org.whitesource.agent.api.model;

import java.util.Map;

public class DependencyInfo
{
    private final Map<String, String> dependencyModulesToPaths;

    public DependencyInfo(Map<String, String> dependencyModulesToPaths)
    {
        this.dependencyModulesToPaths = dependencyModulesToPaths;
    }

    /**
     * Module name to the path of its file.
     */
    public Map<String, String> getDependencyModulesToPaths()
    {
        return dependencyModulesToPaths;
    }
}
