/*
 * Holds the sink that DispatchTask hands deferred work of its own kinds to.
 */
package holder;

public final class TaskHolder {
    public Object sink;
}
