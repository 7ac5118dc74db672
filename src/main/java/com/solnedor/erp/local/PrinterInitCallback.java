/*
 * Single-argument callback shared by two owners. Kinds 0 and 1 treat obj as a delay and call
 * waitDelay on the owning BluetoothReceiptPrinter for the given session; XprinterConnectTask
 * relies on this through CompatibleSender. Any other kind handles a printer lookup for a
 * SunmiPrinterHandler. A non-null printer fills its commands, status, cut, print and paper
 * wrappers and answers true, while null answers false.
 */
package com.solnedor.erp.local;

import com.sunmi.printerx.PrinterSdk;

import bridge.PrinterBackend;
import channel.ChannelResult;
import core.Unit;
import functions.Transform;
import sunmi.SdkCommands;
import sunmi.SdkCut;
import sunmi.SdkPaper;
import sunmi.SdkPrint;
import sunmi.SdkStatus;
import sunmi.SunmiPrinterHandler;

public final class PrinterInitCallback implements Transform {

    public final int kind;
    /**
     * A BluetoothReceiptPrinter for kinds 0 and 1, and a SunmiPrinterHandler otherwise; each
     * branch casts to the type it needs.
     */
    public final PrinterBackend owner;
    /**
     * A PrintSession for kinds 0 and 1, and a ChannelResult otherwise.
     */
    public final Object other;

    public PrinterInitCallback(PrinterBackend owner, Object other, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.other = other;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                ((BluetoothReceiptPrinter) owner).waitDelay((PrintSession) other, (Long) obj);
                break;
            case 1:
                ((BluetoothReceiptPrinter) owner).waitDelay((PrintSession) other, (Long) obj);
                break;
            default: {
                SunmiPrinterHandler handler = (SunmiPrinterHandler) owner;
                ChannelResult result = (ChannelResult) other;
                PrinterSdk.Printer printer = (PrinterSdk.Printer) obj;
                if (printer != null) {
                    // All five wrappers are set before result.success, so the caller is answered
                    // only after they are in place.
                    handler.commands = new SdkCommands(printer);
                    handler.status = new SdkStatus(printer);
                    handler.cut = new SdkCut(printer);
                    handler.print = new SdkPrint(printer);
                    handler.paper = new SdkPaper(printer);
                    result.success(Boolean.TRUE);
                } else {
                    // A missing printer is reported as success(false), not as a channel error.
                    result.success(Boolean.FALSE);
                }
                return Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }
}
