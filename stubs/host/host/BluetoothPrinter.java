/*
 * Stand-in for a paired Bluetooth receipt printer (a device): every RFCOMM socket the app opens to
 * it is served by one thread that keeps what the app wrote and answers the ESC/POS real-time
 * status request (DLE EOT 1 to 4) with the status set by setStatus, or stays silent; switched
 * off, it refuses connections. Its sockets come from the BluetoothDevice shadow below.
 */
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class BluetoothPrinter {
    private static final byte[] STATUS_REQUEST = {16, 4, 1, 16, 4, 2, 16, 4, 3, 16, 4, 4};
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static volatile byte[] statusReply = statusBytes(0);
    private static volatile boolean off;
    private static final List<PipedInputStream> SINKS = new CopyOnWriteArrayList<>();

    private BluetoothPrinter() {
    }

    /** The next status replies carry this status mask, as the app's PrinterStatus reads it. */
    public static void setStatus(int mask) {
        statusReply = statusBytes(mask);
    }

    /** A printer that is switched off refuses every connection. */
    public static void setOff(boolean switchedOff) {
        off = switchedOff;
    }

    /** The printer stops answering status requests. */
    public static void setSilent() {
        statusReply = null;
    }

    /** What the app wrote, once the printer has read all that reached it. */
    public static byte[] received() {
        for (int i = 0; i < 400 && unread(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (BluetoothPrinter.class) {
            return received.toByteArray();
        }
    }

    private static boolean unread() {
        for (PipedInputStream sink : SINKS) {
            try {
                if (sink.available() > 0) return true;
            } catch (IOException closed) {
                // Nothing more can be read from a closed pipe.
            }
        }
        return false;
    }

    public static synchronized void reset() {
        SINKS.clear();
        off = false;
        received.reset();
        statusReply = statusBytes(0);
    }

    // The four status bytes have bits 1 and 4 set, as ESC/POS defines them.
    private static byte[] statusBytes(int mask) {
        int printer = 0x12 | ((mask & 16) != 0 ? 0x04 : 0);
        int offline = 0x12 | ((mask & 2) != 0 ? 0x04 : 0);
        int error = 0x12 | ((mask & 32) != 0 ? 0x20 : 0) | ((mask & 64) != 0 ? 0x08 : 0) | ((mask & 128) != 0 ? 0x40 : 0);
        int paper = 0x12 | ((mask & 4) != 0 ? 0x60 : 0) | ((mask & 8) != 0 ? 0x0c : 0);
        return new byte[]{(byte) printer, (byte) offline, (byte) error, (byte) paper};
    }

    static BluetoothSocket newSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (off) {
            // A closed socket refuses to connect.
            try {
                socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return socket;
        }
        PipedInputStream written = shadow.getOutputStreamSink();
        PipedOutputStream replies = shadow.getInputStreamFeeder();
        SINKS.add(written);
        Thread serve = new Thread(() -> serve(written, replies), "bluetooth-printer");
        serve.setDaemon(true);
        serve.start();
        return socket;
    }

    private static void serve(PipedInputStream written, PipedOutputStream replies) {
        byte[] tail = new byte[0];
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int available = written.available();
                if (available <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                int read;
                synchronized (BluetoothPrinter.class) {
                    read = written.read(buffer, 0, Math.min(available, buffer.length));
                    received.write(buffer, 0, read);
                }
                byte[] last = Arrays.copyOf(tail, tail.length + read);
                System.arraycopy(buffer, 0, last, tail.length, read);
                tail = Arrays.copyOfRange(last, Math.max(0, last.length - STATUS_REQUEST.length), last.length);
                byte[] reply = statusReply;
                if (reply != null && Arrays.equals(tail, STATUS_REQUEST)) {
                    replies.write(reply);
                    replies.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The app closed the socket.
        }
    }

    /** Gives every RFCOMM socket, secure or not, its own printer connection. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return newSocket();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return newSocket();
        }
    }
}
