/*
 * Holds the built-in Sunmi printer for the printer's line printing.
 */
package sunmi;

import com.sunmi.printerx.PrinterSdk;

public final class SdkPrint {
    public final PrinterSdk.Printer printer;

    public SdkPrint(PrinterSdk.Printer printer) {
        this.printer = printer;
    }
}
