package unnamed;

import java.io.File;

/**
 * A class and the file it was found in: a dot, an archive or a class path entry. It has no equals
 * or hashCode, since edges stay in hash sets while their dotPath changes.
 */
public class ClassEdge
{
    public String dotPath;
    private final String className;

    public ClassEdge(String dotPath, String className)
    {
        this.dotPath = dotPath;
        this.className = className;
    }

    public String className()
    {
        return className;
    }

    /**
     * The name that jdeps writes in brackets: "/libs/a.jar" and ".../a.jar.dot" both give "a.jar".
     */
    public String moduleName()
    {
        String name = new File(dotPath).getName();
        return name.endsWith(".dot") ? name.substring(0, name.length() - ".dot".length()) : name;
    }
}
