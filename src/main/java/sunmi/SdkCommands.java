/*
 * Holds the built-in Sunmi printer for the printer's command API.
 */
package sunmi;

import com.sunmi.printerx.PrinterSdk;

public final class SdkCommands {
    public final PrinterSdk.Printer printer;

    public SdkCommands(PrinterSdk.Printer printer) {
        this.printer = printer;
    }
}
