/*
 * Fixed label formats, each with a display label, a width, a height and two millisecond timings
 * used as delays or pauses.
 */
package com.solnedor.erp.local;

public enum LabelSize {
    A("LAB1-A", 24, 128, 25, 50),
    B("LAB1-B", 24, 256, 10, 0),
    C("LAB1-C", 64, 256, 10, 0),
    D("LAB1-D", 128, 256, 10, 0),
    E("LAB1-E", 256, 256, 10, 0),
    F("LAB1-F", 24, 1024, 5, 0),
    G("LAB1-G", 256, 1024, 5, 0);

    public final int height;
    public final String label;
    public final long pauseMs;
    public final long delayMs;
    public final int width;

    /**
     * Arguments come as width, height, delayMs, then pauseMs, so A is 24 wide and 128 high, with a
     * 25 ms delay and a 50 ms pause. It is the only size with a nonzero pause.
     */
    private LabelSize(String label, int width, int height, long delayMs, long pauseMs) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.delayMs = delayMs;
        this.pauseMs = pauseMs;
    }
}
