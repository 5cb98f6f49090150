// Stand-in for the type-analysis engine's invocation node, which can't be had here: an invocation and its inputs.
package org.whitesource.analysis.ar.nodes;

import java.util.List;

public class ARInvocation
{
    private final List<InDataPort> inDataPorts;

    public ARInvocation(List<InDataPort> inDataPorts)
    {
        this.inDataPorts = inDataPorts;
    }

    public List<InDataPort> getInDataPorts()
    {
        return inDataPorts;
    }
}
