/*
 * Schedules a Runnable for a trigger time and cancels it by that same Runnable.
 */
package work;

public interface Scheduler {

    public void schedule(long triggerTime, Runnable command);

    public void cancel(Runnable command);

}
