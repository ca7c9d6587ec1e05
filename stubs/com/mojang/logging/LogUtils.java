// Stand-in for the host's logging library com.mojang.logging.LogUtils (plain host stand-in, not the real class).
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loggers named after their calling class. */
public final class LogUtils {
    private LogUtils() {}
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
