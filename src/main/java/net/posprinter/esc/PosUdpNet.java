/*
 * Finds network printers and sets their network configuration over UDP. A search sends the ASCII
 * request "SEARCH" to broadcastHost (IPv4) and, where an interface allows it, to multicastHost
 * (IPv6), both at port. A printer answers "FOUND" followed by its 6-byte MAC address and its IPv4
 * address (4 bytes) or IPv6 address (16 bytes), as UdpDevice reads it; each MAC is reported once.
 * A configuration starts with "SETIP" (IPv4: MAC, address, mask, gateway, printer port little
 * endian, DHCP flag) or "SETIP6" (IPv6). The hosts and the port are settings: a broadcast and the
 * link-local all-nodes group by default.
 */
package net.posprinter.esc;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;

import tasks.UdpConfigTask;
import net.posprinter.POSConnect;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.PosLog;
import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.UdpCallback;

/**
 * Keeps one IPv4 socket and one IPv6 multicast socket per instance. Each socket is created lazily
 * and starts its own receive thread when it is created. A search clears the reported MACs, stores
 * the callback and queues the SEARCH send on POSConnect's background executor. The receive loops
 * forward any datagram whose text contains FOUND to the main-thread executor, where the handlers
 * drop repeated MACs and pass new devices to the callback. Every search or configuration call
 * reschedules a single close timer on the main looper. Closing interrupts both threads, clears the
 * callback, and closes and nulls both sockets, so the next request starts afresh.
 */
public class PosUdpNet {
    public static final String SEARCH = "SEARCH";
    public static final String REPLY = "FOUND";
    public static final String CONFIG = "SETIP";
    public static final String CONFIG_V6 = "SETIP6";
    public static String broadcastHost = "255.255.255.255";
    public static String multicastHost = "ff02::1";
    public static int port = 9000;
    /**
     * MAC strings already passed to the callback. Cleared when each search starts, and read and
     * extended by the packet handlers on the main-thread executor.
     */
    private final ArrayList<String> devices = new ArrayList<>();
    private Handler udpHandler;
    private Runnable udpRunnable;
    private UdpCallback udpCallback;
    private DatagramSocket socket;
    private MulticastSocket multicastSocket;

    private Thread receiveThread;
    private Thread receiveV6Thread;

    /**
     * Static entry points that let PosUdpNetTask, UdpPacketTask and the search lambda reach the
     * private send, receive and handle methods.
     */
    public static void runReceiveDataLoop(PosUdpNet net) {
        net.receiveDataLoop();
    }

    public static void runSendV6ConfigStream(PosUdpNet net, ByteArrayOutputStream outputStream) {
        net.sendV6ConfigStream(outputStream);
    }

    public static void runReceiveV6DataLoop(PosUdpNet net) {
        net.receiveV6DataLoop();
    }

    public static void runHandleV4Packet(PosUdpNet net, DatagramPacket packet) {
        net.handleV4Packet(packet);
    }

    public static void runSendSearchWithTimeout(PosUdpNet net, int timeoutMs) {
        net.sendSearchWithTimeout(timeoutMs);
    }

    public static void runSendSearchBroadcast(PosUdpNet net) {
        net.sendSearchBroadcast();
    }

    public static void runHandleV6Packet(PosUdpNet net, DatagramPacket packet) {
        net.handleV6Packet(packet);
    }

    public static void runSendUdpConfig(PosUdpNet net, byte[] config) {
        net.sendUdpConfig(config);
    }

    /**
     * Constructed unbound so that address reuse can be enabled before any bind, because that
     * option must be set before binding. The receive thread starts only when a new socket is made
     * here; an existing socket, including one given through setSocket, is reused as it is.
     */
    private void getV4Socket() throws SocketException {
        if (socket == null) {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            receiveData();
        }
    }

    /**
     * Resolves multicastHost on every call, but creates the socket, joins the group and starts
     * listening only when no multicast socket exists. Failures in resolving, picking the interface
     * or joining are thrown; the search methods catch them and go on with IPv4, while
     * udpNetV6Config lets them reach its caller.
     */
    private void getV6Socket() throws IOException {
        InetAddress address = InetAddress.getByName(multicastHost);
        if (multicastSocket == null) {
            multicastSocket = new MulticastSocket();
            NetworkInterface networkInterface = ByteUtils.findNetworkInterface();
            multicastSocket.setNetworkInterface(networkInterface);
            multicastSocket.joinGroup(address);
            receiveV6Data();
        }
    }

    /**
     * Replaces the IPv4 socket without starting a receive thread; getV4Socket then keeps this
     * socket because the field is no longer null.
     */
    public void setSocket(DatagramSocket mDatagramSocket) {
        socket = mDatagramSocket;
    }

    /**
     * Sends network settings to a printer over UDP, using printer port 9100.
     */
    public void udpNetConfig(byte[] mac, byte[] ip, byte[] mask, byte[] gateway, boolean dhcpEnable) {
        udpNetConfig(mac, ip, mask, gateway, dhcpEnable, 9100);
    }

    /**
     * Builds the SETIP payload: MAC, IPv4 address, mask, gateway, the printer port as two bytes,
     * and a DHCP byte of 1 or 0. The arrays are written as given, so their lengths fix the layout.
     * The port parameter is written into the payload and hides the static port field.
     */
    public void udpNetConfig(byte[] mac, byte[] ip, byte[] mask, byte[] gateway, boolean dhcpEnable, int port) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            getV4Socket();
            outputStream.write(CONFIG.getBytes());
            outputStream.write(mac);
            outputStream.write(new byte[]{});
            outputStream.write(ip);
            outputStream.write(mask);
            outputStream.write(gateway);
            // Low byte then high byte, which round-trips only for ports 0 to 65535; for 9100, 9100
            // % 256 = 140 and 9100 / 256 = 35, giving {140, 35}.
            outputStream.write(new byte[]{(byte) (port % 256), (byte) (port / 256)});
            outputStream.write((byte) (dhcpEnable ? 1 : 0));
            byte[] macAddress = outputStream.toByteArray();
            // getV4Socket ran before the payload was built, so the IPv4 socket and its receive
            // thread exist before this task is queued.
            POSConnect.backgroundThreadExecutor.execute(new UdpConfigTask(12, this, macAddress));
        } catch (IOException e) {
            PosLog.logErrorPair("PosUdpNet", "udpNetConfig" + e.getMessage());
        } finally {
            // Runs even after an error, so every configuration attempt pushes the close timer
            // back.
            delayCloseSocket();
        }
    }

    /**
     * The address is parsed and cast first, so ip must name an IPv6 address; an IPv4 literal makes
     * getByName return an Inet4Address and the cast throws. Nothing here is caught, so errors
     * reach the caller, though the finally block still reschedules the close.
     */
    public void udpNetV6Config(byte[] mac, boolean dhcpEnable, String ip) throws IOException {
        try {
            Inet6Address inet6Address = (Inet6Address) InetAddress.getByName(ip);
            byte[] ipAddress = inet6Address.getAddress();
            OutputStream outputStream = new ByteArrayOutputStream();
            getV6Socket();
            outputStream.write(CONFIG_V6.getBytes());
            outputStream.write(mac);
            // The printer port is fixed at 9100, written as 140, 35 in the same low-then-high
            // order that udpNetConfig uses.
            outputStream.write(new byte[]{(byte) (140), (byte) (35)});
            // DHCP takes two bytes: 0 then 1 when enabled, 0 then 0 otherwise.
            if (dhcpEnable) {
                outputStream.write(new byte[]{0, 1});
            } else {
                outputStream.write(new byte[]{0, 0});
            }
            outputStream.write(new byte[]{});
            // After the flag come 16 zero bytes, then the 16-byte address, then 32 zero bytes.
            outputStream.write(new byte[16]);
            outputStream.write(ipAddress);
            outputStream.write(new byte[32]);
            // The stream itself, not a byte array, is handed to the task, unlike the IPv4 path.
            POSConnect.backgroundThreadExecutor.execute(new UdpConfigTask(13, this, outputStream));
        } finally {
            delayCloseSocket();
        }
    }

    /**
     * Throws NullPointerException until POSConnect.appCtx is set. IPv6 setup comes first and its
     * failure is swallowed, so the send skips multicast; a failure in IPv4 setup propagates. The
     * callback is stored before the send is queued, so early replies pass the handlers' null
     * check.
     */
    public void searchNetDevice(UdpCallback mUdpCallback) throws SocketException {
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }

        try {
            getV6Socket();
        } catch (Exception e) {
            multicastSocket.close();
            multicastSocket = null;
        }

        try {
            getV4Socket();
            devices.clear();
            udpCallback = mUdpCallback;
            // Type 2 sends SEARCH once to each available address.
            POSConnect.backgroundThreadExecutor.execute(new PosUdpNetTask(this, 2));
        }  finally {
            delayCloseSocket();
        }
    }

    /**
     * Same setup as searchNetDevice, but the queued send repeats the broadcast according to
     * timeoutMs.
     */
    public void searchNetDeviceWithTimeout(UdpCallback mUdpCallback, int timeoutMs) throws SocketException {
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }

        try {
            getV6Socket();
        } catch (Exception e) {
            multicastSocket.close();
            multicastSocket = null;
        }

        try {
            getV4Socket();
            devices.clear();
            udpCallback = mUdpCallback;
            POSConnect.backgroundThreadExecutor.execute(() -> runSendSearchWithTimeout(this, timeoutMs));
        } finally {
            delayCloseSocket();
        }
    }

    // Closes the sockets 30 seconds after the most recent request.
    private void delayCloseSocket() {
        // The handler is bound to the main looper, so the close runs on the main thread whichever
        // thread made the request.
        if (udpHandler == null) {
            udpHandler = new Handler(Looper.getMainLooper());
        }
        // Removing the earlier pending close leaves a single timer, so the 30 seconds count from
        // the latest call.
        if (udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        udpRunnable = new PosUdpNetTask(this, 0);
        udpHandler.postDelayed(
                udpRunnable, 30000);
    }

    /**
     * Cancels the pending timer first, so a direct close does not run a second time later. It then
     * interrupts the receive threads before closing the sockets. Closing unblocks a waiting
     * receive with an exception, which the loop ignores before its interrupt check ends it. A null
     * udpCallback makes handlers still in flight ignore late replies, and a null handler lets
     * delayCloseSocket build a fresh one.
     */
    public void closeNetSocket() {
        if (udpHandler != null && udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }

        if (receiveThread != null && !receiveThread.isInterrupted()) {
            receiveThread.interrupt();
        }

        if (receiveV6Thread != null && !receiveV6Thread.isInterrupted()) {
            receiveV6Thread.interrupt();
        }

        udpCallback = null;
        udpHandler = null;
        udpRunnable = null;

        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (multicastSocket != null) {
            multicastSocket.close();
            multicastSocket = null;
        }
    }

    /**
     * Starts the IPv4 receive loop on a new thread kept in receiveThread, which closeNetSocket
     * interrupts.
     */
    public void receiveData() {
        receiveThread = new Thread(new PosUdpNetTask(this, 1));
        receiveThread.start();
    }

    /**
     * Runs until receiveThread is interrupted or socket becomes null. A fresh 1024-byte buffer is
     * needed for each packet, because every matching packet travels to the main thread with its
     * buffer and a reused buffer would be overwritten by the next receive. Receive errors are
     * ignored and the loop rechecks its condition.
     */
    private void receiveDataLoop() {
        while (!receiveThread.isInterrupted() && socket != null) {
            byte[] buf = new byte[1024];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
                if (!receiveThread.isInterrupted()) {
                    // Decoded with the platform default charset only to test for the reply marker.
                    String data = new String(dp.getData(), dp.getOffset(), dp.getLength());
                    if (data.contains(REPLY)) {
                        POSConnect.mainThreadExecutor.execute(new UdpPacketTask(this, dp, 0));
                    }
                } else {
                    break;
                }
            } catch (IOException ignored) {
            }
        }
    }
    /**
     * UdpDevice parses the packet's whole buffer from index 0, with the IPv4 flag. A MAC already
     * in devices is skipped. Appending an empty string turns a null MAC into the text "null", so
     * all such devices count as one. With no callback set, nothing is recorded.
     */
    private void handleV4Packet(DatagramPacket packet) {
        UdpDevice device = new UdpDevice(packet.getData(), false);
        if (!devices.contains(device.getMacStr() + "")) {
            if (udpCallback != null) {
                devices.add(device.getMacStr() + "");
                udpCallback.receive(device);
            }
        }
    }

    private void receiveV6Data() {
        receiveV6Thread = new Thread(new PosUdpNetTask(this, 3));
        receiveV6Thread.start();
    }

    /**
     * Mirrors the IPv4 loop on multicastSocket, but also logs the text of every received packet.
     */
    private void receiveV6DataLoop() {
        while (!receiveV6Thread.isInterrupted() && multicastSocket != null) {
            byte[] buf = new byte[1024];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                multicastSocket.receive(dp);
                if (!receiveV6Thread.isInterrupted()) {
                    String data = new String(dp.getData(), dp.getOffset(), dp.getLength());
                    PosLog.logInfo("" + data);
                    if (data.contains(REPLY)) {
                        POSConnect.mainThreadExecutor.execute(new UdpPacketTask(this, dp, 1));
                    }
                } else {
                    break;
                }
            } catch (IOException ignored) {
            }
        }
    }
    /**
     * Uses the same duplicate check as handleV4Packet on the shared list, so a printer answering
     * over both IPv4 and IPv6 with the same MAC is reported once.
     */
    private void handleV6Packet(DatagramPacket packet) {
        UdpDevice device = new UdpDevice(packet.getData(), true);
        if (!devices.contains(device.getMacStr() + "")) {
            if (udpCallback != null) {
                devices.add(device.getMacStr() + "");
                udpCallback.receive(device);
            }
        }
    }

    /**
     * Sends SEARCH to the multicast group first when that socket exists, then to broadcastHost.
     * Both sends share one try, so an exception from the multicast send skips the IPv4 send and is
     * only logged.
     */
    private void sendSearchBroadcast() {
        try {
            byte[] buf = SEARCH.getBytes();
            InetAddress address = InetAddress.getByName(broadcastHost);
            DatagramPacket dp = new DatagramPacket(buf, buf.length, address, port);
            if (multicastSocket != null) {
                byte[] buf1 = SEARCH.getBytes();
                InetAddress address1 = InetAddress.getByName(multicastHost);
                DatagramPacket dp1 = new DatagramPacket(buf1, buf1.length, address1, port);
                multicastSocket.send(dp1);
            }
            socket.send(dp);
        } catch (IOException e) {
            PosLog.logErrorPair("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
        }
    }

    /**
     * Sends the multicast request once, then the broadcast timeoutMs / 2000 times, sleeping 2
     * seconds after each send. For 5000 ms that is 2 sends over 4 seconds; anything under 2000 ms,
     * including zero or negative, gives one send. It holds a background thread the whole time, and
     * an interrupted sleep is logged like any other error.
     */
    private void sendSearchWithTimeout(int timeoutMs) {
        try {
            byte[] buf = SEARCH.getBytes();
            InetAddress address = InetAddress.getByName(broadcastHost);
            DatagramPacket dp = new DatagramPacket(buf, buf.length, address, port);
            if (multicastSocket != null) {
                byte[] buf1 = SEARCH.getBytes();
                InetAddress address1 = InetAddress.getByName(multicastHost);
                DatagramPacket dp1 = new DatagramPacket(buf1, buf1.length, address1, port);
                multicastSocket.send(dp1);
            }

            int times = timeoutMs / 2000;
            if (times <= 0) {
                socket.send(dp);
                return;
            }

            while (times > 0) {
                socket.send(dp);
                Thread.sleep(2000);
                times--;
            }
        } catch (Exception e) {
            PosLog.logErrorPair("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
        }
    }

    /**
     * Broadcasts a finished configuration payload to broadcastHost at port over the IPv4 socket;
     * send errors are logged, not thrown.
     */
    private void sendUdpConfig(byte[] config) {
        try {
            InetAddress address = InetAddress.getByName(broadcastHost);
            DatagramPacket dp = new DatagramPacket(config, config.length, address, port);
            socket.send(dp);
        } catch (IOException e) {
            PosLog.logErrorPair("PosUdpNet", e.getMessage());
        }
    }

    /**
     * Sends the stream's current bytes to the multicast group at port over multicastSocket; errors
     * are logged.
     */
    private void sendV6ConfigStream(ByteArrayOutputStream outputStream) {
        try {
            byte[] buf = outputStream.toByteArray();
            InetAddress address = InetAddress.getByName(multicastHost);
            DatagramPacket dp = new DatagramPacket(buf, buf.length, address, port);
            multicastSocket.send(dp);
        } catch (IOException e) {
            PosLog.logErrorPair("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
        }
    }
}
