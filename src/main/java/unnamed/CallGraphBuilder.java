package unnamed;

/**
 * Builds call graphs from entry classes; the exporter names it as the source of its log lines.
 */
public class CallGraphBuilder
{
}
