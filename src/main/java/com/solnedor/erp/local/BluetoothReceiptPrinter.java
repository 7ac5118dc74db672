/*
 * Bridges incoming method calls to a Bluetooth receipt printer: it lists paired classic devices,
 * checks runtime permissions, and runs at most one print job at a time. A job claims the single
 * currentSession slot under lock, then runs on a single-thread Bluetooth executor while a
 * scheduler watches for timeouts. Every blocking step polls checkCancelled, so an abort, a close
 * or a thread interrupt stops the job at the next check. All paths end in reportJobResult, whose
 * compare-and-set makes sure each job's outcome is delivered once, on the main thread.
 * closePrinter shuts the executors down, and later calls then fail with PRINTER_CLOSED.
 */
package com.solnedor.erp.local;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import bridge.PrinterBackend;
import channel.ChannelCall;
import channel.ChannelHandler;
import channel.ChannelResult;
import collections.Lists;
import collections.MapUtils;
import core.KeyValue;
import functions.Job;
import listener.ConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;
import raster.RasterBuffer;
import runtime.Checks;
import runtime.MutableRef;
import sender.CompatibleSender;
import sorting.DeviceSortKey;
import status.StatusCallback;
import text.StringsKt;

public final class BluetoothReceiptPrinter implements ChannelHandler, PrinterBackend {

    /**
     * The well-known Serial Port Profile service UUID for classic Bluetooth.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final Charset GBK_CHARSET = Charset.forName("GBK");

    public final Activity activity;
    /**
     * Volatile because closePrinter sets it on one thread while the worker and scheduler threads
     * read it in checkCancelled.
     */
    public volatile boolean closed;
    public final SharedPreferences prefs;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService bluetoothExecutor = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService mainScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Guarded by lock; non-null while a job owns the printer, and startPrintJob refuses a second
     * job until finishPrintJob clears it.
     */
    public PrintSession currentSession;
    /**
     * Elapsed-realtime stamp of the last socket or connection close, written from several threads
     * and read by connectPrinter to space out reconnects.
     */
    public volatile long lastCloseTime;
    public final Object lock = new Object();
    /**
     * Set while a system permission dialog is pending, so a second request fails fast instead of
     * replacing pendingPermission.
     */
    public boolean permissionRequestActive;
    public PendingPermission pendingPermission;

    public BluetoothReceiptPrinter(MainActivity activity) {
        this.activity = activity;
        // The selected_address key in these preferences is read back by getBluetoothState.
        prefs = activity.getSharedPreferences("bluetooth_receipt_printer", Context.MODE_PRIVATE);
    }

    /**
     * After closePrinter, calls are refused before any handler is built. Any exception that
     * escapes the handler is mapped by toPrintError with no profile, so failures that are not
     * print errors become PRINT_FAILED.
     */
    @Override
    public final void onMethodCall(ChannelCall call, ChannelResult result) {
        if (closed) {
            result.error("PRINTER_CLOSED", "打印页面已关闭，请重新进入后重试", null);
            return;
        }
        final PrinterMethodHandler printerMethodHandler =
                new PrinterMethodHandler(call, this, result);
        try {
            printerMethodHandler.execute();
        } catch (Exception e) {
            PrintException error = toPrintError(e, null);
            result.error(error.code, error.getMessage(), null);
        }
    }

    public final void closePrinter() {
        if (closed) return;
        // Set first so checkCancelled in a running job fails at its next poll, even before
        // abortJob runs.
        closed = true;
        final PendingPermission request = pendingPermission;
        if (request != null) {
            request.result.error("PRINTER_CLOSED", "打印页面已关闭", null);
        }
        pendingPermission = null;
        final PrintSession job;
        // currentSession is read under lock because the worker and the scheduler change it.
        synchronized (lock) {
            job = currentSession;
        }
        if (job != null) {
            abortJob(job, new PrintException("PRINT_CANCELLED", "打印连接已关闭，已发出的内容仍可能打印"));
        }
        // shutdownNow interrupts the worker thread, which checkCancelled treats as a cancel. Work
        // submitted after this point is rejected, which startPrintJob maps to PRINTER_CLOSED.
        bluetoothExecutor.shutdownNow();
        mainScheduler.shutdown();
    }

    public final void startPrintJob(PrintSession job, long timeoutSeconds, final Job task) {
        try {
            synchronized (lock) {
                // Only one job may hold the printer; the check and the claim sit in one lock so
                // two callers cannot both succeed.
                if (currentSession != null) {
                    throw new PrintException("PRINT_BUSY", "正在处理上一张小票，请稍后再试");
                }
                currentSession = job;
            }
            try {
                // The timeout is scheduled before the task is queued, so a task that starts at
                // once already has its timeout Future set.
                job.timeout = mainScheduler.schedule(
                        new TimeoutRunnable(this, job, 0),
                        timeoutSeconds,
                        TimeUnit.SECONDS
                );
                bluetoothExecutor.execute(() -> task.execute());
            } catch (RejectedExecutionException e) {
                Future timeoutFuture = job.timeout;
                if (timeoutFuture != null) timeoutFuture.cancel(false);
                synchronized (lock) {
                    if (currentSession == job) currentSession = null;
                }
                throw new PrintException("PRINTER_CLOSED", "打印连接已关闭，请重新进入测试页面");
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked PrintException escape a method that does not declare
            // it.
            throw sneakyThrow(thrown);
        }
    }

    public final void abortJob(PrintSession job, PrintException error) {
        synchronized (lock) {
            // The first error wins. Later aborts are ignored once the job is no longer current,
            // has already been reported (cancelled is set by reportJobResult), or already holds an
            // error.
            if (currentSession != job || job.cancelled.get() || job.error != null) return;
            job.error = error;
            if (job.sdkMode) {
                // -4 marks a status that was never reported by the printer.
                job.status = PrinterStatus.buildStatus(
                        -4,
                        currentTimestamp(),
                        false
                );
            }
            Future timeoutFuture = job.timeout;
            if (timeoutFuture != null) timeoutFuture.cancel(false);
            BluetoothSocket socket = job.socket;
            IDeviceConnection connection = job.connection;
            // The socket and connection are read under lock and closed by AbortCleanup on the
            // scheduler thread, so the caller never blocks on Bluetooth I/O while holding lock.
            mainScheduler.execute(new AbortCleanup(
                    this,
                    socket,
                    connection,
                    job,
                    error
            ));
        }
    }

    public final void checkCancelled(PrintSession job) {
        try {
            // A recorded abort error is rethrown first, so its specific code wins over the generic
            // PRINT_CANCELLED.
            PrintException error = job.error;
            if (error != null) throw error;
            if (closed || Thread.currentThread().isInterrupted()) {
                throw new PrintException("PRINT_CANCELLED", "打印连接已关闭，已发出的内容仍可能打印");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void closeSocket(BluetoothSocket socket) {
        // Close failures are swallowed because the handle is being dropped anyway. The timestamp
        // is still updated so connectPrinter keeps its reconnect gap.
        try {
            if (socket != null) socket.close();
        } catch (Throwable ignored) {
        }
        if (socket != null) lastCloseTime = SystemClock.elapsedRealtime();
    }

    public final void closeConnection(IDeviceConnection connection) {
        try {
            if (connection != null) connection.closeSync();
        } catch (Throwable ignored) {
        }
        if (connection != null) lastCloseTime = SystemClock.elapsedRealtime();
    }

    public final void waitDelay(PrintSession job, long delayMs) {
        try {
            final long deadline = SystemClock.elapsedRealtime() + delayMs;
            // Sleeps in slices of at most 50 ms, checking for cancellation before each one. A 120
            // ms delay sleeps 50, 50, then 20 ms. A zero or negative delay checks once and
            // returns.
            while (true) {
                checkCancelled(job);
                final long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) return;
                Thread.sleep(Math.min(remaining, 50L));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void requestBluetoothPermissions(String method, ChannelResult result, boolean bluetoothScan, Job afterGrant) throws PrintException {
        // Before Android 12 the array is empty, so the loop is skipped and afterGrant runs at
        // once. From Android 12, BLUETOOTH_SCAN is added only when bluetoothScan is true.
        final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? (bluetoothScan
                ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.BLUETOOTH_CONNECT})
                : new String[]{};
        for (String permission : permissions) {
            // The first permission not yet granted triggers one request for the whole set, then
            // the method returns. afterGrant runs here only when every permission is already
            // granted.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
            if (permissionRequestActive) {
                throw new PrintException("PERMISSION_REQUEST_IN_PROGRESS", "正在等待蓝牙权限授权，请完成当前弹窗后重试");
            }
            pendingPermission = new PendingPermission(method, result, afterGrant, permissions);
            permissionRequestActive = true;
            try {
                activity.requestPermissions(permissions, 5801);
            } catch (Exception e) {
                pendingPermission = null;
                permissionRequestActive = false;
                throw e;
            }
            return;
        }
        afterGrant.execute();
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        final Object systemService = activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the service is missing or is not a BluetoothManager. getBluetoothState
        // reports that as supported=false.
        final BluetoothManager manager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        return manager != null ? manager.getAdapter() : null;
    }

    public final Map getBluetoothState(BluetoothAdapter adapter) {
        // A null or disabled adapter yields Lists.EMPTY in place of a device list, and no device is
        // then selected.
        final boolean enabled = adapter != null && adapter.isEnabled();
        final List devices;
        if (enabled) {
            // Only classic (non-LE) paired devices can be used as receipt printers.
            final ArrayList<BluetoothDevice> classicDevices = new ArrayList<>();
            for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
                if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    classicDevices.add(bluetoothDevice);
                }
            }
            final List<Map> deviceMaps = new ArrayList<>(classicDevices.size());
            for (BluetoothDevice bluetoothDevice : classicDevices) {
                String name = bluetoothDevice.getName();
                // A null name, or one for which StringsKt.isBlank returns true, gets the fixed
                // placeholder name so every map has a name entry.
                if (name != null && StringsKt.isBlank(name)) {
                    name = null;
                }
                if (name == null) {
                    name = "未命名设备";
                }
                deviceMaps.add(MapUtils.mapOf(new KeyValue("name", name), new KeyValue("address", bluetoothDevice.getAddress())));
            }
            final Comparator<Object> listComparator = Comparator.comparing((Object m) -> (Comparable) new DeviceSortKey(1).apply(m))
                    .thenComparing(m -> (Comparable) new DeviceSortKey(2).apply(m));
            // Lists with zero or one entry need no sort. Longer lists are ordered by the
            // DeviceSortKey(1) key first, then by DeviceSortKey(2).
            if (deviceMaps.size() <= 1) {
                devices = Lists.toList(deviceMaps);
            } else {
                final Object[] array = deviceMaps.toArray(new Object[0]);
                if (array.length > 1) Arrays.sort(array, listComparator);
                devices = Arrays.asList(array);
            }
        } else {
            devices = Lists.EMPTY;
        }
        final String storedAddress = prefs.getString("selected_address", null);
        String selectedAddress = null;
        // The stored address is reported only while that printer is still listed.
        if (storedAddress != null && !devices.isEmpty()) {
            for (Object device : devices) {
                if (Checks.areEqual(((Map) device).get("address"), storedAddress)) {
                    selectedAddress = storedAddress;
                    break;
                }
            }
        }
        return MapUtils.mapOf(
                new KeyValue("supported", adapter != null),
                new KeyValue("enabled", enabled),
                new KeyValue("devices", devices),
                new KeyValue("selectedAddress", selectedAddress)
        );
    }

    /**
     * Checks run in order: an adapter is present, it is enabled, the address is valid, and the
     * device is paired and not LE-only. Each failure throws its own error code, so the caller can
     * tell which step is missing.
     */
    public final BluetoothDevice findPairedDevice(String address) {
        try {
            final BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter == null) {
                throw new PrintException("BLUETOOTH_UNSUPPORTED", "此设备不支持蓝牙打印");
            }
            if (!adapter.isEnabled()) {
                throw new PrintException("BLUETOOTH_DISABLED", "请先在系统设置中开启蓝牙并配对打印机");
            }
            String targetAddress = address != null ? StringsKt.trim(address).toString() : null;
            if (targetAddress != null) {
                // checkBluetoothAddress accepts only upper-case hex, so a saved
                // "00:11:22:aa:bb:cc" would be rejected without this step.
                targetAddress = targetAddress.toUpperCase(Locale.ROOT);
            }
            if (targetAddress == null || StringsKt.isBlank(targetAddress) || !BluetoothAdapter.checkBluetoothAddress(targetAddress)) {
                throw new PrintException("PRINTER_NOT_SELECTED", "请先选择已配对的蓝牙打印机");
            }
            final Iterable<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            BluetoothDevice paired = null;
            for (final BluetoothDevice next : bondedDevices) {
                // Only classic or dual-mode bonded devices match; an LE-only device with this
                // address still ends in PRINTER_NOT_PAIRED.
                if (Checks.areEqual(next.getAddress(), targetAddress) && next.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    paired = next;
                    break;
                }
            }
            if (paired == null) {
                throw new PrintException("PRINTER_NOT_PAIRED", "打印机未配对或不支持经典蓝牙，请先在系统蓝牙设置中配对");
            }
            return paired;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void printViaSdk(PrintSession job, BluetoothDevice bluetoothDevice, RasterJob rasterJob) throws IOException {
        final MutableRef ref = new MutableRef();
        // SdkPrinterChannel.open(), made by XprinterConnectTask kind 1, stores the open connection
        // in ref.value during send, and the status query below needs it.
        new CompatibleSender(new PrinterStatusTask(this, job, 1), new PrinterInitCallback(this, job, 1))
                .send(rasterJob, job.config, new XprinterConnectTask(ref, bluetoothDevice, job, this));
        // Stage values end up in the details map, so a failure at this point reports
        // checking_status_after_send.
        job.config.stage = "checking_status_after_send";
        final IDeviceConnection connection = (IDeviceConnection) ref.value;
        if (connection == null) {
            throw new IllegalStateException("Required value was null.");
        }
        job.status = queryPrinterStatus(job, connection);
        job.config.stage = "sent";
    }

    public final Map queryPrinterStatus(PrintSession job, IDeviceConnection connection) {
        try {
            checkCancelled(job);
            // printerStatusII answers through StatusCallback, which fills atomicInteger and
            // releases the latch. This thread polls in 50 ms steps so it can still be cancelled
            // while it waits.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // -4 stays in place when the printer never reports a status.
            final AtomicInteger atomicInteger = new AtomicInteger(-4);
            new POSPrinter(connection).printerStatusII(new StatusCallback(atomicInteger, countDownLatch));
            final long deadline = SystemClock.elapsedRealtime() + 4500L;
            while (!countDownLatch.await(50L, TimeUnit.MILLISECONDS)) {
                checkCancelled(job);
                // After 4.5 s with no reply, the connection is closed and status -4 is returned
                // with connected=false, without throwing.
                if (SystemClock.elapsedRealtime() >= deadline) {
                    closeConnection(connection);
                    return PrinterStatus.buildStatus(-4, currentTimestamp(), false);
                }
            }
            checkCancelled(job);
            // connection.isConnect() is read after the reply, so the status records whether the
            // link survived the send.
            return PrinterStatus.buildStatus(atomicInteger.get(), currentTimestamp(), connection.isConnect());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void printBitmap(RasterBuffer buffer, Bitmap bitmap) throws PrintException, IOException {
        try {
            buffer.appendImage(bitmap.getWidth(), bitmap.getHeight(), new PixelReader(this, bitmap));
        } catch (IllegalArgumentException e) {
            throw new PrintException("INVALID_RECEIPT", "小票过长，请减少单据行数后重试");
        }
    }

    public final void printLogo(RasterBuffer rasterBuffer, byte[] logoBytes, int paperWidthPx, boolean isDoorReceipt) throws PrintException, IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, so an oversized image is rejected before any
        // pixels are allocated. Bytes that cannot be decoded leave a non-positive width and fail
        // the size check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length, options);
        // Example on 384 px paper: a 200x200 door logo passes, while a 200x180 one fails the
        // square rule and a 100x100 one fails the 128 px minimum. A normal logo may be up to
        // 384x256.
        final int maxHeightPx = isDoorReceipt ? 384 : 256;
        final int width = options.outWidth;
        // Door receipts need a square logo of at least 128 px.
        if (1 <= width
                && width <= paperWidthPx
                && 1 <= options.outHeight
                && options.outHeight <= maxHeightPx
                && (!isDoorReceipt || width == options.outHeight && width >= 128)) {
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
            if (decodeByteArray == null) {
                throw new PrintException("INVALID_RECEIPT", "小票 Logo 无法解码");
            }
            try {
                // The canvas spans the full paper width and adds 12 white rows below the logo. A
                // 200 px logo on 384 px paper is drawn at x = 92.
                final Bitmap paddedDrawerLogo = Bitmap.createBitmap(paperWidthPx, decodeByteArray.getHeight() + 12, Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(paddedDrawerLogo);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(decodeByteArray, (paperWidthPx - decodeByteArray.getWidth()) / 2.0f, 0.0f, null);
                    printBitmap(rasterBuffer, paddedDrawerLogo);
                } finally {
                    paddedDrawerLogo.recycle();
                }
            } finally {
                decodeByteArray.recycle();
            }
            return;
        }
        throw new PrintException("INVALID_RECEIPT", "小票 Logo 尺寸无效");
    }

    public final void finishPrintJob(PrintSession job, PrintException error) {
        // Runs at the end of every job. The connection is closed and the timeout cancelled before
        // the slot is released, so the next job cannot start while this link is still open.
        closeConnection(job.connection);
        Future timeoutFuture = job.timeout;
        if (timeoutFuture != null) timeoutFuture.cancel(false);
        synchronized (lock) {
            if (currentSession == job) currentSession = null;
        }
        final PrintException finalError = job.error;
        // An error stored by abortJob overrides the one passed in, so a timeout or cancel is
        // reported instead of the I/O error it caused.
        if (finalError != null) error = finalError;
        reportJobResult(job, error);
    }

    public final void reportJobResult(PrintSession job, PrintException error) {
        // The cancelled flag doubles as a delivered flag: only the first caller sets it, and
        // abortJob ignores jobs that have it set.
        if (!job.cancelled.compareAndSet(false, true)) return;
        Map details = MapUtils.mapOf(
                new KeyValue("stage", job.config.stage),
                new KeyValue("printMode", job.config.printMode),
                new KeyValue("testProfile", job.config.testProfile),
                new KeyValue("attempt", job.config.attempt),
                new KeyValue("totalBytes", job.config.totalBytes),
                new KeyValue("sentBytes", job.config.sentBytes),
                new KeyValue("writeStarted", job.config.writeStarted),
                new KeyValue("elapsedMs", SystemClock.elapsedRealtime() - job.startedAt),
                new KeyValue("nativeError", job.nativeError),
                new KeyValue("status", job.status)
        );
        if (error != null) {
            Log.w("ReceiptBluetooth", error.code + ": " + details);
        }
        // Delivery is posted to the main looper, so result callbacks run on the UI thread whatever
        // thread finished the job.
        this.mainHandler.post(new DeliveryRunnable(job, error, this, details));
    }

    public static void recordNativeError(PrintSession session, Exception e) {
        String name = e.getClass().getSimpleName();
        String message = e.getMessage();
        // Builds "SimpleName: message" and uses an empty message when the exception has none.
        String text = name + ": " + (message == null ? "" : message);
        // Tabs and line breaks become spaces so the text stays on one log line, and the result is
        // cut to 240 characters.
        String oneLine = Pattern.compile("[\\r\\n\\t]").matcher(text).replaceAll(" ");
        session.nativeError = oneLine.substring(0, Math.min(oneLine.length(), 240));
    }

    public final IDeviceConnection connectPrinter(PrintSession session, BluetoothDevice device) throws PrintException {
        checkCancelled(session);
        // Leave at least 600 ms between closing the previous connection and opening a new one.
        final long remainingDelay = 600L - (SystemClock.elapsedRealtime() - lastCloseTime);
        if (remainingDelay > 0) {
            waitDelay(session, remainingDelay);
        }
        POSConnect.init(this.activity.getApplicationContext());
        POSConnect.openLog(false);
        final IDeviceConnection connection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
        // Checking and storing under the lock that abortJob uses means a concurrent abort either
        // comes first and makes this throw, or later finds the connection and closes it.
        synchronized (this.lock) {
            checkCancelled(session);
            session.connection = connection;
        }
        session.config.stage = "connecting";
        session.config.printMode = "xprinterSdk";
        // A 12 s watchdog covers connectSync. It is always cancelled in finally, whether the
        // connect succeeds or fails.
        final Future watchdog = this.mainScheduler.schedule(new TimeoutRunnable(this, session, 1), 12L, TimeUnit.SECONDS);
        try {
            final boolean connected = connection.connectSync(device.getAddress(), new ConnectListener(28));
            checkCancelled(session);
            if (!connected) {
                throw new PrintException("BLUETOOTH_CONNECT_FAILED", "SDK 无法连接打印机，尚未发送；请检查电源和配对");
            }
        } catch (Exception e) {
            // Any failure, including a cancel seen after connecting, closes the new connection
            // before rethrowing, so no half-open link stays in the session.
            closeConnection(connection);
            throw e;
        } finally {
            watchdog.cancel(false);
        }
        return connection;
    }

    public static String currentTimestamp() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // several threads call this. The output is UTC ISO-8601 with milliseconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date());
    }

    public static byte[] buildCutCommand(String cutMode) {
        // "none" gives an empty array, so nothing is appended. A null argument throws here.
        if (cutMode.equals("none")) {
            return new byte[0];
        }
        // GS V cut command: "full" uses mode 65, anything else mode 66.
        return new byte[]{29, 86, cutMode.equals("full") ? (byte) 65 : (byte) 66, 0};
    }

    /**
     * Only exceptions other than these three types use the profile. With writeStarted set, an
     * IOException becomes BLUETOOTH_SEND_INTERRUPTED because paper may already have been printed.
     * At stage "encoding" it becomes INVALID_RECEIPT, and otherwise BLUETOOTH_CONNECT_FAILED. With
     * no profile the result is PRINT_FAILED.
     */
    public static PrintException toPrintError(Exception exc, DeviceConfig profile) {
        if (exc instanceof PrintException) {
            return (PrintException) exc;
        }
        if (exc instanceof SecurityException) {
            return new PrintException("BLUETOOTH_PERMISSION_DENIED", "蓝牙连接权限未开启，请在应用设置中允许“附近的设备”权限");
        }
        if (exc instanceof ActivityNotFoundException) {
            return new PrintException("SETTINGS_UNAVAILABLE", "此设备无法打开系统设置，请手动进入设置开启蓝牙或授权");
        }
        if (profile != null) {
            if (profile.writeStarted) {
                return new PrintException("BLUETOOTH_SEND_INTERRUPTED", "打印发送中断，可能已出纸；请检查后再补打");
            }
            if (Checks.areEqual(profile.stage, "encoding")) {
                return new PrintException("INVALID_RECEIPT", "生成小票失败，尚未发送；请查看打印记录");
            }
            return new PrintException("BLUETOOTH_CONNECT_FAILED", "打印机连接失败，尚未发送；请确认打印机空闲后重试");
        }
        return new PrintException("PRINT_FAILED", "蓝牙操作失败，请检查设备或查看打印记录");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure turns the cast into a no-op, so the original throwable leaves
        // unchanged. The declared return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
