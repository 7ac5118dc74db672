/*
 * ESC/POS receipt printer on a device connection, with its status queries. The raw query
 * (PrinterStatusTask kind 0) asks DLE EOT 1 and answers the printer-status byte. printerStatusII
 * asks the four real-time statuses DLE EOT 1 to 4 (printer, offline, error, paper sensor) and
 * answers them as one mask:
 * 2 cover open, 4 paper out, 8 paper near end, 16 cash drawer open, 32 other (unrecoverable)
 * error, 64 cutter error, 128 overheated (auto-recoverable error). Both query on the background
 * executor and answer on the main thread: -1 when the port closed or there is no connection, -2
 * when nothing came back, -5 for a reply too short to read.
 */
package net.posprinter;

import com.solnedor.erp.local.DeliveryRunnable;

import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.util.ByteUtils;

public class POSPrinter extends PrinterBase {
    public static final byte[] STATUS_QUERY = {16, 4, 1};
    public static final byte[] STATUS_QUERY_II = {16, 4, 1, 16, 4, 2, 16, 4, 3, 16, 4, 4};

    public POSPrinter(IDeviceConnection connection) {
        super(connection);
    }

    public static void runStatusQuery(POSPrinter printer, IStatusCallback callback) {
        printer.clearInput();
        printer.connection.sendSync(STATUS_QUERY);
        printer.connection.readData(2000, new PrinterDataCallback(printer, callback, 0));
    }

    public static void runStatusCheck(POSPrinter printer, IStatusCallback callback) {
        printer.clearInput();
        byte[] reply = null;
        if (printer.connection.sendSync(STATUS_QUERY_II) == STATUS_QUERY_II.length) {
            // The four answers may arrive in pieces; they are gathered for up to 5 s.
            reply = new byte[0];
            long deadline = System.currentTimeMillis() + 5000;
            while (reply.length < 4 && System.currentTimeMillis() < deadline) {
                byte[] part = printer.connection.readSync((int) Math.max(1, deadline - System.currentTimeMillis()));
                if (part == null) {
                    reply = reply.length == 0 ? null : reply;
                    break;
                }
                reply = ByteUtils.concatBytes(reply, part);
            }
        }
        POSConnect.mainThreadExecutor.execute(new DeliveryRunnable(printer, reply, callback, 2));
    }

    public static void handleStatusData(POSPrinter printer, IStatusCallback callback, byte[] reply) {
        POSConnect.mainThreadExecutor.execute(new StatusTask(rawStatus(reply), 0, callback));
    }

    public static void handleStatusReply(POSPrinter printer, IStatusCallback callback, byte[] reply) {
        printDataTask(callback, reply);
    }

    public static void forwardStatus(IStatusCallback callback, int status) {
        callback.receive(status);
    }

    public static void notifyStatus(IStatusCallback callback, int status) {
        forwardStatus(callback, status);
    }

    public static void forwardStatusBytes(IStatusCallback callback, byte[] reply) {
        callback.receive(rawStatus(reply));
    }

    public static void sendDataTask(IStatusCallback callback, byte[] reply) {
        forwardStatusBytes(callback, reply);
    }

    public static void printDataTask(IStatusCallback callback, byte[] reply) {
        callback.receive(statusMask(reply));
    }

    /** Text the printer answers outside a status query is not kept: nothing reads it. */
    public static void handleStringResult(POSPrinter printer, String text) {
    }

    public static void handleStringResponse(POSPrinter printer, String text) {
        handleStringResult(printer, text);
    }

    private static int rawStatus(byte[] reply) {
        return reply == null ? -1 : reply.length == 0 ? -2 : reply[0] & 0xff;
    }

    private static int statusMask(byte[] reply) {
        if (reply == null) return -1;
        if (reply.length == 0) return -2;
        if (reply.length < 4) return -5;
        int printer = reply[0] & 0xff, offline = reply[1] & 0xff, error = reply[2] & 0xff, paper = reply[3] & 0xff;
        int mask = 0;
        if ((offline & 0x04) != 0) mask |= 2;
        if ((paper & 0x60) != 0) mask |= 4;
        if ((paper & 0x0c) != 0) mask |= 8;
        if ((printer & 0x04) != 0) mask |= 16;
        if ((error & 0x20) != 0) mask |= 32;
        if ((error & 0x08) != 0) mask |= 64;
        if ((error & 0x40) != 0) mask |= 128;
        return mask;
    }

    public void printerStatusII(IStatusCallback callback) {
        if (connection == null) {
            callback.receive(-1);
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(new PrinterStatusTask(this, callback, 1));
    }

    /** Bytes the printer answers outside a status query are not kept either. */
    public void addData(byte[] data) {
    }

    @Override
    public void clearInput() {
        if (connection instanceof AbstractPrinterPort) ((AbstractPrinterPort) connection).clearInput();
    }
}
