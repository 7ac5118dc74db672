/*
 * Routes string and byte replies back to a POSPrinter. Strings go to one of two static handlers
 * selected by kind, while bytes always go to addData whatever kind is.
 */
package net.posprinter;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStrCallback;

public final class PrinterCallbackAdapter implements IDataCallback, IStrCallback {
    public final int kind;
    public final POSPrinter printer;

    public PrinterCallbackAdapter(final POSPrinter posPrinter, final int kind) {
        this.kind = kind;
        this.printer = posPrinter;
    }

    @Override  // net.posprinter.posprinterface.IStrCallback
    public void receive(final String responseText) {
        // kind 1 uses handleStringResult; any other value uses handleStringResponse.
        switch (this.kind){
            case(1):{
                POSPrinter.handleStringResult(this.printer, responseText);
            }
            break;
            default:{
                POSPrinter.handleStringResponse(this.printer, responseText);

            }
        }
    }

    @Override
    public void receive(byte[] responseText) {
        this.printer.addData(responseText);
    }

}
