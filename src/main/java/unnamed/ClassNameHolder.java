/*
 * Holds one public, mutable set of class names, starting empty.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ClassNameHolder
{
    public Set<String> classNames = new HashSet<>();

}
