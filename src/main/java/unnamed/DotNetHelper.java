package unnamed;

/**
 * Helper of the .NET analysis; the exporter holds one.
 */
public class DotNetHelper
{
}
