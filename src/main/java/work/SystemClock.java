/*
 * A Clock whose `now` gives wall-clock milliseconds since the Unix epoch.
 */
package work;

public class SystemClock implements Clock {

    @Override
    public long now() {
        return java.lang.System.currentTimeMillis();
    }

}
