package kaos.core.util;

/** Writes messages to standard error when their level is at or below the logger's level. */
public class Logger
{
    private int _level;

    public Logger(int level)
    {
        _level = level;
    }

    public boolean isEnabledFor(int level)
    {
        // A logger at 3 prints levels 3, 2, 1 and below, and drops 4 and up.
        return level <= _level;
    }

    public void logMessage(String message, int level)
    {
        if (isEnabledFor(level))
            System.err.println(message);
    }
}
