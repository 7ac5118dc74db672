/*
 * Holds one print job: raw raster bytes, a print mode, an optional label size and the end offsets
 * that split the bytes into blocks. The constructor rejects block ends that do not strictly
 * increase or that run past the data.
 */
package com.solnedor.erp.local;

import runtime.Checks;

import java.util.List;

public final class RasterJob {
    public final byte[] data;
    public final PrintMode mode;
    public final List<Integer> rasterBlockEnds;
    public final LabelSize labelSize;

    public RasterJob(byte[] data, List<Integer> rasterBlockEnds, PrintMode mode, LabelSize labelSize) {
        super();
        Checks.checkNotNullParameter("rasterBlockEnds", rasterBlockEnds);
        Checks.checkNotNullParameter("mode", mode);
        this.data = data;
        this.rasterBlockEnds = rasterBlockEnds;
        this.mode = mode;
        this.labelSize = labelSize;
        // Worked case: with 100 bytes, ends [40, 100] pass, while [40, 40], [0] or [40, 120]
        // throw. An empty list is accepted.
        int last = 0;
        for (int end : rasterBlockEnds) {
            if (end <= last || end > this.data.length) {
                throw new IllegalArgumentException("Invalid raster block boundary");
            }
            last = end;
        }
    }
}
