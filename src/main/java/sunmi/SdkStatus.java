/*
 * Holds the built-in Sunmi printer for the printer's status queries.
 */
package sunmi;

import com.sunmi.printerx.PrinterSdk;

public final class SdkStatus {
    public final PrinterSdk.Printer printer;

    public SdkStatus(PrinterSdk.Printer printer) {
        this.printer = printer;
    }
}
