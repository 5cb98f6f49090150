package unnamed;

import java.util.Locale;

public final class PathUtils
{
    private PathUtils()
    {
    }

    /**
     * The module's name in lower case, so names that differ only in case give one key.
     */
    public static String toKey(String module)
    {
        return module.toLowerCase(Locale.ROOT);
    }
}
