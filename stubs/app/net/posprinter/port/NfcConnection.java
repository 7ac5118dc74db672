/*
 * Stand-in for an NFC printer port (no NFC printer can be had here): POSConnect creates it for the
 * NFC device type. It opens only where the device has an enabled NFC adapter, and even there finds
 * no printer tag, so every open, write and read fails.
 */
package net.posprinter.port;

import android.nfc.NfcAdapter;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;

public class NfcConnection extends AbstractPrinterPort {
    @Override
    public PortResult openPort(String address) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(POSConnect.getAppCtx());
        if (adapter == null || !adapter.isEnabled()) {
            return new PortResult(ResultCode.OpenPortFailed, "NFC is not available\n");
        }
        return new PortResult(ResultCode.OpenPortFailed, "No NFC printer tag\n");
    }

    @Override
    public PortResult writeRange(byte[] data, int offset, int length) {
        return new PortResult(ResultCode.WriteDataFailed, "NFC port was closed !\n");
    }

    @Override
    public PortResult readResult() {
        return new PortResult(ResultCode.ReadDataFailed, "NFC port was closed !\n");
    }

    @Override
    public byte[] readAvailable() {
        return null;
    }

    @Override
    public void closePort() {
        open = false;
    }

    @Override
    public boolean isConnect() {
        return open;
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_NFC;
    }
}
