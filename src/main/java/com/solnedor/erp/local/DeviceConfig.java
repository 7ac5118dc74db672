/*
 * Mutable device settings, kept in volatile fields so a write on one thread is visible to readers
 * on other threads.
 */
package com.solnedor.erp.local;

public final class DeviceConfig {
    public volatile String address;
    public volatile int baudRate;
    public volatile int timeoutMs;
    public volatile int retryCount;
    public volatile boolean enabled;
    public volatile String label;
    public volatile String version;
}
