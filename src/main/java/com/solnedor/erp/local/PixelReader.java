/*
 * Per-row pixel source tied to one bitmap and the plugin. Each call copies a single pixel row into
 * the caller's buffer, and before each copy it checks whether the thread was interrupted or the
 * plugin closed, throwing PRINT_CANCELLED if so.
 */
package com.solnedor.erp.local;

import android.graphics.Bitmap;

import core.Unit;
import functions.Func2;

public final class PixelReader implements Func2 {

    public final BluetoothReceiptPrinter plugin;

    public final Bitmap bitmap;

    public PixelReader(BluetoothReceiptPrinter plugin, Bitmap bitmap) {
        this.plugin = plugin;
        this.bitmap = bitmap;
    }

    // Copies one pixel row of the bitmap into the given buffer.
    @Override
    public final Object invoke(Object row, Object buffer) {
        try {
            int y = (Integer) row;
            int[] pixels = (int[]) buffer;
            // Checked on every row, so a long bitmap stops within one row of a cancel.
            if (Thread.currentThread().isInterrupted() || plugin.closed) {
                throw new PrintException("PRINT_CANCELLED", "\u6253\u5370\u5df2\u53d6\u6d88");
            }
            // The buffer must hold at least getWidth ints; with stride equal to the width only one
            // row is written, so a 384-wide bitmap fills indices 0 to 383.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
