/*
 * Progress of one print job, kept in volatile fields so a write on one thread is visible to readers
 * on other threads: the stage it reached, the print mode and test profile, the attempt, the bytes
 * to send and sent, and whether the link was opened and writing began.
 */
package com.solnedor.erp.local;

public final class DeviceConfig {
    public volatile String stage;
    public volatile int totalBytes;
    public volatile int sentBytes;
    public volatile int attempt;
    public volatile boolean writeStarted;
    public volatile boolean connected;
    public volatile String printMode;
    public volatile String testProfile;
}
