// Stand-in for the scanner's logging queue, which can't be had here: each message becomes one line on standard error.
package whitesource.analysis.utils;

public final class LoggerQueueSingleton
{
    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    public static LoggerQueueSingleton getInstance()
    {
        return INSTANCE;
    }

    public void safeLogInfo(String message, Class<?> source)
    {
        System.err.println("[" + source.getSimpleName() + "] " + message);
    }

    public void safeLogInfo(Object value, String message, Class<?> source)
    {
        safeLogInfo(message + " " + value, source);
    }
}
