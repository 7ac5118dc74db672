/*
 * Turns a bitmap into 1-bit rows of (width + 7) / 8 bytes, most significant bit first, as TSPL's
 * BITMAP takes them. A dark pixel is a dot; transparent pixels are white. With dotIsZero a dot is
 * a 0 bit, as TSPL prints it, otherwise a 1 bit.
 */
package net.posprinter.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.posprinter.model.AlgorithmType;

public final class BitmapConverter {
    private BitmapConverter() {
    }

    public static byte[] convert(Bitmap bitmap, AlgorithmType algorithmType, boolean dotIsZero) {
        int width = bitmap.getWidth(), height = bitmap.getHeight(), bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = Color.alpha(p) < 128 ? 255 : (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
        }
        byte[] out = new byte[bytesPerRow * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dot = grey[y * width + x] < 128;
                if (dot != dotIsZero) out[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
            if (dotIsZero) {
                // Padding bits past the width stay white.
                for (int x = width; x < bytesPerRow * 8; x++) out[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return out;
    }
}
