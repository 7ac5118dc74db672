/*
 * Runnable that starts one of two TSPLPrinter queries for a printer and reports through the
 * callback: kind 0 requests mileage, and any other value requests the sensor type.
 */
package net.posprinter;

import net.posprinter.posprinterface.IStatusCallback;

public final class TsplStatusTask implements Runnable {
    public final int kind;
    public final TSPLPrinter printer;
    public final IStatusCallback callback;

    /**
     * Unlike the other task classes, kind is the first constructor argument here.
     */
    public TsplStatusTask(final int kind, final TSPLPrinter printer, final IStatusCallback callback) {
        this.kind = kind;
        this.printer = printer;
        this.callback = callback;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        switch(kind) {
            case(0): {
                TSPLPrinter.requestMileage(this.printer, this.callback);
            }
            break;
            default:
                TSPLPrinter.requestSensorType(this.printer, this.callback);
        }
    }
}
