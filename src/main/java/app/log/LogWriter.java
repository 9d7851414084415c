/*
 * Extends Logger with severity levels rising by ten from debug 0 to fatal 40, and one log call
 * that takes every argument.
 */
package app.log;

import app.logging.LogSource;

public interface LogWriter extends app.logging.Logger {
    int LEVEL_DEBUG = 0;
    int LEVEL_INFO = 10;
    int LEVEL_WARN = 20;
    int LEVEL_ERROR = 30;
    int LEVEL_FATAL = 40;

    void log(LogSource source, String tag, int level, String message, Object[] args, Throwable t);
}
