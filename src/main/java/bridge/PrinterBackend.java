/*
 * A printer that PrinterInitCallback works for: the Bluetooth receipt printer or the built-in
 * Sunmi printer.
 */
package bridge;

public interface PrinterBackend {
}
