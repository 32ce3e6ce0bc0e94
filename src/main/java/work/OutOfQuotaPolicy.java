/*
 * Two choices for a request that runs out of quota: run it as non-expedited work or drop it.
 */
package work;

public enum OutOfQuotaPolicy {
    RUN_AS_NON_EXPEDITED_WORK_REQUEST,
    DROP_WORK_REQUEST;
}
