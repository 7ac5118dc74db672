/*
 * NFC printer port. The first commit shows only that POSConnect creates it and the NFC progress
 * codes (NFC_START_SEND, NFC_SEND_FINISHED, NFC_SEND_INTERRUPT); it gives no NFC transfer
 * protocol, so this port opens only where the device has an enabled NFC adapter and has no tag
 * exchange to write or read through: every write and read fails.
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
        return 5;
    }
}
