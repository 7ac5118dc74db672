/*
 * Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler (not served).
 */
package channel;

public interface ChannelHandler {
    void onMethodCall(ChannelCall call, ChannelResult result);
}
