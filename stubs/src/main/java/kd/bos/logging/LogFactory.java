/*
 * Stand-in for the platform's LogFactory. Warnings and errors go to stderr; info goes there only
 * when the system property "standin.log.info" is "true", otherwise it is dropped.
 */
package kd.bos.logging;

import java.io.PrintStream;

/**
 * Every logger here prints straight to stderr, one line per call as "[LEVEL] class - message",
 * with "{}" placeholders filled left to right and no level setting beyond the info switch.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            log("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log("INFO", format, args);
        }

        @Override
        public void warn(String msg) {
            log("WARN", msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log("WARN", msg, new Object[]{t});
        }

        @Override
        public void warn(String format, Object... args) {
            log("WARN", format, args);
        }

        @Override
        public void error(String msg) {
            log("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            log("ERROR", String.valueOf(t), new Object[]{t});
        }

        @Override
        public void error(String msg, Throwable t) {
            log("ERROR", msg, new Object[]{t});
        }

        @Override
        public void error(String format, Object... args) {
            log("ERROR", format, args);
        }

        /** Fills "{}" placeholders in order; a Throwable left after them is printed with its trace. */
        private void log(String level, String format, Object[] args) {
            if ("INFO".equals(level) && !Boolean.getBoolean("standin.log.info")) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int argIdx = 0;
            int from = 0;
            int at;
            while (args != null && argIdx < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[argIdx++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable t = null;
            if (args != null && argIdx < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            PrintStream err = System.err;
            synchronized (err) {
                err.println("[" + level + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }
    }
}
