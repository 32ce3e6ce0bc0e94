/*
 * Describes the status of an operation as one of three State subclasses. InProgress and Success
 * have private constructors, so outside their own classes their instances come only from the
 * shared IN_PROGRESS and SUCCESS constants. A Failure is created for each error and carries its
 * Throwable.
 */
package work;

public interface Operation {

    public static final State.Success SUCCESS = new State.Success();

    public static final State.InProgress IN_PROGRESS = new State.InProgress();

    public abstract static class State {

        /**
         * Package-private, so State subclasses can only be declared in this package.
         */
        State() {
        }

        public static final class InProgress
                extends State {
            private InProgress() {
            }

            @Override
            public java.lang.String toString() {
                return "IN_PROGRESS";
            }
        }

        public static final class Failure
                extends State {
            private final java.lang.Throwable mThrowable;

            public Failure(java.lang.Throwable th) {
                this.mThrowable = th;
            }

            @Override
            public java.lang.String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("FAILURE (");
                // If the throwable has no message, StringBuilder appends "null", giving "FAILURE
                // (null)".
                sb.append(this.mThrowable.getMessage());
                sb.append(")");
                return sb.toString();
            }
        }

        public static final class Success
                extends State {
            private Success() {
            }

            @Override
            public java.lang.String toString() {
                return "SUCCESS";
            }
        }
    }

}
