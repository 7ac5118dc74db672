/*
 * Stand-in for the Sunmi PrinterX SDK (not served). It finds the printer built into a Sunmi
 * device; this machine has none, so every lookup answers null.
 */
package com.sunmi.printerx;

import android.content.Context;

import functions.Transform;

public final class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    /** A printer found by the SDK. */
    public static final class Printer {
    }

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    /** Answers the built-in printer, or null when the device has none, to the callback. */
    public void getPrinter(Context context, Transform callback) {
        callback.apply(null);
    }
}
