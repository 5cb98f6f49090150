// Stand-in for the type-analysis engine's type node, which can't be had here: a type, its file and what encloses it.
package org.whitesource.analysis.ar.nodes;

public class ARType
{
    private final String filepath;
    private final ARType parent;

    public ARType(String filepath, ARType parent)
    {
        this.filepath = filepath;
        this.parent = parent;
    }

    public String getFilepath()
    {
        return filepath;
    }

    /**
     * The enclosing type, null at the top.
     */
    public ARType getParent()
    {
        return parent;
    }
}
