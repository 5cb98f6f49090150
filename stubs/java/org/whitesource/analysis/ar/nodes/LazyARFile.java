// Stand-in for the type-analysis engine's file node, which can't be had here: the type that stands for a whole file.
package org.whitesource.analysis.ar.nodes;

public class LazyARFile extends ARType
{
    public LazyARFile(String filepath)
    {
        super(filepath, null);
    }
}
