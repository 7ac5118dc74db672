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
     * Selects the 240 budget over 35 and is passed on to ReceiptEncoder.
     */
    public final boolean hasImages;

    public final ChannelResult result;

    /**
     * Passed as the second PrintSession constructor argument.
     */
    public final boolean sdkMode;

    public final List lines;

    public final int paperWidth;

    public final String cutMode;

    public final byte[] logo;

    public final PrintMode printMode;

    public final LabelSize testProfile;

    public ConnectTask(BluetoothReceiptPrinter plugin, ChannelCall call, boolean hasImages, ChannelResult result, boolean sdkMode, List lines, int paperWidth, String cutMode, byte[] logo, PrintMode printMode, LabelSize testProfile) {
        this.plugin = plugin;
        this.call = call;
        this.hasImages = hasImages;
        this.result = result;
        this.sdkMode = sdkMode;
        this.lines = lines;
        this.paperWidth = paperWidth;
        this.cutMode = cutMode;
        this.logo = logo;
        this.printMode = printMode;
        this.testProfile = testProfile;
    }

    @Override
    public final Object execute() {
        String address = (String) call.argument("address");
        // The address is read at run time from the original call, not captured during validation.
        BluetoothDevice device = plugin.findPairedDevice(address);
        ReceiptEncoder receiptEncoder = new ReceiptEncoder(hasImages, plugin, lines, paperWidth, cutMode, logo, printMode, testProfile);
        PrintSession printSession = new PrintSession(result, sdkMode, false);
        // An image receipt gets 240 instead of 35 as its startPrintJob budget.
        plugin.startPrintJob(printSession, hasImages ? 240L : 35L, new XprinterConnectTask(plugin, printSession, device, receiptEncoder));
        return Unit.INSTANCE;
    }
}
