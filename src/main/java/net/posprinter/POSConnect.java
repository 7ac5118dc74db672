/*
 * Discovers and opens printer connections over USB, Bluetooth, Ethernet, serial and NFC through
 * static methods. init must run first: it stores the application context that createDevice checks
 * and that the receivers register against, and it creates the shared background pool. connect
 * reads a "TYPE,address" string, builds a port through createDevice and hands the address to that
 * port. USB support relies on two broadcast receivers kept in static fields. One reports attach
 * and detach of printer-class devices, and the other answers a permission request with the serial
 * number of the device stored by getUsbSerialNumber; unregisterUsbReceiver removes both.
 */
package net.posprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solnedor.erp.local.CompatUtils;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.port.EthernetConnection;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.IStrCallback;
import net.posprinter.posprinterface.IUsbEventCallback;
import net.posprinter.serial.SerialPortLister;
import net.posprinter.util.BleScanner;
import net.posprinter.util.PosLog;

public class POSConnect {

    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAIL = -1;
    public static final int SEND_FAIL = 3;
    public static final int CONNECT_INTERRUPT = 4;
    public static final int USB_ATTACHED = 5;
    public static final int USB_DETACHED = 6;
    public static final int BLUETOOTH_INTERRUPT = 7;
    /**
     * The NFC progress codes reuse the values 0 to 2, so NFC_START_SEND equals CONNECT_SUCCESS,
     * and a caller must know which source an event came from before reading its code.
     */
    public static final int NFC_START_SEND = 0;
    public static final int NFC_SEND_FINISHED = 1;
    public static final int NFC_SEND_INTERRUPT = 2;
    /**
     * createDevice switches on these type codes, and connect passes the matching literals 1, 3 and
     * 2.
     */
    public static final int DEVICE_TYPE_USB = 1;
    public static final int DEVICE_TYPE_BLUETOOTH = 2;
    public static final int DEVICE_TYPE_ETHERNET = 3;
    public static final int DEVICE_TYPE_SERIAL = 4;
    public static final int DEVICE_TYPE_NFC = 5;
    /**
     * Created lazily by init and set back to null by exit, so it is null before init and after
     * exit.
     */
    public static ExecutorService backgroundThreadExecutor;
    /**
     * Runs each task on the main looper through MainThreadExecutor; it is usable even before init.
     */
    public static Executor mainThreadExecutor = new POSConnect.MainThreadExecutor();





    /**
     * Holds the application context rather than the caller's context, and createDevice refuses to
     * build ports while it is null.
     */
    public static Context appCtx;

    private static BroadcastReceiver usbEventReceiver = null;
    private static BroadcastReceiver usbPermissionReceiver = null;

    /**
     * Set only when a permission request is sent and never cleared, so any later permission
     * broadcast still reaches the last stored callback.
     */
    private static IStrCallback pendingCallback;

    /**
     * Overwritten on every getUsbSerialNumber call, so if two requests overlap, the receiver
     * reports only on the latest device.
     */
    private static UsbDevice pendingUsbDevice;





    public static String GetCopyRight() {
        return "MFT:28 43 29 32 30 32 32 20 43 6F 70 79 72 69 67 68 74 2C 20 58 70 72 69 6E 74 65 72 20 54 65 63 68 2E 2C 4C 74 64 2E 0D 0A 58 70 72 69 6E 74 65 72 28 52 29 D0 BE EC C7";
    }


    /**
     * A second call replaces the context but keeps the existing pool.
     */
    public static void init(Context appCtx) {

        POSConnect.appCtx = appCtx.getApplicationContext();

        if (backgroundThreadExecutor == null) {
            backgroundThreadExecutor = Executors.newCachedThreadPool();

        }


    }

    /**
     * shutdown lets queued tasks finish but accepts no new ones; createDevice then throws until
     * init is called again. The USB receivers are unregistered while the context is still held.
     */
    public static void exit() {
        unregisterUsbReceiver();
        if (backgroundThreadExecutor != null) {
            backgroundThreadExecutor.shutdown();
        }
        backgroundThreadExecutor = null;
        appCtx = null;
    }

    public static Context getAppCtx() {
        return appCtx;
    }



    /**
     * Only the "NET," and "BLE," prefixes are accepted, and any other prefix, "USB," included,
     * throws. The network search reports through a StrCallbackAdapter that wraps the callback.
     */
    public static void findPrinters(String deviceInfo,  IStrCallback callback) throws SocketException {
        if (deviceInfo.startsWith("NET,")) {
            new PosUdpNet().searchNetDevice(new StrCallbackAdapter(1, callback));


        } else if (deviceInfo.startsWith("BLE,")) {
            BleScanner.startScan(callback);
        } else {

            throw new RuntimeException("deviceType err!!");
        }


    }

    public static void forwardIpAddress(IStrCallback callback, UdpDevice device) {
                notifyIpAddress(callback, device);


    }

    /**
     * The callback gets the IP string on the calling thread, and a failed host lookup is rethrown
     * unchecked.
     */
    private static void notifyIpAddress(IStrCallback callback, UdpDevice device) {

        try {
            String ip = device.getIpStr();
            callback.receive(ip);

        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    public static IDeviceConnection connect(String deviceInfo, IConnectListener listener) {


        IDeviceConnection printerPort;
        if (deviceInfo.startsWith("USB,")) {
            printerPort = createDevice(1);

        } else if (deviceInfo.startsWith("NET,")) {
            printerPort = createDevice(3);

        } else if (deviceInfo.startsWith("BLE,")) {
            printerPort = createDevice(2);

        } else {

            throw new RuntimeException("deviceInfo err!!");
        }
        // The address keeps at most the first two fields after the prefix: "NET,a,b,c" gives "a,b"
        // and drops "c". A bare "USB," splits to a single element, so infos[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] infos = deviceInfo.split(",");
        String address = infos[1];

        if(infos.length>2){
            address = address+","+infos[2];

        }

        printerPort.connect(address, listener);
        return printerPort;

    }

    public static IDeviceConnection createDevice(int type) {

        if (appCtx == null) {
            throw new NullPointerException("Please call init method first" + POSConnect.GetCopyRight().length());

        }

        if (type == DEVICE_TYPE_BLUETOOTH) {
            return new net.posprinter.port.BluetoothPort();

        } else if (type == DEVICE_TYPE_ETHERNET) {
            return new EthernetConnection();

        } else if (type == DEVICE_TYPE_USB) {

            return new net.posprinter.port.UsbPort();

        } else if (type == DEVICE_TYPE_SERIAL) {
            return new net.posprinter.port.SerialPort();

        } else if (type == DEVICE_TYPE_NFC) {
            return new net.posprinter.port.NfcConnection();



        } else {

            throw new RuntimeException("deviceType err!!");
        }


    }




    /**
     * The array is copied into an ArrayList, so the caller gets a list it can resize.
     */
    public static List<String> getSerialPort() {
        SerialPortLister serialPortLister = new SerialPortLister();
        String[] port = serialPortLister.listPorts();
        return new ArrayList<>(Arrays.asList(port));
    }

    /**
     * Sets a global flag in PosLog that applies to every connection.
     */
    public static void openLog(boolean enable) {
        PosLog.debugEnabled = enable;

    }

    public static void endFindBle() {

        net.posprinter.util.BleScanner.stopScan();
    }

    public static void registerUsbReceiver(final IUsbEventCallback callback) {


        // The receiver is registered only once, so a later call with a different callback is
        // ignored and the first callback keeps getting events until unregisterUsbReceiver runs.
        if (usbEventReceiver == null) {
            usbEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {


                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    String action = intent.getAction();
                    if (device != null && action != null) {


                        // No break follows a match, so a device with several matching interfaces
                        // fires the callback once per matching interface.
                        for (int i = 0; i < device.getInterfaceCount(); i++) {
                            UsbInterface iface = device.getInterface(i);
                            // printer class (7/1) or CDC communication class (2/2)
                            if ((iface.getInterfaceClass() == 7 && iface.getInterfaceSubclass() == 1) || (iface.getInterfaceClass() == 2 && iface.getInterfaceSubclass() == 2)) {


                                switch (action) {
                                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                                        callback.receive(USB_ATTACHED, device);
                                        break;

                                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                                        callback.receive(USB_DETACHED, device);
                                        break;
                                }


                            }

                        }

                    }


                }
            };

            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // From API 33 on, registration goes through CompatUtils.registerReceiverCompat;
            // earlier versions use the plain registerReceiver.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                CompatUtils.registerReceiverCompat(appCtx,usbEventReceiver,filter);

            }else {
                appCtx.registerReceiver(usbEventReceiver, filter);


            }

        }
    }

    public static class MainThreadExecutor implements Executor {

        final Handler handler;

        public MainThreadExecutor() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(Runnable r) {
            // post only queues the task, so execute returns before the task runs on the main
            // thread.
            this.handler.post(r);
        }
    }

    /**
     * Each receiver is null-checked, so calling this twice does nothing the second time. Resetting
     * the fields lets the register methods create fresh receivers later.
     */
    public static void unregisterUsbReceiver() {
        if (usbEventReceiver != null) {

            appCtx.unregisterReceiver(usbEventReceiver);
            usbEventReceiver = null;

        }

        if (usbPermissionReceiver != null) {

            appCtx.unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;


        }
    }


    /**
     * Returns every attached device with at least one printer or CDC interface. The inner break
     * adds a device only once even if several interfaces match, and the list is empty when nothing
     * matches.
     */
    public static List<UsbDevice> getUsbDevice(Context context) {
        List<UsbDevice> deviceLs = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();


        for (UsbDevice device : usbDevices) {

            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if ((iface.getInterfaceClass() == 7 && iface.getInterfaceSubclass() == 1) || (iface.getInterfaceClass() == 2 && iface.getInterfaceSubclass() == 2)) {


                    deviceLs.add(device);
                    break;

                }

            }


        }
        return deviceLs;
    }


    /**
     * Uses the same filter as getUsbDevice but returns device names, in the order of the manager's
     * device map values.
     */
    public static List<String> getUsbDevices(Context context) {

        List<String> deviceLs = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();


        for (UsbDevice device : usbDevices) {

            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if ((iface.getInterfaceClass() == 7 && iface.getInterfaceSubclass() == 1) || (iface.getInterfaceClass() == 2 && iface.getInterfaceSubclass() == 2)) {


                    deviceLs.add(device.getDeviceName());
                    break;

                }

            }


        }
        return deviceLs;


    }


    /**
     * If permission is already held, the callback gets the serial number at once and
     * pendingCallback is left unchanged. Otherwise the callback is stored, and the system's reply
     * arrives as a broadcast that the receiver answers.
     */
    public static void getUsbSerialNumber(final UsbDevice usbDevice, final IStrCallback callback) {

        pendingUsbDevice = usbDevice;


        if (usbPermissionReceiver == null) {

            usbPermissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (Objects.equals(intent.getAction(), "net.printer.printersdk.USB_PERMISSION")) {
                        if (getPendingCallback() != null) {
                            UsbManager usbManager = (UsbManager) POSConnect.appCtx.getSystemService(Context.USB_SERVICE);
                            // Permission is checked again through UsbManager instead of being read
                            // from the broadcast, and a null answer covers both a denied grant and
                            // a missing device.
                            if (getPendingUsbDevice() == null || !usbManager.hasPermission(getPendingUsbDevice())) {
                                getPendingCallback().receive(null);


                            } else {

                                getPendingCallback().receive(getPendingUsbDevice().getSerialNumber());
                            }

                        }
                    }
                }
            };

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                CompatUtils.registerReceiverCompat(appCtx,usbPermissionReceiver,new IntentFilter("net.printer.printersdk.USB_PERMISSION"));

            }else {
                appCtx.registerReceiver(usbPermissionReceiver, new IntentFilter("net.printer.printersdk.USB_PERMISSION"));


            }


        }

        PendingIntent requestPermissionIntent;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU){
            requestPermissionIntent = PendingIntent.getBroadcast(appCtx, 0, new Intent("net.printer.printersdk.USB_PERMISSION"),  67108864);

        }else {
            requestPermissionIntent = PendingIntent.getBroadcast(appCtx, 0, new Intent("net.printer.printersdk.USB_PERMISSION"), 1 << 25);


        }
        // Runs after the receiver is registered, so a permission reply cannot arrive before
        // anything is listening.
        UsbManager usbManager = (UsbManager) appCtx.getSystemService(Context.USB_SERVICE);


        if (usbManager.hasPermission(usbDevice)) {

            callback.receive(usbDevice.getSerialNumber());
        } else {

            pendingCallback = callback;
            usbManager.requestPermission(usbDevice, requestPermissionIntent);
        }


    }


    /**
     * The anonymous receiver reads the pending callback and device through these accessors when a
     * permission broadcast arrives.
     */
    public static IStrCallback getPendingCallback() {
        return pendingCallback;
    }

    public static UsbDevice getPendingUsbDevice() {
        return pendingUsbDevice;
    }

}
