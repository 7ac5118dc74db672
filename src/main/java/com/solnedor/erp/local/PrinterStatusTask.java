/*
 * Small Job with three uses. Kinds 0 and 1 call checkCancelled on the session, which throws when
 * it was cancelled. Kind 2, built from a ChannelResult, answers it with the current Bluetooth
 * state map. XprinterConnectTask passes kind 0 to CompatibleSender, and PrinterMethodHandler uses
 * kind 2 once permissions are granted for getPairedDevices.
 */
package com.solnedor.erp.local;

import channel.ChannelResult;
import core.Unit;
import functions.Job;

public final class PrinterStatusTask implements Job {

    public final int kind;

    public final BluetoothReceiptPrinter plugin;

    /**
     * A PrintSession for kinds 0 and 1, and a ChannelResult for kind 2.
     */
    public final Object target;

    public PrinterStatusTask(BluetoothReceiptPrinter plugin, PrintSession task, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.target = task;
    }

    public PrinterStatusTask(ChannelResult result, BluetoothReceiptPrinter plugin) {
        this.kind = 2;
        this.target = result;
        this.plugin = plugin;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                plugin.checkCancelled((PrintSession) this.target);
                break;
            case 1:
                plugin.checkCancelled((PrintSession) this.target);
                break;
            default:
                ChannelResult result = (ChannelResult) this.target;
                // The adapter may be null; getBluetoothState receives it either way.
                result.success(plugin.getBluetoothState(plugin.getBluetoothAdapter()));
                break;
        }
        return Unit.INSTANCE;
    }
}
