// Stand-in for the type-analysis engine's data connection, which can't be had here: the types flowing into a port.
package org.whitesource.analysis.ar.nodes;

import java.util.Set;

public class Connection
{
    private final Set<ARType> data;

    public Connection(Set<ARType> data)
    {
        this.data = data;
    }

    public Set<ARType> getData()
    {
        return data;
    }
}
