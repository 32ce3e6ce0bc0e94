/*
 * A levelled logger with one process-wide instance guarded by LOCK. `getLogger` lazily creates an
 * AndroidLogger at level 3. `setLogger` takes effect only while no logger exists, so it must run
 * before the first `getLogger` call. AndroidLogger forwards a message to android.util.Log only
 * when the configured level is at most that call's Android priority: 2 verbose, 3 debug, 4 info, 5
 * warn, 6 error. `createTag` builds short tags for these calls.
 */
package work;

public abstract class WorkLogger {

    public abstract void info(String message, String str);

    public abstract void info(String message, String str, java.lang.Throwable th);

    public abstract void error(String message, String str);

    public abstract void error(String message, String str, java.lang.Throwable th);

    public abstract void debug(String message, String str);

    public abstract void debug(String message, String str, java.lang.Throwable th);

    public abstract void verbose(String message, String str);

    public abstract void warning(String message, String str);

    public abstract void warning(String message, String str, java.lang.Throwable th);

    /**
     * The argument is not used here; AndroidLogger keeps its own copy.
     */
    public WorkLogger(int i) {
    }

    private static final Object LOCK;

    private static final int MAX_TAG_LENGTH;

    /**
     * Volatile so a logger assigned under the lock is seen by other threads.
     */
    private static volatile WorkLogger logger;

    static {
        MAX_TAG_LENGTH = 20;
        LOCK = new Object();
    }

    public static WorkLogger getLogger() {
        synchronized (LOCK) {
            if (logger == null) {
                logger = new AndroidLogger(3);
            }
            return logger;
        }
    }

    /**
     * The first logger set or created wins, and later calls are ignored silently.
     */
    public static void setLogger(WorkLogger logger) {
        synchronized (LOCK) {
            if (WorkLogger.logger == null) {
                WorkLogger.logger = logger;
            }
        }
    }

    // Prefixes the class name with "WM-", cut to MAX_TAG_LENGTH characters.
    public static java.lang.String createTag(java.lang.String className) {
        int length = className.length();
        int maxTagLength = MAX_TAG_LENGTH;
        // A capacity of 23 fits the 3-character prefix plus a 20-character name.
        java.lang.StringBuilder sb = new java.lang.StringBuilder(23);
        sb.append("WM-");
        // For example, "ConstraintTrackingWorker" (24 characters) becomes
        // "WM-ConstraintTrackingWo", while "SystemJobScheduler" (18 characters) stays whole. A
        // 20-character name is kept whole either way.
        if (length >= maxTagLength) {
            sb.append(className.substring(0, maxTagLength));
        } else {
            sb.append(className);
        }
        java.lang.String str = sb.toString();
        return str;
    }

    static public class AndroidLogger
            extends WorkLogger {

        /**
         * The lowest Android priority that still gets logged. With the default 3, debug and above
         * pass and verbose is dropped.
         */
        private final int level;

        public AndroidLogger(int i) {
            super(i);
            this.level = i;
        }

        @Override
        public void info(java.lang.String tag, java.lang.String message) {
            if (this.level <= 4) {
                android.util.Log.i(tag, message);
            }
        }

        @Override
        public void info(java.lang.String tag, java.lang.String message, java.lang.Throwable th) {
            if (this.level <= 4) {
                android.util.Log.i(tag, message, th);
            }
        }

        @Override
        public void error(java.lang.String tag, java.lang.String message) {
            if (this.level <= 6) {
                android.util.Log.e(tag, message);
            }
        }

        @Override
        public void error(java.lang.String tag, java.lang.String message, java.lang.Throwable th) {
            if (this.level <= 6) {
                android.util.Log.e(tag, message, th);
            }
        }

        @Override
        public void warning(java.lang.String tag, java.lang.String message) {
            if (this.level <= 5) {
                android.util.Log.w(tag, message);
            }
        }

        @Override
        public void warning(java.lang.String tag, java.lang.String message, java.lang.Throwable th) {
            if (this.level <= 5) {
                android.util.Log.w(tag, message, th);
            }
        }

        @Override
        public void debug(java.lang.String tag, java.lang.String message) {
            if (this.level <= 3) {
                android.util.Log.d(tag, message);
            }
        }

        @Override
        public void debug(java.lang.String tag, java.lang.String message, java.lang.Throwable th) {
            if (this.level <= 3) {
                android.util.Log.d(tag, message, th);
            }
        }

        @Override
        public void verbose(java.lang.String tag, java.lang.String message) {
            // Passes only at level 2 or below, so the default logger never writes verbose output.
            if (this.level <= 2) {
                android.util.Log.v(tag, message);
            }
        }
    }

}
