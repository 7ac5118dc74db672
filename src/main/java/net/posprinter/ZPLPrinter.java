/*
 * ZPL label printer. Its status query sends ZPL's host status request, ~HS. The first of its reply
 * lines carries the paper-out and pause flags as its second and third fields; they become bits 1
 * and 2 of the status: -1 when the port closed, -2 when nothing came back, -5 for a reply it
 * cannot read.
 */
package net.posprinter;

import java.nio.charset.StandardCharsets;

import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.posprinterface.IStatusCallback;

public class ZPLPrinter extends PrinterBase {
    public static final byte[] STATUS_QUERY = "~HS".getBytes(StandardCharsets.US_ASCII);

    public ZPLPrinter(IDeviceConnection connection) {
        super(connection);
    }

    public static void queryStatus(ZPLPrinter printer, int timeoutMillis, IStatusCallback callback) {
        printer.clearInput();
        printer.connection.sendSync(STATUS_QUERY);
        byte[] reply = printer.connection.readSync(timeoutMillis);
        POSConnect.mainThreadExecutor.execute(new StatusSendTask(reply, callback, 6));
    }

    public static void sendDataTask(IStatusCallback callback, byte[] reply) {
        if (reply == null || reply.length == 0) {
            callback.receive(reply == null ? -1 : -2);
            return;
        }
        String[] fields = new String(reply, StandardCharsets.US_ASCII).replace("\u0002", "").split("[\r\n\u0003]")[0].split(",");
        if (fields.length < 3) {
            callback.receive(-5);
            return;
        }
        callback.receive(("1".equals(fields[1].trim()) ? 1 : 0) | ("1".equals(fields[2].trim()) ? 2 : 0));
    }

    @Override
    public void clearInput() {
        if (connection instanceof AbstractPrinterPort) ((AbstractPrinterPort) connection).clearInput();
    }
}
