/*
 * Clears one piece of session state on reset(): kind 0 drops the session held by the activity's
 * TelpoBarcodeScanner, and any other kind drops the activity's resultSink.
 */
package com.solnedor.erp.local;

import runtime.Checks;

public final class ScannerCleanup {
    public final MainActivity activity;
    public final int kind;
    public ScannerCleanup(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    public final void reset() {
        switch (kind) {
            case 0: {
                TelpoBarcodeScanner scanner = this.activity.telpoBarcodeScanner;
                // If telpoBarcodeScanner is unset, reset ends by throwing instead of skipping the
                // cleanup.
                if (scanner != null) {
                    scanner.session = null;
                    return;
                } else {
                    Checks.throwUninitialized("telpoBarcodeScanner");
                    throw null;
                }
            }
            default:
                this.activity.resultSink = null;
                return;
        }
    }
}
