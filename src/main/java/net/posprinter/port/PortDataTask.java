/*
 * Runnable whose two untyped arguments are cast according to kind: 0 sends a byte item on a
 * SendThread, 1 dispatches a PortResult to a port, and any other value delivers bytes to an
 * IDataCallback. An argument of the wrong type throws ClassCastException when the task runs.
 */
package net.posprinter.port;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.result.PortResult;

/**
 * Runs one of three port actions, chosen by {@code kind}.
 *
 * @param kind action selector
 * @param arg0 first argument of the action
 * @param arg1 second argument of the action
 */
public record PortDataTask(int kind, Object arg0, Object arg1) implements Runnable {

    @Override
    public void run() {
        switch (kind) {
            case 0 -> AbstractPrinterPort.SendThread.dispatchSent((AbstractPrinterPort.SendThread) arg0, (byte[]) arg1);
            case 1 -> AbstractPrinterPort.dispatchResult((AbstractPrinterPort) arg0, (PortResult) arg1);
            default -> AbstractPrinterPort.deliverData((IDataCallback) arg0, (byte[]) arg1);
        }
    }

}
