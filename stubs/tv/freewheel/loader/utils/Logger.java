// Stand-in for the ad SDK (not the real one): see README.md, "Stand-ins".
package tv.freewheel.loader.utils;

import android.util.Log;

/** Writes through android.util.Log at or above the level set (Log.DEBUG to Log.ERROR). */
public class Logger {
    private static int level = Log.DEBUG;
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Object owner) {
        return new Logger(owner.getClass().getSimpleName());
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public void debug(String message) {
        log(Log.DEBUG, message);
    }

    public void warn(String message) {
        log(Log.WARN, message);
    }

    public void error(String message) {
        log(Log.ERROR, message);
    }

    private void log(int priority, String message) {
        if (priority >= level)
            Log.println(priority, tag, message);
    }
}
