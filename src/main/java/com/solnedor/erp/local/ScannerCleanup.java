/*
 * Clears one piece of session state on reset(): kind 0 drops the session held by the activity's
 * TelpoHardwareBarcodeScanner, and any other kind drops the activity's activeSession.
 */
package com.solnedor.erp.local;

public final class ScannerCleanup {
    public final MainActivity activity;
    public final int kind;
    public ScannerCleanup(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    public final void reset() {
        switch (kind) {
            case 0: {
                TelpoHardwareBarcodeScanner scanner = this.activity.telpoBarcodeScanner;
                // If telpoBarcodeScanner is unset, reset ends by throwing instead of skipping the
                // cleanup.
                if (scanner != null) {
                    scanner.session = null;
                    return;
                } else {
                    O0.h_2.g("telpoBarcodeScanner");
                    throw null;
                }
            }
            default:
                this.activity.activeSession = null;
                return;
        }
    }
}
