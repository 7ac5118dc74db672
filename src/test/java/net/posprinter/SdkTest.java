package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.NetworkPrinter;
import host.UsbPrinter;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.serial.SerialPortLister;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {UsbPrinter.ConnectionShadow.class})
public class SdkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NetworkPrinter printer;
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        POSConnect.init(RuntimeEnvironment.getApplication());
        printer = new NetworkPrinter();
    }

    @After
    public void stop() throws Exception {
        printer.close();
        POSConnect.exit();
    }

    // Lets the main looper run the SDK's callbacks until the condition holds or 5 s pass.
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private IConnectListener listener() {
        return (code, info, message) -> statuses.add(code + " " + info);
    }

    @Test
    public void ethernetConnectionSendsAndReadsSyncAndAsync() throws Exception {
        printer.respond("?".getBytes(StandardCharsets.US_ASCII), "!".getBytes(StandardCharsets.US_ASCII));
        IDeviceConnection connection = POSConnect.connect("NET," + printer.address(), listener());
        until(() -> !statuses.isEmpty());
        assertEquals("0 " + printer.address(), statuses.get(0));
        assertEquals(POSConnect.DEVICE_TYPE_ETHERNET, connection.getConnectType());
        connection.sendData("abc".getBytes(StandardCharsets.US_ASCII));
        connection.setTransaction(true);
        connection.sendData("def".getBytes(StandardCharsets.US_ASCII));
        until(() -> printer.received().length == 3);
        assertEquals("abc", new String(printer.received(), StandardCharsets.US_ASCII));
        connection.setTransaction(false);
        List<byte[]> replies = new ArrayList<>();
        connection.sendData("?".getBytes(StandardCharsets.US_ASCII));
        connection.readData(2000, replies::add);
        until(() -> !replies.isEmpty());
        assertEquals("abcdef?", new String(printer.received(), StandardCharsets.US_ASCII));
        assertArrayEquals("!".getBytes(StandardCharsets.US_ASCII), replies.get(0));
        List<byte[]> looped = Collections.synchronizedList(new ArrayList<>());
        connection.startReadLoop(looped::add);
        connection.sendData("?".getBytes(StandardCharsets.US_ASCII));
        until(() -> !looped.isEmpty());
        assertArrayEquals("!".getBytes(StandardCharsets.US_ASCII), looped.get(0));
        connection.stopReadLoop();
        connection.close();
        until(() -> !connection.isConnect());

        IDeviceConnection sync = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        assertTrue(sync.connectSync(printer.address(), listener()));
        assertEquals(1, sync.sendSync("?".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals("!".getBytes(StandardCharsets.US_ASCII), sync.readSync(2000));
        assertArrayEquals(new byte[0], sync.readSync(300));
        sync.closeSync();
        assertEquals(-1, sync.sendSync(new byte[1]));
        assertEquals(null, sync.readSync(300));
        assertFalse(POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET).connectSync("127.0.0.1,1", listener()));
        assertEquals("-1 127.0.0.1,1", statuses.get(statuses.size() - 1));

        // A printer switched off closes the link: the next read sees it.
        IDeviceConnection dropped = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        assertTrue(dropped.connectSync(printer.address(), listener()));
        int before = printer.received().length;
        dropped.sendSync(new byte[]{10});
        until(() -> printer.received().length > before);
        printer.close();
        assertNull(dropped.readSync(2000));
        assertFalse(dropped.isConnect());
    }

    @Test
    public void serialPortsAreListedAndOpenedRaw() throws Exception {
        File dev = folder.newFolder("dev");
        for (String name : new String[]{"ttyS0", "ttyUSB1", "tty", "null"}) new File(dev, name).createNewFile();
        SerialPortLister.root = dev;
        try {
            assertEquals(Arrays.asList(new File(dev, "ttyS0").getPath(), new File(dev, "ttyUSB1").getPath()), POSConnect.getSerialPort());
        } finally {
            SerialPortLister.root = new File("/dev");
        }
        // A pseudo-terminal plays the serial printer: it answers every byte it reads with "OK".
        Process pty = new ProcessBuilder("python3", "-c", "import os,pty,tty,sys\n"
                + "m,s=pty.openpty(); tty.setraw(m); print(os.ttyname(s), flush=True)\n"
                + "while True:\n  d=os.read(m,64)\n  os.write(m,b'OK')").start();
        try {
            String path = new BufferedReader(new InputStreamReader(pty.getInputStream())).readLine();
            IDeviceConnection serial = POSConnect.createDevice(POSConnect.DEVICE_TYPE_SERIAL);
            assertTrue(serial.connectSync(path + ",9600", listener()));
            assertEquals(3, serial.sendSync(new byte[]{16, 4, 1}));
            byte[] reply = serial.readSync(3000);
            assertEquals("OK", new String(reply, StandardCharsets.US_ASCII).substring(0, 2));
            serial.closeSync();
            assertFalse(POSConnect.createDevice(POSConnect.DEVICE_TYPE_SERIAL).connectSync(path, listener()));
        } finally {
            pty.destroy();
        }
    }

    @Test
    public void tsplLabelsReachThePrinterAsTsplText() throws Exception {
        printer.respond(new byte[]{27, 33, 63}, new byte[]{4});
        IDeviceConnection connection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        assertTrue(connection.connectSync(printer.address(), listener()));
        TSPLPrinter label = new TSPLPrinter(connection);
        label.sizeMm(60, 40).cls().text(10, 10, "TSS24.BF2", "Caf\u00e9").qrcode(10, 100, 4, 0, "A1").cut().limitFeedInch(0.5);
        Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        label.bitmap(0, 0, 0, 16, image);
        label.print(1);
        until(() -> new String(printer.received(), StandardCharsets.ISO_8859_1).contains("PRINT 1"));
        String text = new String(printer.received(), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("SIZE 60.0 mm,40.0 mm\r\nCLS\r\nTEXT 10,10,\"TSS24.BF2\""));
        assertTrue(text.contains("QRCODE 10,100,L,4,A,0,\"A1\"\r\n"));
        assertTrue(text.contains("CUT\r\nLIMITFEED 0.5\r\n"));
        assertTrue(text.contains("BITMAP 0,0,2,2,0,\u007f\u00ff\u00ff\u00ff\r\n"));
        List<Integer> status = new ArrayList<>();
        label.printerStatus(2000, status::add);
        until(() -> !status.isEmpty());
        assertEquals(Integer.valueOf(4), status.get(0));
    }

    @Test
    public void networkSearchFindsPrintersOnceEach() throws Exception {
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PosUdpNet.broadcastHost = "127.0.0.1";
            PosUdpNet.multicastHost = "127.0.0.1";
            PosUdpNet.port = device.getLocalPort();
            List<String> found = Collections.synchronizedList(new ArrayList<>());
            POSConnect.findPrinters("NET,", found::add);
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            device.setSoTimeout(5000);
            device.receive(request);
            assertEquals(PosUdpNet.SEARCH, new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII));
            byte[] reply = {'F', 'O', 'U', 'N', 'D', 0, 17, 34, 51, 68, 85, 127, 0, 0, 1};
            for (int i = 0; i < 2; i++) device.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            until(() -> !found.isEmpty());
            // The second answer from the same MAC is handled too, and reports nothing new.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("127.0.0.1"), found);
            new PosUdpNet().udpNetConfig(new byte[]{0, 17, 34, 51, 68, 85}, new byte[]{127, 0, 0, 2}, new byte[]{(byte) 255, 0, 0, 0},
                    new byte[]{127, 0, 0, 1}, false);
            DatagramPacket config = new DatagramPacket(new byte[64], 64);
            device.receive(config);
            assertEquals("SETIP", new String(config.getData(), 0, 5, StandardCharsets.US_ASCII));
            assertEquals(5 + 6 + 12 + 3, config.getLength());
        } finally {
            PosUdpNet.broadcastHost = "255.255.255.255";
            PosUdpNet.multicastHost = "ff02::1";
            PosUdpNet.port = 9000;
        }
    }

    @Test
    public void waitingForThePrinterThenDisconnecting() throws Exception {
        IDeviceConnection connection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        assertTrue(connection.connectSync(printer.address(), listener()));
        printer.respond("END".getBytes(StandardCharsets.US_ASCII), "done".getBytes(StandardCharsets.US_ASCII));
        TSPLPrinter label = new TSPLPrinter(connection);
        label.awaitSendCompletionAndDisconnect();
        Thread.sleep(200);
        connection.sendSync("END".getBytes(StandardCharsets.US_ASCII));
        until(() -> !connection.isConnect());
        assertFalse(connection.isConnect());

        // A reply to the first of three reads ends the wait at once.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IDeviceConnection answering = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
            assertTrue(answering.connectSync("127.0.0.1," + server.getLocalPort(), listener()));
            try (Socket link = server.accept()) {
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                        link.getOutputStream().write(4);
                    } catch (Exception ignored) {
                    }
                }).start();
                long start = System.currentTimeMillis();
                new TSPLPrinter(answering).waitSendResultSync(3000);
                assertTrue(System.currentTimeMillis() - start < 1500);
            }
        }
    }

    @Test
    public void usbPrintersAreListedOpenedAndWatched() throws Exception {
        android.hardware.usb.UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(android.hardware.usb.UsbManager.class);
        android.hardware.usb.UsbDevice device = UsbPrinter.device("/dev/bus/usb/001/002");
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        UsbPrinter.reset();
        UsbPrinter.respond(new byte[]{16, 4, 1}, new byte[]{0x12});
        assertEquals(Collections.singletonList("/dev/bus/usb/001/002"), POSConnect.getUsbDevices(RuntimeEnvironment.getApplication()));
        List<String> serial = new ArrayList<>();
        POSConnect.getUsbSerialNumber(device, serial::add);
        assertEquals(Collections.singletonList("SN-0001"), serial);

        IDeviceConnection connection = POSConnect.connect("USB,1155,22304", listener());
        until(() -> !statuses.isEmpty());
        assertEquals("0 1155,22304", statuses.get(0));
        assertTrue(connection.isConnect());
        List<byte[]> replies = new ArrayList<>();
        connection.sendData(new byte[]{16, 4, 1});
        until(() -> UsbPrinter.received().length == 3);
        connection.readData(2000, replies::add);
        until(() -> !replies.isEmpty());
        assertArrayEquals(new byte[]{0x12}, replies.get(0));
        // Reopening asks for a printer that is not attached: it fails rather than taking the last one.
        assertFalse(connection.connectSync("1155,1", listener()));

        List<String> events = new ArrayList<>();
        POSConnect.registerUsbReceiver((event, attached) -> events.add(event + " " + attached.getDeviceName()));
        android.content.Intent detached = new android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        until(() -> !events.isEmpty());
        assertEquals("6 /dev/bus/usb/001/002", events.get(0));
        // exit ends the watch too, and a later unregister finds nothing left to do.
        POSConnect.exit();
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        POSConnect.unregisterUsbReceiver();
    }

    @Test
    public void bleSearchReportsEachPrinterOnceUntilItEnds() throws Exception {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("XP-P323B");
        List<String> found = new ArrayList<>();
        POSConnect.findPrinters("BLE,", found::add);
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(device, null, -50, 0L);
        for (android.bluetooth.le.ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(1, result);
            callback.onScanResult(1, result);
        }
        assertEquals(Collections.singletonList("00:11:22:33:44:55,XP-P323B"), found);
        POSConnect.endFindBle();
        assertEquals(0, scanner.getScanCallbacks().size());
    }

    @Test
    public void labelPrinterQueriesAnswerThroughTheirCallbacks() throws Exception {
        printer.respond("\"MILAGE\")\r\n".getBytes(StandardCharsets.US_ASCII), "MILAGE = 1234\r\n".getBytes(StandardCharsets.US_ASCII));
        printer.respond(new byte[]{126, 33, 84}, "TE200\r\n".getBytes(StandardCharsets.US_ASCII));
        printer.respond(CPCLPrinter.STATUS_QUERY, new byte[]{2});
        printer.respond(ZPLPrinter.STATUS_QUERY, "\u0002030,1,0,0812,000,0,0,0,000,0,0,0\u0003".getBytes(StandardCharsets.US_ASCII));
        IDeviceConnection connection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        assertTrue(connection.connectSync(printer.address(), listener()));
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        TSPLPrinter label = new TSPLPrinter(connection);
        label.getMileage(answers::add);
        until(() -> answers.size() == 1);
        label.getPrinterModel(answers::add);
        until(() -> answers.size() == 2);
        CPCLPrinter.queryStatus(new CPCLPrinter(connection), 2000, answers::add);
        until(() -> answers.size() == 3);
        ZPLPrinter.queryStatus(new ZPLPrinter(connection), 2000, answers::add);
        until(() -> answers.size() == 4);
        assertEquals(Arrays.asList(1234, "TE200\r\n", 2, 1), answers);

        // The firmware version comes between two echoes of the query's flag, here in two pieces.
        try (ServerSocket tspl = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IDeviceConnection versioned = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
            assertTrue(versioned.connectSync("127.0.0.1," + tspl.getLocalPort(), listener()));
            new TSPLPrinter(versioned).getFirmwareVersion(answers::add);
            try (Socket link = tspl.accept()) {
                BufferedReader query = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII));
                String flag = query.readLine().replaceAll("\\D", "");
                link.getOutputStream().write(("XP" + flag).getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(500);
                link.getOutputStream().write(("V1.2" + flag).getBytes(StandardCharsets.US_ASCII));
                until(() -> answers.size() == 5);
            }
        }
        assertEquals("V1.2", answers.get(4));
    }
}
