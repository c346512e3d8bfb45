package melvotra.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public class TeciLogging
{
    /**
     * log a caught problem as a warning, with its stack trace
     *
     * @param logger the logger of the class that caught it
     * @param t the problem
     */
    public static void log(Logger logger, Throwable t)
    {
        // String.valueOf turns a missing message into "null".
        logger.log(Level.WARNING, String.valueOf(t.getMessage()), t);
    }
}
