/*
 * Stand-in for a USB receipt printer (a device): a printer-class device with a bulk IN and a bulk
 * OUT endpoint, and a UsbDeviceConnection shadow whose bulk transfers know their direction: what
 * the app sends OUT is kept, and an IN transfer gives the reply queued for the last request.
 */
package host;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * All connections share one record: OUT transfers append to it, and when it ends with a request
 * given to respond, that reply becomes the bytes later IN transfers hand out in pieces.
 */
public final class UsbPrinter {
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private static volatile byte[] pending = new byte[0];

    private UsbPrinter() {
    }

    /** A USB printer with vendor 1155 and product 22304. */
    public static UsbDevice device(String name) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        return new UsbDevice.Builder(name, 1155, 22304, 0, 0, 0, "Xprinter", "XP-80", "1.0",
                new UsbConfiguration[]{configuration}, "SN-0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-0001";
                    }
                });
    }

    public static synchronized void reset() {
        received.reset();
        replies.clear();
        pending = new byte[0];
    }

    public static void respond(byte[] request, byte[] reply) {
        replies.put(new String(request, StandardCharsets.ISO_8859_1), reply);
    }

    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        /**
         * The timeout is ignored and each transfer returns at once, unlike UsbDeviceConnection,
         * which can wait for it.
         */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (UsbPrinter.class) {
                if (endpoint.getDirection() == 0x80) {
                    // With nothing to read the transfer times out, as a real one does.
                    if (pending.length == 0) return -1;
                    int count = Math.min(length, pending.length);
                    System.arraycopy(pending, 0, buffer, offset, count);
                    pending = Arrays.copyOfRange(pending, count, pending.length);
                    return count;
                }
                received.write(buffer, offset, length);
                String all = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
                for (Map.Entry<String, byte[]> reply : replies.entrySet()) {
                    if (all.endsWith(reply.getKey())) pending = reply.getValue();
                }
                return length;
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
