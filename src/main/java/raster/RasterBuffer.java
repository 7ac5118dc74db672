/*
 * Encodes images as ESC/POS raster blocks (GS v 0): each pixel darker than mid-grey and not
 * transparent prints as a black dot. An image is cut into blocks of the test profile's width in
 * rows, or the print mode's block size, and the end offset of every block is recorded so the
 * sender can pause there. The whole output may not pass 512 KiB.
 */
package raster;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import com.solnedor.erp.local.LabelSize;
import com.solnedor.erp.local.PrintMode;

import functions.Func2;

public final class RasterBuffer {
    public static final int SIZE_LIMIT = 524288;
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final ArrayList<Integer> blockEnds = new ArrayList<>();
    public final PrintMode printMode;
    public final LabelSize labelSize;

    public RasterBuffer(PrintMode printMode, LabelSize labelSize) {
        this.printMode = printMode;
        this.labelSize = labelSize;
    }

    public void appendImage(int width, int height, Func2 rowReader) {
        int bytesPerRow = (width + 7) / 8;
        int blockRows = labelSize != null ? labelSize.width : printMode.blockSize;
        int[] pixels = new int[width];
        for (int top = 0; top < height; top += blockRows) {
            int rows = Math.min(blockRows, height - top);
            if ((long) output.size() + 8 + (long) bytesPerRow * rows > SIZE_LIMIT) {
                throw new IllegalArgumentException("Raster receipt exceeds size limit");
            }
            byte[] block = new byte[8 + bytesPerRow * rows];
            block[0] = 29;
            block[1] = 118;
            block[2] = 48;
            block[4] = (byte) bytesPerRow;
            block[5] = (byte) (bytesPerRow >> 8);
            block[6] = (byte) rows;
            block[7] = (byte) (rows >> 8);
            for (int row = 0; row < rows; row++) {
                rowReader.invoke(top + row, pixels);
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[x];
                    int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    if (Color.alpha(pixel) >= 128 && luminance < 128) {
                        block[8 + row * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            output.write(block, 0, block.length);
            blockEnds.add(output.size());
        }
    }
}
