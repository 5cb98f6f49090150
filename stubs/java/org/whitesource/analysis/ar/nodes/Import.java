// Stand-in for the type-analysis engine's import node, which can't be had here.
package org.whitesource.analysis.ar.nodes;

import java.util.List;

public class Import extends ARInvocation
{
    public Import()
    {
        super(List.of());
    }
}
