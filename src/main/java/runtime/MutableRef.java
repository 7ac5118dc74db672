/*
 * A mutable reference that a callee fills for its caller.
 */
package runtime;

public final class MutableRef {
    public volatile Object value;
}
