/*
 * Posted unit of work with four behaviours picked by kind. Kind 0 delivers a print session's
 * outcome to its ChannelResult. Kind 1 runs a Job and posts its result or failure to a Handler
 * taken from a KeysetStore. Kinds 2 and 3 forward bytes and a callback to
 * POSPrinter.handleStatusReply and PosFirmwareUpdate.sendFirmware. The three Object fields mean
 * different things per kind, so each branch casts them to the types its constructor stored.
 */
package com.solnedor.erp.local;

import android.os.Handler;

import java.util.Map;

import net.posprinter.POSPrinter;
import net.posprinter.esc.PosFirmwareUpdate;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

import channel.ChannelResult;
import collections.Lists;
import collections.MapUtils;
import core.KeyValue;
import functions.Job;
import app.certs.KeysetStore;
import tasks.UdpConfigTask;

public final class DeliveryRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public final Object value;

    public final Object callback;

    /**
     * Constructor for session outcomes: target is the session, value the error or null, and
     * callback the error details map.
     */
    public DeliveryRunnable(PrintSession session, PrintException error, BluetoothReceiptPrinter plugin, Map details) {
        this.kind = 0;
        this.target = session;
        this.value = error;
        this.callback = details;
    }

    public DeliveryRunnable(Object target, Object value, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PrintSession printSession = (PrintSession) this.target;
                PrintException printException = (PrintException) this.value;
                Object details = this.callback;
                Map map = null;
                // A status-only session answers with its status even on failure, unless the code is
                // PRINT_CANCELLED or PRINTER_CLOSED, which go to the error branch instead; a
                // missing status becomes a -4 status marked not connected.
                if (printSession.statusOnly && !Lists.asList(new String[]{"PRINT_CANCELLED", "PRINTER_CLOSED"})
                        .contains(printException != null ? printException.code : null)) {
                    ChannelResult request = printSession.request;
                    Object status = printSession.status;
                    if (status == null) {
                        status = PrinterStatus.buildStatus(-4, BluetoothReceiptPrinter.currentTimestamp(), false);
                    }
                    request.success(status);
                } else if (printException != null) {
                    // details travels as the third argument of the channel error.
                    printSession.request.error(printException.code, printException.getMessage(), details);
                } else {
                    ChannelResult request = printSession.request;
                    // On success an SDK session answers with transmission sent plus its status,
                    // while any other session answers null.
                    if (printSession.sdkMode) {
                        KeyValue[] entries = new KeyValue[2];
                        entries[0] = new KeyValue("transmission", "sent");
                        entries[1] = new KeyValue("status", printSession.status);
                        map = MapUtils.mapOf(entries);
                    }
                    request.success(map);
                }
                return;
            }
            case 1: {
                Job job = (Job) this.target;
                // The Handler is read from keysetName, and every outcome is posted to it rather
                // than delivered on the thread running this.
                Handler handler = (Handler) ((KeysetStore) this.value).keysetName;
                ChannelResult resultCallback = (ChannelResult) this.callback;
                try {
                    // Lets the checked exception be caught below.
                    if (false) {
                        throw (BackupException) null;
                    }
                    Object result = job.execute();
                    // UdpConfigTask kind 2 carries the result and kind 3 carries a
                    // BackupException; any other Exception goes to FiscalCallbackTask kind 0,
                    // which is not given the exception.
                    handler.post(new UdpConfigTask(2, resultCallback, result));
                } catch (BackupException e) {
                    handler.post(new UdpConfigTask(3, resultCallback, e));
                } catch (Exception e) {
                    handler.post(new FiscalCallbackTask(resultCallback, 0));
                }
                return;
            }
            case 2:
                // Casts target, value and callback as the generic constructor stored them for kind
                // 2.
                POSPrinter.handleStatusReply((POSPrinter) this.target, (IStatusCallback) this.callback, (byte[]) this.value);
                return;
            default:
                PosFirmwareUpdate.sendFirmware((PosFirmwareUpdate) this.target, (byte[]) this.value, (IStrCallback) this.callback);
                return;
        }
    }
}
