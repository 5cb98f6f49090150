/*
 * Kinds of scan analysis; ScanConfig starts at DefaultAnalysis, and analyze passes its name on.
 */
package unnamed;

public enum AnalysisMode
{
    DefaultAnalysis,
    ReflectionAnalysis
}
