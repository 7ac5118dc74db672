/*
 * Stand-in for the Flutter embedding's EventChannel.EventSink (not served): sends one event to
 * the Dart listener.
 */
package plugin;

public interface ResultSink {
    void success(Object event);
}
