/*
 * Runnable that carries one byte payload and a status callback to a static send, print or write
 * helper chosen by kind, so one class can be queued for several printer types.
 */
package net.posprinter;

import net.posprinter.posprinterface.IStatusCallback;

public final class StatusSendTask implements Runnable {
    public final int kind;
    public final byte[] data;
    public final IStatusCallback callback;

    public StatusSendTask(final byte[] data, final IStatusCallback statusCallback, final int kind) {
        this.kind = kind;

        this.data = data;
        this.callback = statusCallback;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        // kind 0 goes to the CPCL status, 1 to the POSPrinter raw status, 2 to the POSPrinter
        // status mask, 3 to the TSPL status, 4 to the TSPL mileage and 5 to the TSPL sensor type;
        // any other value, negatives included, goes to ZPLPrinter.sendDataTask.
        switch(kind){
            case(0):
            {
                byte[] data=this.data;
                CPCLPrinter.sendDataTask(this.callback, data);
            }
            break;
            case(1):
            {
                byte[] data=this.data;
                POSPrinter.sendDataTask(this.callback, data);
            }
            break;
            case(2):
            {
                byte[] data=this.data;
                POSPrinter.printDataTask(this.callback, data);
            }
            break;
            case(3):
            {
                byte[] data=this.data;
                TSPLPrinter.notifyStatus(this.callback, data);
            }
            break;
            case(4):
            {
                byte[] data=this.data;
                TSPLPrinter.notifyMileage(this.callback, data);
            }
            break;
            case(5):
            {
                byte[] data=this.data;
                TSPLPrinter.notifySensorType(this.callback, data);
            }
            break;
            default :{
                byte[] data=this.data;
                ZPLPrinter.sendDataTask(this.callback, data);
            }

        }
    }
}
