// Stand-in for the IntelliJ Platform (not the real API): a logger printing "LEVEL [category] message" to stderr.
package com.intellij.openapi.diagnostic;

public class Logger {
    private final String category;

    protected Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger(cl.getName());
    }

    /**
     * This goes to stderr only; the IDE's logger writes to its log file.
     */
    private void log(String level, String message, Throwable t) {
        synchronized (System.err) {
            System.err.println(level + " [" + category + "] " + message);
            if (t != null) t.printStackTrace();
        }
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message, t);
    }
}
