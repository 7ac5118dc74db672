/*
 * CPCL label printer. Its status query sends CPCL's status request, ESC h, and answers the one-byte
 * reply as the status: -1 when the port closed, -2 when nothing came back.
 */
package net.posprinter;

import java.nio.charset.StandardCharsets;

import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

public class CPCLPrinter extends PrinterBase {
    public static final byte[] STATUS_QUERY = {27, 104};

    public CPCLPrinter(IDeviceConnection connection) {
        super(connection);
    }

    public static void queryStatus(CPCLPrinter printer, int timeoutMillis, IStatusCallback callback) {
        printer.clearInput();
        printer.connection.sendSync(STATUS_QUERY);
        byte[] reply = printer.connection.readSync(timeoutMillis);
        POSConnect.mainThreadExecutor.execute(new StatusSendTask(reply, callback, 0));
    }

    public static void sendDataTask(IStatusCallback callback, byte[] reply) {
        callback.receive(reply == null ? -1 : reply.length == 0 ? -2 : reply[0] & 0xff);
    }

    public static void deliverBytes(IStrCallback callback, byte[] reply) {
        callback.receive(reply == null ? "" : new String(reply, StandardCharsets.US_ASCII).trim());
    }

    @Override
    public void clearInput() {
        if (connection instanceof AbstractPrinterPort) ((AbstractPrinterPort) connection).clearInput();
    }
}
