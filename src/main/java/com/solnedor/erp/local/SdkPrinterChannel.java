/*
 * Adapts a printer SDK connection to ByteSink. open() connects through the driver, stores the
 * connection in the shared MutableRef, queries the printer status and refuses to continue on any
 * fault flag or lost link, so no receipt bytes go out to a faulty printer. write() sends each
 * slice synchronously and treats a short send as interrupted. close() releases the connection
 * unless the session stage has reached "sent".
 */
package com.solnedor.erp.local;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import runtime.Checks;
import net.posprinter.IDeviceConnection;
import runtime.MutableRef;

public final class SdkPrinterChannel implements ByteSink {
    public final BluetoothReceiptPrinter driver;
    public final PrintSession session;
    public final BluetoothDevice device;
    public final MutableRef connectionRef;

    public SdkPrinterChannel(MutableRef mutableRef, BluetoothDevice bluetoothDevice, PrintSession printSession, BluetoothReceiptPrinter printerDriver) {
        this.driver = printerDriver;
        this.session = printSession;
        this.device = bluetoothDevice;
        this.connectionRef = mutableRef;
    }

    @Override
    public void open() {
        try {
            IDeviceConnection connection = this.driver.connectPrinter(this.session, this.device);
            // The connection is stored before the status check so that close() can release it even
            // when the check throws.
            this.connectionRef.value = connection;
            this.session.config.stage = "checking_status";
            Map status = this.driver.queryPrinterStatus(this.session, connection);
            this.session.status = status;
            Object flagsValue = status.get("flags");
            List flags = flagsValue instanceof List ? (List) flagsValue : null;
            // Flags are tested in priority order: paperOut first, then coverOpen, overheated,
            // cutterError and otherError; a missing or non-list flags value means no fault.
            String errorCode = "PRINTER_PAPER_OUT";
            if (flags == null) {
                errorCode = null;
            } else if (!flags.contains("paperOut")) {
                if (flags.contains("coverOpen")) {
                    errorCode = "PRINTER_COVER_OPEN";
                } else if (flags.contains("overheated")) {
                    errorCode = "PRINTER_OVERHEATED";
                } else if (flags.contains("cutterError")) {
                    errorCode = "PRINTER_CUTTER_ERROR";
                } else if (flags.contains("otherError")) {
                    errorCode = "PRINTER_DEVICE_ERROR";
                } else {
                    errorCode = null;
                }
            }
            if (errorCode != null) {
                String message;
                // Only the paper, cover and overheat codes carry a message; the cutter and
                // device-error codes are thrown with an empty one.
                switch (errorCode) {
                    case "PRINTER_COVER_OPEN":
                        message = "\u6253\u5370\u673a\u4e0a\u76d6\u6253\u5f00\uff0c\u5c1a\u672a\u53d1\u9001\uff1b\u5408\u76d6\u540e\u518d\u8bd5";
                        break;
                    case "PRINTER_OVERHEATED":
                        message = "\u6253\u5370\u5934\u8fc7\u70ed\uff0c\u5c1a\u672a\u53d1\u9001\uff1b\u51b7\u5374\u540e\u518d\u8bd5";
                        break;
                    case "PRINTER_PAPER_OUT":
                        message = "\u6253\u5370\u673a\u7f3a\u7eb8\uff0c\u5c1a\u672a\u53d1\u9001\uff1b\u88c5\u7eb8\u540e\u518d\u8bd5";
                        break;
                    default:
                        message = "";
                        break;
                }
                throw new PrintException(errorCode, message);
            }
            // Even with clean flags, a status reporting "disconnected" or a connection that is no
            // longer connected fails with BLUETOOTH_CONNECT_FAILED.
            if (Checks.areEqual(status.get("connection"), "disconnected") || !connection.isConnect()) {
                throw new PrintException("BLUETOOTH_CONNECT_FAILED", "\u6253\u5370\u673a\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u5c1a\u672a\u53d1\u9001");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void write(byte[] array, int offset, int length) {
        try {
            IDeviceConnection connection = (IDeviceConnection) this.connectionRef.value;
            if (connection != null) {
                // sendSync takes a whole array, so the slice is copied first; with offset 100 and
                // length 50 the chunk holds bytes 100 to 149, and checkToIndex rejects an end
                // beyond the array.
                int end = offset + length;
                Checks.checkToIndex(end, array.length);
                byte[] chunk = Arrays.copyOfRange(array, offset, end);
                Checks.checkNotNullExpression("copyOfRange(...)", chunk);
                // Any returned count other than length is reported as BLUETOOTH_SEND_INTERRUPTED.
                if (connection.sendSync(chunk) != length) {
                    throw new PrintException("BLUETOOTH_SEND_INTERRUPTED", "SDK \u53d1\u9001\u4e2d\u65ad\uff0c\u53ef\u80fd\u5df2\u51fa\u7eb8\uff1b\u8bf7\u68c0\u67e5\u540e\u518d\u8865\u6253");
                }
                return;
            } else {
                // Writing before open() has stored a connection fails here.
                throw new IllegalStateException("Required value was null.");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // Once the stage is "sent" the connection is left open; in every other stage, including a
        // failure inside open(), it is passed to the driver, which receives null if open() never
        // stored one.
        if (!Checks.areEqual(this.session.config.stage, "sent")) {
            this.driver.closeConnection((IDeviceConnection) this.connectionRef.value);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
