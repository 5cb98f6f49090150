package unnamed;

/**
 * Settings of one scan.
 */
public class ScanConfig
{
    public String name;
    public String outputDir;
    public AnalysisMode analysisMode = AnalysisMode.DefaultAnalysis;
}
