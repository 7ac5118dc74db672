/*
 * Stand-in for the Flutter engine's BinaryMessenger with its method and event channels (not
 * served): holds each channel's handler by name and delivers the Dart side's calls and listens. As
 * the engine does, a handler that throws a RuntimeException answers its call with an "error".
 */
package channel;

import java.util.HashMap;
import java.util.Map;

import plugin.ResultSink;

public final class BinaryMessenger {
    private final Map<String, ChannelHandler> methodHandlers = new HashMap<>();
    private final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, ChannelHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** A call on a channel with no handler is not implemented, as on the Dart side. */
    public void invokeMethod(String channel, ChannelCall call, ChannelResult result) {
        ChannelHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException failure) {
                result.error("error", failure.getMessage(), null);
            }
        }
    }

    public void listen(String channel, Object arguments, ResultSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
