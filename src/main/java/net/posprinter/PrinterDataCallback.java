/*
 * Takes a raw status reply and passes it, with the stored printer and callback, to a POSPrinter
 * handler: kind 0 uses handleStatusData, and any other value uses handleStatusReply.
 */
package net.posprinter;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

public final class PrinterDataCallback implements IDataCallback {
    public final int kind;
    public final POSPrinter printer;
    public final IStatusCallback callback;

    public PrinterDataCallback(final POSPrinter printer, final IStatusCallback callback, final int kind) {
        this.kind = kind;
        this.printer = printer;
        this.callback = callback;
    }

    @Override
    public final void receive(byte[] statusResponse) {
        // The reply array is forwarded exactly as received, whether it is empty or null.
        switch(kind){
            case(0):
            {
                POSPrinter.handleStatusData(this.printer, this.callback, statusResponse);
            }
            break;
            default :{
                POSPrinter.handleStatusReply(this.printer, this.callback, statusResponse);
            }


        }
    }

}
