/*
 * Opens a USB printer through Android's UsbManager and exposes it as a printer port for writes,
 * reads and connection checks. openPort lists devices with a printer-like interface and picks one
 * by device name, by "vendorId,productId" or, by default, the first found. If permission is
 * missing it asks for it and blocks, polling permissionState until permissionReceiver sets it. It
 * then picks endpoints, opens the connection, claims and configures any class 2/2 interface,
 * claims the endpoint interface and registers attachReceiver. The read and write methods share
 * that connection and those endpoints and check open first; closePort releases them.
 */
package net.posprinter.port;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import com.solnedor.erp.local.CompatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.PosLog;

public class UsbPort extends AbstractPrinterPort {
    /**
     * Set only by findPrinterDevices, so openPort must call that before using it;
     * permissionReceiver also reads it.
     */
    private UsbManager usbManager = null;
    private UsbDevice connectedDevice = null;
    /**
     * Interface of class 2, subclass 2 seen during openPort's scan; when non-null,
     * claimPrinterInterface claims it and sends it a control transfer, and closePort releases it.
     */
    private UsbInterface printerInterface;
    /**
     * First interface of class 7 or 10; its endpoints are the ones used, and openPort claims it
     * last.
     */
    private UsbInterface claimedInterface = null;
    private UsbDeviceConnection connection = null;
    /**
     * Endpoint with direction 128; readResult, readAvailable and clearInput read from it.
     */
    private UsbEndpoint readEndpoint = null;
    /**
     * Endpoint of the same interface in the other direction; writeRange sends on it.
     */
    private UsbEndpoint writeEndpoint = null;
    /**
     * Id of printerInterface, passed as the index argument of the control transfer.
     */
    private int interfaceId;
    /**
     * Name of the opened device; attachReceiver compares detach events against it so that only
     * this printer's removal fails the port.
     */
    private String deviceName = "";
    /**
     * Keeps attachReceiver from being registered twice across repeated openPort calls; closePort
     * clears it.
     */
    private boolean receiverRegistered = false;
    // 1 = waiting for the user, 2 = granted, 3 = denied
    private byte permissionState = 1;

    /**
     * Blocks the calling thread while the permission dialog is open, so it must run off the main
     * thread, which would otherwise also be the thread needed to deliver permissionReceiver's
     * broadcast.
     */
    @Override
    public PortResult openPort(String port) {
        PosLog.logInfoPair("UsbPort", "OpenPort" + port);
        
        // Null when no device has a printer-like interface, which leads to the final "Not find"
        // failure.
        List devices = findPrinterDevices();
        if (devices != null && !devices.isEmpty()) {
            connectedDevice = null;
            selectedDevice = null;
            printerInterface = null;
            
            // Example: for a device with vendor 1155 and product 22304, port "1155,22304"
            // matches, as does the exact device name; an empty or null port takes the first
            // device found.
            if (!TextUtils.isEmpty(port)) {
                // Match either the device name or "vendorId,productId"
                for (Object deviceObj : devices) {
                    UsbDevice device = (UsbDevice) deviceObj;
                    if (device.getDeviceName().equals(port) || 
                        port.equals(device.getVendorId() + "," + device.getProductId())) {
                        // The break keeps the first device that matches.
                        selectedDevice = device;
                        break;
                    }
                }
            } else {
                selectedDevice = (UsbDevice) devices.get(0);
            }
            
            if (selectedDevice == null) {
                return new PortResult(ResultCode.OpenPortFailed, "Not find " + connectInfo + " !\n");
            }

            deviceName = selectedDevice.getDeviceName();
            connectedDevice = selectedDevice;
            
            // Permission is requested only when not already held; otherwise the whole wait below
            // is skipped.
            if (!usbManager.hasPermission(connectedDevice)) {
                // On API 33 and up the registration goes through CompatUtils; older versions
                // register directly on the app context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    CompatUtils.registerReceiverCompat(POSConnect.getAppCtx(), permissionReceiver, new IntentFilter("net.printer.printersdk.USB_PERMISSION"));
                } else {
                    POSConnect.appCtx.registerReceiver(permissionReceiver, new IntentFilter("net.printer.printersdk.USB_PERMISSION"));
                }
                
                PendingIntent pendingIntent;
                // Above API 33 the intent is created with FLAG_IMMUTABLE; otherwise the numeric
                // flag is passed.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    pendingIntent = PendingIntent.getBroadcast(POSConnect.appCtx, 0, new Intent("net.printer.printersdk.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(POSConnect.appCtx, 0, new Intent("net.printer.printersdk.USB_PERMISSION"), 33554432);
                }
                
                // The answer arrives as a broadcast of the same action, handled by
                // permissionReceiver, which sets permissionState and unregisters itself.
                usbManager.requestPermission(selectedDevice, pendingIntent);
                // Set to the waiting value so that a 2 or 3 left from an earlier request does not
                // end the wait below at once.
                permissionState = 1;
                
                // Wait until permissionReceiver reports the user's answer
                while (true) {
                    if (permissionState == 1) {
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    
                    // 3 means denied and fails the open; 2 falls through to the break and opening
                    // continues.
                    if (permissionState == 3) {
                        return new PortResult(ResultCode.OpenPortFailed, "Request permission denied" + connectInfo);
                    }
                    break;
                }
            }

            // A class 2/2 interface is recorded only if it comes before the first class 7 or 10
            // interface, because that interface supplies the endpoints and its break ends the
            // scan.
            for (int i = 0; i < connectedDevice.getInterfaceCount(); ++i) {
                UsbInterface iface = connectedDevice.getInterface(i);
                if (iface.getInterfaceClass() == 2 && iface.getInterfaceSubclass() == 2) {
                    interfaceId = iface.getId();
                    printerInterface = iface;
                }

                if (iface.getInterfaceClass() != 7 && iface.getInterfaceClass() != 10) {
                    continue;
                }

                // Type 2 endpoints are sorted by direction, and the loop stops once both a read
                // and a write endpoint are set.
                for (int j = 0; j < connectedDevice.getInterface(i).getEndpointCount(); ++j) {
                    if (connectedDevice.getInterface(i).getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (connectedDevice.getInterface(i).getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                            readEndpoint = connectedDevice.getInterface(i).getEndpoint(j);
                        } else {
                            writeEndpoint = connectedDevice.getInterface(i).getEndpoint(j);
                        }
                    }

                    if (readEndpoint != null && writeEndpoint != null) {
                        break;
                    }
                }

                // Chosen even if it lacks a read or write endpoint; isConnect then reports false
                // because one is null.
                claimedInterface = connectedDevice.getInterface(i);
                break;
            }

            // Opens the connection that claimPrinterInterface and the claim below both use.
            connection = usbManager.openDevice(connectedDevice);
            if (connection == null) {
                return new PortResult(ResultCode.OpenPortFailed, "Can't open " + deviceName + " !\n");
            }
            // Does work only when a class 2/2 interface was found; otherwise it succeeds at once.
            PortResult result = claimPrinterInterface();
            
            if (result.getCode() != ResultCode.OpenPortSuccess) {
                return result;
            } else {
                // Forced exclusive claim of the endpoint interface; open becomes true only
                // after it succeeds.
                if (connection.claimInterface(claimedInterface, true)) {
                    open = true;
                    // Attach and detach broadcasts let attachReceiver report status and fail the
                    // port when this device is removed.
                    IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    
                    if (!receiverRegistered) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            CompatUtils.registerReceiverCompat(POSConnect.getAppCtx(), attachReceiver, filter);
                        } else {
                            POSConnect.appCtx.registerReceiver(attachReceiver, filter);
                        }
                        receiverRegistered = true;
                    }
                    
                    return new PortResult(ResultCode.OpenPortSuccess, "Open USB port success !\n");
                } else {
                    return new PortResult(ResultCode.OpenPortFailed, "Can't Claims exclusive access to UsbInterface");
                }
            }
        } else {
            return new PortResult(ResultCode.OpenPortFailed, "Not find PosPrinter's USB printer !\n");
        }
    }

    /**
     * Nulling the endpoints makes readAvailable return null and stops clearInput's loop. Any
     * exception, such as unregistering a receiver that was never registered, is only logged, so
     * this never throws.
     */
    @Override
    public void closePort() {
        try {
            open = false;
            if (connection != null) {
                readEndpoint = null;
                writeEndpoint = null;
                if (printerInterface != null) {
                    connection.releaseInterface(printerInterface);
                }

                connection.releaseInterface(claimedInterface);
                connection.close();
                connection = null;
            }

            POSConnect.appCtx.unregisterReceiver(attachReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
            PosLog.logInfoPair("UsbPort", "ClosePort" + e.getMessage());
        }
    }

    /**
     * Copies length bytes from offset into a new buffer and sends them in one bulk transfer with a
     * timeout of 0. Example: offset 4 and length 10 send bytes 4 to 13. A negative count fails;
     * otherwise the sent count is returned in the result.
     */
    @Override
    public PortResult writeRange(byte[] data, int offset, int length) {
        if (!open) {
            return new PortResult(ResultCode.WriteDataFailed, "USB port was closed !\n");
        } else {
            byte[] buffer = new byte[length];
            System.arraycopy(data, offset, buffer, 0, length);
            int result = connection.bulkTransfer(writeEndpoint, buffer, length, 0);
            if (result < 0) {
                return new PortResult(ResultCode.WriteDataFailed, "usb port write bulkTransfer failed !\n");
            } else {
                return new PortResult(ResultCode.WriteDataSuccess, "send " + result + " bytes.\n", result);
            }
        }
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_USB;
    }

        // Shared read buffer; readResult() returns a trimmed copy of it.
        private final byte[] readBuffer = new byte[512];

    /**
     * A read of zero bytes within the 100 ms timeout still counts as success and carries an empty
     * array; only a negative count fails. readBuffer is also overwritten by clearInput.
     */
    @Override
    public PortResult readResult() {
        if (!open) {
            return new PortResult(ResultCode.ReadDataFailed, "USB port was closed !\n");
        } else {
            int result = connection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 100);
            if (result < 0) {
                return new PortResult(ResultCode.ReadDataFailed, "usb port read bulkTransfer failed !\n");
            } else {
                byte[] copy = new byte[result];
                System.arraycopy(readBuffer, 0, copy, 0, result);
                PortResult portResult = new PortResult(ResultCode.ReadDataSuccess, "Read " + result + " bytes.\n", result);
                portResult.setData(copy);
                return portResult;
            }
        }
    }

    /**
     * Returns null when the port is closed or has no read endpoint, an empty array when the 300 ms
     * read gets nothing or fails, and otherwise up to 128 bytes read.
     */
    @Override
    public byte[] readAvailable() {
        if (!open || readEndpoint == null) {
            return null;
        }
        byte[] buffer = new byte[128];
        int result = connection.bulkTransfer(readEndpoint, buffer, buffer.length, 300);
        return result > 0 ? Arrays.copyOf(buffer, result) : new byte[0];
    }

    /**
     * Clears open when the device or either endpoint is missing, then keeps it only while
     * POSConnect.getUsbDevices returns a non-empty list; a false result also makes later writes
     * and reads fail.
     */
    @Override
    public boolean isConnect() {
        if (open && (connectedDevice == null || readEndpoint == null || writeEndpoint == null)) {
            open = false;
        }
        if (open) {
            open = !POSConnect.getUsbDevices(POSConnect.appCtx).isEmpty();
        }
        return open;
    }

    /**
     * After the base class clears its input, reads with a 100 ms timeout and discards the data
     * until a read returns zero bytes or fails.
     */
    @Override
    public void clearInput() {
        super.clearInput();

        // Drain pending input until a read returns nothing
        while (open && readEndpoint != null) {
            int result = connection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 100);
            if (result <= 0) {
                break;
            }
        }
    }

    /**
     * Also initializes usbManager. Each device is added once, at its first printer-like interface,
     * and an empty result becomes null.
     */
    private List findPrinterDevices() {
        usbManager = (UsbManager) POSConnect.appCtx.getSystemService("usb");
        HashMap deviceList = usbManager.getDeviceList();
        ArrayList printerDevices = new ArrayList();
        
        for (Object entry : deviceList.values()) {
            UsbDevice device = (UsbDevice) entry;
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                if (isPrinterInterface(device.getInterface(i))) {
                    printerDevices.add(device);
                    break;
                }
            }
        }
        
        return printerDevices.isEmpty() ? null : printerDevices;
    }

    // Printer class (7/1) or CDC control (2/2)
    private boolean isPrinterInterface(UsbInterface iface) {
        return iface.getInterfaceClass() == 7 && iface.getInterfaceSubclass() == 1 || 
               iface.getInterfaceClass() == 2 && iface.getInterfaceSubclass() == 2;
    }

    /**
     * Claims printerInterface and sends it a fixed 7-byte class request indexed by interfaceId,
     * with a 5-second timeout; a transfer count of zero or less fails the open.
     */
    private PortResult claimPrinterInterface() {
        if (printerInterface != null) {
            if (!connection.claimInterface(printerInterface, true)) {
                return new PortResult(ResultCode.OpenPortFailed, "Can't Claims exclusive access to UsbInterface");
            }

            byte[] data = new byte[]{0, (byte) 194, 0, 0, 0, 0, 8};
            int result = connection.controlTransfer(33, 32, 0, interfaceId, data, 7, 5000);
            if (result <= 0) {
                return new PortResult(ResultCode.OpenPortFailed, "controlTransfer failed");
            }
        }

        return new PortResult(ResultCode.OpenPortSuccess, "Open USB port success !\n");
    }


       /**
        * Device picked by openPort; permissionReceiver checks permission against it, so it is set
        * before the request is made.
        */
       private UsbDevice selectedDevice = null;

        /**
         * For a device with a printer-like interface, the switch runs once per matching interface,
         * so a device with two such interfaces notifies twice. An attach only reports status 5; a
         * detach reports status 6 and fails the port only when the name equals deviceName.
         */
        private final BroadcastReceiver attachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                if (device != null) {
                    if (intent.getAction() != null) {
                        int i = 0;
                        for (; i < device.getInterfaceCount(); ++i) {
                            if (UsbPort.this.isPrinterInterface(device.getInterface(i))) {
                                String action = intent.getAction();
                                switch (action) {
                                    case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                                        notifyStatus(5, "USB ATTACHED");
                                        break;
                                    case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                                        if (device.getDeviceName().equals(deviceName)) {
                                            notifyStatus(6, "USB DETACHED");
                                            fail("USB DETACHED");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    }
                }
            }
        };
    /**
     * Sets permissionState to 2 or 3 by asking usbManager about selectedDevice instead of reading
     * the intent's extras, then unregisters itself and ignores any error from doing so.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "net.printer.printersdk.USB_PERMISSION")) {
                if (selectedDevice != null && usbManager.hasPermission(selectedDevice)) {
                    UsbPort.this.permissionState = 2;
                } else {
                    PosLog.logInfoPair("UsbPort", "OpenPort permissionReceiver fail");
                    UsbPort.this.permissionState = 3;
                }

                try {
                    POSConnect.appCtx.unregisterReceiver(UsbPort.this.permissionReceiver);
                } catch (Exception e) {
                }
            }

        }
    };}
