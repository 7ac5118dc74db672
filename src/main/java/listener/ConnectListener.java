/*
 * Connect listener handed to the printer SDK's connectSync, which answers through its return
 * value; the listener only logs the status codes.
 */
package listener;

import android.util.Log;

import net.posprinter.IConnectListener;

public final class ConnectListener implements IConnectListener {
    public final int kind;

    public ConnectListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onStatus(int code, String connectInfo, String message) {
        Log.i("ReceiptBluetooth", "connect status " + code + " " + connectInfo + " " + message);
    }
}
