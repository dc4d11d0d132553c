/* Stand-in for the host platform (not its code): loggers that print and keep each line in Store.LOG. */
package kd.bos.logging;

import standin.Store;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(String message, Throwable cause) {
                // Only the cause's toString is kept, so its stack trace is neither printed nor
                // stored.
                write("ERROR", message + " " + cause);
            }

            private void write(String level, String message) {
                Store.LOG.add(level + " " + message);
                System.err.println(level + " " + type.getSimpleName() + " - " + message);
            }
        };
    }
}
