/*
 * Posted unit of work chosen by kind, for the app and the printer SDK. Kind 2 answers a fiscal
 * call with its value and kind 3 with a BackupException's code and message; kind 4 sends a
 * scanned code to the scanner's event sink, if one listens. Kinds 9 and 10 ask a TSPL printer for
 * its firmware version and hand the text to the callback; kinds 12 and 13 send a network-config
 * packet from PosUdpNet, over IPv4 or IPv6.
 */
package tasks;

import java.io.ByteArrayOutputStream;

import com.solnedor.erp.local.BackupException;
import com.solnedor.erp.local.TelpoBarcodeScanner;

import channel.ChannelResult;
import net.posprinter.TSPLPrinter;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.posprinterface.IStrCallback;
import plugin.ResultSink;

public final class UdpConfigTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public UdpConfigTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                ((ChannelResult) target).success(value);
                return;
            case 3: {
                BackupException error = (BackupException) value;
                ((ChannelResult) target).error(error.code, error.getMessage(), null);
                return;
            }
            case 4: {
                ResultSink session = ((TelpoBarcodeScanner) target).session;
                if (session != null) session.success(value);
                return;
            }
            case 9:
                TSPLPrinter.requestFirmwareVersion((TSPLPrinter) target, (IStrCallback) value);
                return;
            case 10:
                TSPLPrinter.deliverText((IStrCallback) target, (String) value);
                return;
            case 12:
                PosUdpNet.runSendUdpConfig((PosUdpNet) target, (byte[]) value);
                return;
            default:
                PosUdpNet.runSendV6ConfigStream((PosUdpNet) target, (ByteArrayOutputStream) value);
        }
    }
}
