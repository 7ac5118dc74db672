/*
 * Runs a print job for a session, or builds the SDK channel it may use, depending on kind. Kind 0
 * encodes the receipt with the ReceiptEncoder and sends it through printViaSdk when the session is
 * in SDK mode. Otherwise it sends through CompatibleSender over a SocketConnectTask socket, and in
 * both cases it always finishes the session. Kind 1 tags the session config as xprinterSdk and returns
 * a new SdkPrinterChannel around the MutableRef.
 */
package com.solnedor.erp.local;

import android.bluetooth.BluetoothDevice;

import net.posprinter.IDeviceConnection;

import core.Unit;
import functions.Job;
import runtime.MutableRef;
import sender.CompatibleSender;

public final class XprinterConnectTask implements Job {

    public final int kind;
    public final PrintSession task;
    public final BluetoothReceiptPrinter plugin;
    public final BluetoothDevice device;
    /**
     * Holds a MutableRef for kind 1 or a ReceiptEncoder for kind 0; each constructor fixes the kind
     * to match its payload type.
     */
    public final Object payload;

    public XprinterConnectTask(MutableRef payload, BluetoothDevice device, PrintSession task, BluetoothReceiptPrinter plugin) {
        this.kind = 1;
        this.task = task;
        this.plugin = plugin;
        this.device = device;
        this.payload = payload;
    }

    public XprinterConnectTask(BluetoothReceiptPrinter plugin, PrintSession task, BluetoothDevice device, ReceiptEncoder payload) {
        this.kind = 0;
        this.plugin = plugin;
        this.task = task;
        this.device = device;
        this.payload = payload;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0: {
                ReceiptEncoder encoder = (ReceiptEncoder) this.payload;
                PrintException failure = null;
                try {
                    plugin.checkCancelled(task);
                    RasterJob receipt = (RasterJob) encoder.execute();
                    // A second check after encoding means a cancel that arrives while encoding
                    // stops the job before anything is sent.
                    plugin.checkCancelled(task);
                    if (task.sdkMode) {
                        plugin.printViaSdk(task, device, receipt);
                    } else {
                        // The sender gets PrinterStatusTask kind 0 to check cancellation,
                        // PrinterInitCallback kind 0 to wait, and SocketConnectTask kind 1 to open
                        // the socket.
                        new CompatibleSender(new PrinterStatusTask(plugin, task, 0), new PrinterInitCallback(plugin, task, 0))
                                .send(receipt, task.config, new SocketConnectTask(plugin, task, device, 1));
                    }
                } catch (Exception e) {
                    BluetoothReceiptPrinter.recordNativeError(task, e);
                    // Status -4 is recorded only for SDK sessions whose config was marked
                    // connected, with the connected flag read live from the SDK connection.
                    if (task.sdkMode && task.config.connected) {
                        IDeviceConnection connection = task.connection;
                        boolean connected = connection != null && connection.isConnect();
                        task.status = PrinterStatus.buildStatus(-4, BluetoothReceiptPrinter.currentTimestamp(), connected);
                    }
                    PrintException error = task.error;
                    // An error already recorded on the session wins over one derived from the
                    // exception.
                    failure = error == null ? BluetoothReceiptPrinter.toPrintError(e, task.config) : error;
                } finally {
                    // Always ends the session; failure is null only when sending completed without
                    // throwing.
                    plugin.finishPrintJob(task, failure);
                }
                return Unit.INSTANCE;
            }
            default: {
                MutableRef holder = (MutableRef) this.payload;
                DeviceConfig deviceConfig = task.config;
                deviceConfig.printMode = "xprinterSdk";
                return new SdkPrinterChannel(holder, device, task, plugin);
            }
        }
    }
}
