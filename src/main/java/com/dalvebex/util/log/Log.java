package com.dalvebex.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of one name, handed on to java.util.logging: debug is FINE, warn is WARNING.
 */
public class Log {
    private Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }
}
