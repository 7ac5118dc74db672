/*
 * Holds the built-in Sunmi printer for the printer's paper cutter.
 */
package sunmi;

import com.sunmi.printerx.PrinterSdk;

public final class SdkCut {
    public final PrinterSdk.Printer printer;

    public SdkCut(PrinterSdk.Printer printer) {
        this.printer = printer;
    }
}
