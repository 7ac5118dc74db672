/*
 * Runnable that reports one integer status to a callback through a static helper chosen by kind: 0
 * uses POSPrinter.notifyStatus, 1 uses TSPLPrinter.deliverStatus, and anything else uses
 * TSPLPrinter.deliverCode.
 */
package net.posprinter;

import net.posprinter.posprinterface.IStatusCallback;

public final class StatusTask implements Runnable {
    public final int kind;
    public final IStatusCallback callback;
    public final int status;

    /**
     * The first argument is the status value, stored in status; kind comes second.
     */
    public StatusTask(int i, final int kind, final IStatusCallback callback) {
        this.kind = kind;
        this.callback = callback;
        this.status=i;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        switch(kind){
            case(0):
            {
                POSPrinter.notifyStatus(this.callback, this.status);
            }
            break;
            case(1):
            {
                TSPLPrinter.deliverStatus(this.callback,this.status);
            }
            break;
            default :
                TSPLPrinter.deliverCode(this.callback,this.status);
        }
    }
}
