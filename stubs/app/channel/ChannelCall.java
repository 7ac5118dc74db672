/*
 * Stand-in for the Flutter embedding's MethodCall (not served): a method name and its arguments,
 * a map or null, as the Dart side sent them.
 */
package channel;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map) arguments).get(key) : null;
    }
}
