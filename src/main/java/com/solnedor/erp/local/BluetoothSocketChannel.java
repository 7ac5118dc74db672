/*
 * Adapts a BluetoothSocket to ByteSink: open() connects, write() and flush() go straight to the
 * socket's output stream, and close() hands the socket back to the driver. Socket IOExceptions
 * escape unchecked through rethrow, since these overrides declare no checked exceptions.
 */
package com.solnedor.erp.local;

import android.bluetooth.BluetoothSocket;

public final class BluetoothSocketChannel implements ByteSink {
    public final BluetoothSocket socket;
    public final BluetoothReceiptPrinter driver;

    public BluetoothSocketChannel(BluetoothSocket bluetoothSocket, BluetoothReceiptPrinter printerDriver) {
        this.socket = bluetoothSocket;
        this.driver = printerDriver;
    }

    @Override
    public void open() {
        try {
            this.socket.connect();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        try {
            this.socket.getOutputStream().write(data, offset, length);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void flush() {
        try {
            this.socket.getOutputStream().flush();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void close() {
        // Closing goes through driver.closeSocket rather than socket.close(), so the driver
        // decides how the socket is shut down.
        this.driver.closeSocket(this.socket);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
