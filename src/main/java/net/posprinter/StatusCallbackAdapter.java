/*
 * Wraps an IStatusCallback so it can also take raw bytes. Integer statuses go through
 * POSPrinter.forwardStatus and byte arrays through POSPrinter.forwardStatusBytes, both with the
 * wrapped callback and with no kind switch.
 */
package net.posprinter;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

public final class StatusCallbackAdapter implements IStatusCallback, IDataCallback {
    public final IStatusCallback iStatusCallback;

    public StatusCallbackAdapter(final IStatusCallback iStatusCallback) {
        this.iStatusCallback = iStatusCallback;
    }

    @Override  // net.posprinter.posprinterface.IStatusCallback
    public void receive(final int status) {
        POSPrinter.forwardStatus(this.iStatusCallback, status);
    }

    @Override
    public void receive(byte[] mileage) {
        POSPrinter.forwardStatusBytes(this.iStatusCallback, mileage);
    }
}
