/*
 * Holds the built-in Sunmi printer for the printer's paper feed.
 */
package sunmi;

import com.sunmi.printerx.PrinterSdk;

public final class SdkPaper {
    public final PrinterSdk.Printer printer;

    public SdkPaper(PrinterSdk.Printer printer) {
        this.printer = printer;
    }
}
