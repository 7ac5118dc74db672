/*
 * Stand-in for the Flutter embedding's MethodChannel.Result (not served): the one answer to a
 * method call.
 */
package channel;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
