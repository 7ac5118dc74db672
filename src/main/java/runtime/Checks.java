/*
 * Null, equality and range checks shared by the app; each names the checked value first.
 */
package runtime;

/**
 * Each check throws at once when it fails, with a message naming the value; only areEqual returns
 * a result.
 */
public final class Checks {
    private Checks() {
    }

    public static boolean areEqual(Object first, Object second) {
        // Null equals only null; otherwise the first value's equals decides.
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(String name, Object value) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }

    public static void checkNotNullExpression(String expression, Object value) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static void checkNotNullParameter(String name, Object value) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    /**
     * Always throws, so callers may treat the call as the end of the branch.
     */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /**
     * Only an index above size fails; toIndex 5 with size 5 passes.
     */
    public static void checkToIndex(int toIndex, int size) {
        if (toIndex > size) throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
    }
}
