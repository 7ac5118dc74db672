/*
 * Deferred start of a receipt print, run once Bluetooth permissions are granted. It resolves the
 * paired device from the call's address argument and builds a ReceiptEncoder from the validated
 * receipt options. It then creates a PrintSession on the same ChannelResult and starts it with
 * XprinterConnectTask, which does the encoding and sending.
 */
package com.solnedor.erp.local;

import android.bluetooth.BluetoothDevice;

import java.util.List;

import channel.ChannelResult;
import core.Unit;
import functions.Job;
import channel.ChannelCall;

public final class ConnectTask implements Job {

    public final BluetoothReceiptPrinter plugin;

    public final ChannelCall call;

    /**
     * Set from hasImages by PrinterMethodHandler; it selects the 240 budget over 35 and is passed
     * on to ReceiptEncoder.
     */
    public final boolean secure;

    public final ChannelResult result;

    /**
     * Set from sdkMode; it is passed as the second PrintSession constructor argument.
     */
    public final boolean retry;

    public final List lines;

    public final int paperWidth;

    public final String cutMode;

    public final byte[] logo;

    public final PrintMode printMode;

    public final LabelSize testProfile;

    public ConnectTask(BluetoothReceiptPrinter plugin, ChannelCall call, boolean secure, ChannelResult result, boolean retry, List lines, int paperWidth, String cutMode, byte[] logo, PrintMode printMode, LabelSize testProfile) {
        this.plugin = plugin;
        this.call = call;
        this.secure = secure;
        this.result = result;
        this.retry = retry;
        this.lines = lines;
        this.paperWidth = paperWidth;
        this.cutMode = cutMode;
        this.logo = logo;
        this.printMode = printMode;
        this.testProfile = testProfile;
    }

    @Override
    public final Object execute() {
        String str = (String) call.argument("address");
        // The address is read at run time from the original call, not captured during validation.
        BluetoothDevice device = plugin.findPairedDevice(str);
        ReceiptEncoder receiptEncoder = new ReceiptEncoder(secure, plugin, lines, paperWidth, cutMode, logo, printMode, testProfile);
        PrintSession printSession = new PrintSession(result, retry, false);
        // An image receipt gets 240 instead of 35 as its startPrintJob budget.
        plugin.startPrintJob(printSession, secure ? 240L : 35L, new XprinterConnectTask(plugin, printSession, device, receiptEncoder));
        return Unit.INSTANCE;
    }
}
