/*
 * Treats two strings as one value: pairs are equal when both members are equal, nulls included
 * through Objects.equals, and hashCode agrees, so pairs work as hash keys.
 */
package unnamed;

import java.util.Objects;

public final class StringPair
{
    private String first;
    private String second;

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StringPair that = (StringPair) o;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(first, second);
    }
}
