/*
 * Holds the state of one print attempt that is shared across threads. The request and mode flags
 * are fixed, while the timeout, error, socket, SDK connection and status sit in volatile slots so
 * that a write on one thread is seen by the others. startedAt comes from elapsedRealtime, so
 * elapsed-time checks ignore wall-clock changes.
 */
package com.solnedor.erp.local;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import channel.ChannelResult;
import net.posprinter.IDeviceConnection;

public final class PrintSession {
    public final ChannelResult request;
    public final boolean sdkMode;
    public final boolean statusOnly;
    public final DeviceConfig config;
    public final long startedAt;
    public final AtomicBoolean cancelled;
    public volatile String nativeError;
    public volatile ScheduledFuture timeout;
    public volatile PrintException error;
    public volatile BluetoothSocket socket;
    public volatile IDeviceConnection connection;
    public volatile Object status;

    public PrintSession(ChannelResult channelResult, boolean sdkMode, boolean statusOnly) {
        this.request = channelResult;
        this.sdkMode = sdkMode;
        this.statusOnly = statusOnly;
        DeviceConfig deviceConfig = new DeviceConfig();
        // The stage starts at "encoding" and is advanced by the channels; SdkPrinterChannel sets
        // "checking_status" and reads "sent".
        deviceConfig.stage = "encoding";
        deviceConfig.printMode = "compatible";
        this.config = deviceConfig;
        this.startedAt = SystemClock.elapsedRealtime();
        this.cancelled = new AtomicBoolean(false);
    }
}
