/*
 * Receives a deferred dispatch: a code and its argument.
 */
package sink;

public interface CallbackSink {
    void dispatch(int code, Object arg);
}
