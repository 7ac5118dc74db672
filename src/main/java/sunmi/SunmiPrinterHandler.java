/*
 * Handles the sunmi_printer channel: initPrinter asks the Sunmi SDK for the built-in printer and
 * answers true once its wrappers are set, or false when the device has none.
 */
package sunmi;

import android.content.Context;

import com.solnedor.erp.local.PrinterInitCallback;
import com.sunmi.printerx.PrinterSdk;

import bridge.PrinterBackend;
import channel.ChannelCall;
import channel.ChannelHandler;
import channel.ChannelResult;

public final class SunmiPrinterHandler implements ChannelHandler, PrinterBackend {
    public final Context context;
    public SdkCommands commands;
    public SdkStatus status;
    public SdkCut cut;
    public SdkPrint print;
    public SdkPaper paper;

    public SunmiPrinterHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        if ("initPrinter".equals(call.method)) {
            PrinterSdk.getInstance().getPrinter(context, new PrinterInitCallback(this, result, 2));
        } else {
            result.notImplemented();
        }
    }
}
