/*
 * Supplies the current time as a long value through now().
 */
package work;

public interface Clock {
    long now();
}
