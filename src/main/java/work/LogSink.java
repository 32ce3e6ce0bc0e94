/*
 * A log output that can be enabled, written to at levels or as warnings, and flushed.
 */
package work;

public interface LogSink {

    public boolean isEnabled();

    void write(String message);

    void logLevel(String message, int level);

    void logWarning(String message, int warningLevel);

    void flush();

}
