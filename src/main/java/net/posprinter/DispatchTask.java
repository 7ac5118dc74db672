/*
 * Runnable that performs one deferred action chosen by kind: a status query on a CPCL, TSPL or ZPL
 * printer, a status message or data read on a port, or a dispatch through a task holder's sink.
 * target and arg are untyped and are cast only inside run, so they must match the kind or a
 * ClassCastException is thrown when the task runs.
 */
package net.posprinter;

import holder.TaskHolder;
import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;
import sink.CallbackSink;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;
    public final Object arg;

    /**
     * Parameters are ordered code, kind, target, arg, which differs from the field order.
     */
    public DispatchTask(final int code, final int kind, final Object target, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.arg = arg;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        switch(kind){
            case 0:
            {
                CPCLPrinter printer = (CPCLPrinter) this.target;
                IStatusCallback callback = (IStatusCallback) this.arg;
                CPCLPrinter.queryStatus(printer, this.code, callback);
            }
            break;
            case 1:
            {
                TSPLPrinter printer = (TSPLPrinter) this.target;
                IStatusCallback callback = (IStatusCallback) this.arg;
                // TSPLPrinter.queryStatus takes the code before the printer, unlike the CPCL and
                // ZPL variants.
                TSPLPrinter.queryStatus(this.code, printer, callback);
            }
            break;
            case 2:
            {
                ZPLPrinter printer = (ZPLPrinter) this.target;
                IStatusCallback callback = (IStatusCallback) this.arg;
                ZPLPrinter.queryStatus(printer, this.code, callback);
            }
            break;
            case 3:
            {
                AbstractPrinterPort port = (AbstractPrinterPort) this.target;
                String s = (String) this.arg;
                // For kinds 3 and 4 target is the port, and arg is the status text or the data
                // callback.
                AbstractPrinterPort.notifyStatusTo(this.code, s, port);
            }
            break;
            case 4:
            {
                AbstractPrinterPort port = (AbstractPrinterPort) this.target;
                IDataCallback callback = (IDataCallback) this.arg;
                AbstractPrinterPort.readAndPost(port, this.code, callback);
            }
            break;
            default:
               // Any kind other than 0 to 4 expects a TaskHolder whose sink field is a
               // CallbackSink; arg is passed on without a cast.
               int code =this.code;TaskHolder holder =(TaskHolder)this.target;
                CallbackSink sink = (CallbackSink) holder.sink;
                sink.dispatch(code,arg);

        }
    }
}
