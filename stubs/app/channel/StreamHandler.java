/*
 * Stand-in for the Flutter embedding's EventChannel.StreamHandler (not served): the Dart side
 * starts and stops listening to an event channel.
 */
package channel;

import plugin.ResultSink;

public interface StreamHandler {
    void onListen(Object arguments, ResultSink events);

    void onCancel(Object arguments);
}
