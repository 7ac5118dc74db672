/*
 * Keeps the outcome of a try as a value: the value itself, or a Failure holding what was thrown.
 */
package core;

public final class ResultUtils {
    private ResultUtils() {
    }

    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    public static Object failure(Throwable exception) {
        return new Failure(exception);
    }

    public static Throwable exceptionOf(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
