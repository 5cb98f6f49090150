package unnamed;

import java.util.Objects;

/**
 * A module's key in a map of used libraries; equal for equal text.
 */
public final class ModuleKey
{
    private final String key;

    public ModuleKey(String key)
    {
        this.key = key;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ModuleKey && Objects.equals(key, ((ModuleKey) o).key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(key);
    }

    @Override
    public String toString()
    {
        return key;
    }
}
