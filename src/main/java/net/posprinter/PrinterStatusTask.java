/*
 * Runnable wrapping one of two POSPrinter status routines for a stored printer and callback: kind
 * 0 calls runStatusQuery, and any other value calls runStatusCheck.
 */
package net.posprinter;

import net.posprinter.posprinterface.IStatusCallback;

public final class PrinterStatusTask implements Runnable {
    public final int kind;
    public final POSPrinter printer;
    public final IStatusCallback callback;

    public PrinterStatusTask(final POSPrinter printer, final IStatusCallback callback, final int kind) {
        // Arguments are stored unchecked, so a null printer or callback reaches the static routine
        // as given.
        this.kind = kind;
        this.printer = printer;
        this.callback = callback;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        switch(kind){
            case(0):
            {
                POSPrinter.runStatusQuery(this.printer, this.callback);
            }
            break;

            default :{
                POSPrinter.runStatusCheck(this.printer, this.callback);

            }
        }
    }
}
