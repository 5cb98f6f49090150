/*
 * Unchecked error thrown when a jdeps run exits with a nonzero status.
 */
package unnamed;

public class JdepsException extends RuntimeException
{
    public JdepsException(String message)
    {
        super(message);
    }
}
