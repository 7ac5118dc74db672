package com.solnedor.erp.local;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import channel.ChannelResult;
import net.posprinter.IDeviceConnection;

public final class PrintSession {
    public final ChannelResult request;
    public final boolean raster;
    public final boolean verbose;
    public final DeviceConfig config;
    public final long startedAt;
    public final AtomicBoolean cancelled;
    public volatile String nativeError;
    public volatile ScheduledFuture timeout;
    public volatile PrintException error;
    public volatile BluetoothSocket socket;
    public volatile IDeviceConnection connection;
    public volatile Object status;

    public PrintSession(ChannelResult channelResult, boolean raster, boolean verbose) {
        this.request = channelResult;
        this.raster = raster;
        this.verbose = verbose;
        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.stage = "encoding";
        deviceConfig.printMode = "compatible";
        this.config = deviceConfig;
        this.startedAt = SystemClock.elapsedRealtime();
        this.cancelled = new AtomicBoolean(false);
    }
}
