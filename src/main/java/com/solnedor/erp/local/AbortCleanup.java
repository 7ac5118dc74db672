/*
 * Runs on the scheduler thread after abortJob: closes the aborted job's socket and SDK connection,
 * then reports the abort error, so the caller is answered even while the worker is still blocked.
 * The printer slot stays held until the worker's finishPrintJob.
 */
package com.solnedor.erp.local;

import android.bluetooth.BluetoothSocket;

import net.posprinter.IDeviceConnection;

public final class AbortCleanup implements Runnable {
    public final BluetoothReceiptPrinter plugin;
    public final BluetoothSocket socket;
    public final IDeviceConnection connection;
    public final PrintSession job;
    public final PrintException error;

    public AbortCleanup(BluetoothReceiptPrinter plugin, BluetoothSocket socket, IDeviceConnection connection,
                        PrintSession job, PrintException error) {
        this.plugin = plugin;
        this.socket = socket;
        this.connection = connection;
        this.job = job;
        this.error = error;
    }

    @Override
    public void run() {
        plugin.closeSocket(socket);
        plugin.closeConnection(connection);
        plugin.reportJobResult(job, error);
    }
}
