/*
 * Runs the socket side of a print session in two modes chosen by kind. Kind 0 connects to the
 * device, stores the queried printer status on the session and always ends the session through
 * finishPrintJob, passing a failure when anything threw. Any other kind creates an RFCOMM socket,
 * after keeping a 600 ms gap since the last connection and stopping discovery, and stores it on
 * the session under plugin.lock. It returns that socket wrapped in a BluetoothSocketChannel;
 * XprinterConnectTask gives this kind to CompatibleSender as its connection source.
 */
package com.solnedor.erp.local;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import core.Unit;
import functions.Job;

public final class SocketConnectTask implements Job {

    public final int kind;

    public final BluetoothReceiptPrinter plugin;

    public final PrintSession task;

    public final BluetoothDevice device;

    public SocketConnectTask(BluetoothReceiptPrinter plugin, PrintSession task, BluetoothDevice device, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.task = task;
        this.device = device;
    }

    @Override
    public final Object execute() {
        try {
            switch (kind) {
                case 0: {
                    PrintException failure = null;
                    try {
                        // The result of connectPrinter goes straight into queryPrinterStatus; only
                        // when both succeed is the config stage set to status_checked.
                        task.status = plugin.queryPrinterStatus(task, plugin.connectPrinter(task, device));
                        task.config.stage = "status_checked";
                    } catch (Exception e) {
                        BluetoothReceiptPrinter.recordNativeError(task, e);
                        // An error already recorded on the session takes priority over one derived
                        // from the caught exception.
                        PrintException error = task.error;
                        if (error == null) {
                            failure = BluetoothReceiptPrinter.toPrintError(e, task.config);
                        } else {
                            failure = error;
                        }
                        // Status -3 marks a failed connect or query and is reported as not
                        // connected.
                        task.status = PrinterStatus.buildStatus(-3, BluetoothReceiptPrinter.currentTimestamp(), false);
                    } finally {
                        // Runs on success and failure alike; failure stays null only when the
                        // status query completed.
                        plugin.finishPrintJob(task, failure);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    // Keep a minimum gap of 600 ms since the previous connection.
                    long remaining = 600L - (SystemClock.elapsedRealtime() - plugin.lastCloseTime);
                    // For example, a connection 200 ms ago gives remaining 400 and waits that
                    // long, while one 700 ms ago gives -100 and no wait.
                    if (remaining > 0L) {
                        plugin.waitDelay(task, remaining);
                    }
                    // BLUETOOTH_SCAN exists only from API 31, so older versions always cancel
                    // discovery, while newer ones do so only when it is granted (0 is
                    // PERMISSION_GRANTED).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            || plugin.activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            BluetoothAdapter adapter = plugin.getBluetoothAdapter();
                            if (adapter != null) {
                                adapter.cancelDiscovery();
                            }
                        } catch (Throwable e) {
                            // A failure to cancel discovery is dropped, so the connection
                            // attempt still goes ahead.
                        }
                    }
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothReceiptPrinter.SPP_UUID);
                    try {
                        // The cancellation check and storing the socket happen together under
                        // plugin.lock, so other holders of the lock never see one without the
                        // other.
                        synchronized (plugin.lock) {
                            plugin.checkCancelled(task);
                            task.socket = socket;
                        }
                    } catch (Exception e) {
                        // When checkCancelled throws, the socket was never stored on the session,
                        // so it is closed here before rethrowing.
                        plugin.closeSocket(socket);
                        throw e;
                    }
                    // createRfcommSocketToServiceRecord returns an unconnected socket; connecting
                    // it is left to the BluetoothSocketChannel and its user.
                    return new BluetoothSocketChannel(socket, plugin);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
