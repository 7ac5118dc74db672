/*
 * Two print modes, each pairing a block size (24 or 256) with a lowercase label.
 */
package com.solnedor.erp.local;

public enum PrintMode {
    COMPATIBLE(24, "compatible"),
    STANDARD(256, "standard");

    public final String label;
    public final int blockSize;

    PrintMode(int blockSize, String label) {
        this.label = label;
        this.blockSize = blockSize;
    }
}
