/*
 * Wraps the java.util.logging logger of the given name in a new Log.
 */
package com.dalvebex.util.log;

import java.util.logging.Logger;

public class LogService {
    public static Log getLogInstance(String name) {
        return new Log(Logger.getLogger(name));
    }
}
