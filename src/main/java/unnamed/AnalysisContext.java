package unnamed;

/**
 * Where an analyzer's progress goes.
 */
public class AnalysisContext
{
    public void report(String name, double percent, String displayName)
    {
        System.out.printf("%s: %s %.1f%%%n", displayName, name, percent);
    }
}
