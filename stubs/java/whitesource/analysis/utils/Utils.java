// Stand-in for the scanner's utilities, which can't be had here: the analyzers only hand it on.
package whitesource.analysis.utils;

public class Utils
{
}
