/*
 * Main activity that sends hardware keys, activity results and permission results to the scanner,
 * key-store and Bluetooth printer helpers it holds. A scan-key press goes to the barcode scanner.
 * Results for three request codes finish or cancel a pending key-store operation. The Bluetooth
 * permission result either runs the printer's deferred action or fails it. Pausing, losing focus
 * and being destroyed all bump the update installer's rate-limiter counter. On destroy the
 * activity also shuts down executors and closes the printer before it clears the fields.
 */
package com.solnedor.erp.local;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import base.BaseActivity;
import channel.BinaryMessenger;
import channel.ChannelResult;
import channel.StreamHandler;
import util.HexCodec;
import core.LazyValue;
import crypto.tink.AndroidHelper;
import handler.HandlerHolder;
import functions.Job;
import plugin.ResultSink;
import runtime.Checks;
import app.certs.KeysetStore;
import strings.StringUtils;
import sunmi.SunmiPrinterHandler;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;
    public final LazyValue lazyUpdater = new LazyValue(new BackupTask2(0, this));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BluetoothReceiptPrinter printer;
    public KeysetStore keysetStore;
    public ResultSink resultSink;
    public HandlerHolder handlerHolder;
    public TelpoBarcodeScanner telpoBarcodeScanner;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Creates the printer, the fiscal key store, the scanner and the file-protect holder, and
     * registers every channel the Dart side calls.
     */
    @Override
    public void configureFlutterEngine(BinaryMessenger messenger) {
        this.printer = new BluetoothReceiptPrinter(this);
        KeysetStore keystores = new KeysetStore();
        keystores.context = this;
        keystores.keysetName = this.mainHandler;
        keystores.prefName = Executors.newSingleThreadExecutor();
        this.keysetStore = keystores;
        this.telpoBarcodeScanner = new TelpoBarcodeScanner(this);
        this.handlerHolder = new HandlerHolder(this.mainHandler, Executors.newSingleThreadExecutor());
        messenger.setMethodCallHandler("com.solnedor.erp.local/printer", this.printer);
        messenger.setMethodCallHandler("com.solnedor.erp.local/fiscal", new FiscalChannelHandler(this, 0));
        messenger.setMethodCallHandler("com.solnedor.erp.local/app", new FiscalChannelHandler(this, 1));
        messenger.setMethodCallHandler("com.solnedor.erp.local/scanner", new FiscalChannelHandler(this, 2));
        messenger.setMethodCallHandler("com.solnedor.erp.local/pdf", new AndroidHelper((byte) 0, 15));
        messenger.setMethodCallHandler("com.solnedor.erp.local/file_protect", this.handlerHolder);
        messenger.setMethodCallHandler("com.solnedor.erp.local/sunmi_printer", new SunmiPrinterHandler(this));
        messenger.setStreamHandler("com.solnedor.erp.local/scanner_codes", new StreamHandler() {
            @Override
            public void onListen(Object arguments, ResultSink events) {
                telpoBarcodeScanner.session = events;
            }

            @Override
            public void onCancel(Object arguments) {
                new ScannerCleanup(MainActivity.this, 0).reset();
            }
        });
        messenger.setStreamHandler("com.solnedor.erp.local/scan_key", new StreamHandler() {
            @Override
            public void onListen(Object arguments, ResultSink events) {
                resultSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                new ScannerCleanup(MainActivity.this, 1).reset();
            }
        });
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        Checks.checkNotNullParameter("event", event);
        // A key counts as the scan key when either its key code or its scan code is 753.
        boolean telpoScanKey = event.getKeyCode() == 753 || event.getScanCode() == 753;
        // Action 0 is ACTION_DOWN. Requiring repeat count 0 makes each physical press act once, so
        // auto-repeat does not fire it again.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && telpoScanKey) {
            Log.i(
                    "TelpoBarcodeScanner",
                    StringUtils.joinInts(
                                    event.getKeyCode(),
                                    event.getScanCode(),
                                    "Scan key pressed keyCode=",
                                    " scanCode=",
                                    " scannerActive=")
                            .append(this.telpoBarcodeScanner.scannerActive)
                            .toString());
            // An inactive scanner is not triggered; instead, a task is posted to the main looper.
            if (this.telpoBarcodeScanner.scannerActive) {
                this.telpoBarcodeScanner.triggerScan();
            } else {
                final int keyCode = event.getKeyCode();
                this.mainHandler.post(() -> {
                    if (this.resultSink != null) this.resultSink.success(keyCode);
                });
            }
        }
        // The event always goes on to the superclass, so normal key handling still runs for the
        // scan key too.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no key store, every result goes to the default handling.
        KeysetStore keystores = this.keysetStore;
        if (keystores == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Only codes 7511, 7512 and 7513 belong to the key store. If no result is pending, the
        // intent is dropped without calling the superclass.
        if (requestCode == 7511 || requestCode == 7512 || requestCode == 7513) {
            ChannelResult result = (ChannelResult) keystores.masterKeyUri;
            Uri pickedUri = null;
            if (result == null) {
                return;
            }
            if (data != null) {
                pickedUri = data.getData();
            }
            Uri uri = pickedUri;
            // resultCode -1 is RESULT_OK. A cancel or a missing Uri wipes the held character
            // array, clears all pending state and completes the result with false for 7512 and
            // null for the other two codes.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                char[] snapshot = (char[]) keystores.masterKey;
                if (snapshot != null) {
                    HexCodec.wipe(snapshot);
                }
                keystores.masterKeyUri = null;
                keystores.masterKey = null;
                keystores.keysetHandle = "";
                keystores.keysetHandleCache = null;
                result.success(requestCode == 7512 ? Boolean.FALSE : null);
                return;
            }
            // The pending values are copied into locals and the store's fields are cleared before
            // the background task is queued. A later request therefore starts from empty state,
            // and only the task receives the character array and file.
            char[] snapshot = (char[]) keystores.masterKey;
            String name = (String) keystores.keysetHandle;
            File directory = (File) keystores.keysetHandleCache;
            keystores.masterKeyUri = null;
            keystores.masterKey = null;
            keystores.keysetHandle = "";
            keystores.keysetHandleCache = null;
            keystores.runAsync(result, new BackupTask(requestCode, keystores, uri, snapshot, name, directory));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        ((UpdateInstaller) this.lazyUpdater.getValue()).rateLimiter.generation.incrementAndGet();
        // ExecutorService.shutdown rejects new submissions but lets tasks already queued finish.
        // Each field is nulled after its executor is shut down.
        HandlerHolder handlerholder = this.handlerHolder;
        if (handlerholder != null) {
            handlerholder.executor.shutdown();
        }
        this.handlerHolder = null;
        KeysetStore keystores = this.keysetStore;
        // Pending key-store work gets an interruption code and message through reset before the
        // executor held in prefName is shut down.
        if (keystores != null) {
            keystores.reset("FISCAL_INTERRUPTED", "\u6587\u4ef6\u64cd\u4f5c\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c");
            ((ExecutorService) keystores.prefName).shutdown();
        }
        this.keysetStore = null;
        BluetoothReceiptPrinter printer = this.printer;
        if (printer != null) {
            printer.closePrinter();
        }
        this.printer = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        ((UpdateInstaller) this.lazyUpdater.getValue()).rateLimiter.generation.incrementAndGet();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Checks.checkNotNullParameter("permissions", permissions);
        Checks.checkNotNullParameter("grantResults", grantResults);
        BluetoothReceiptPrinter bluetoothReceiptPrinter = this.printer;
        // 5801 is the printer's permission request code. Any other code, or no printer, goes to
        // the superclass.
        if (bluetoothReceiptPrinter == null || requestCode != 5801) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The in-progress flag is cleared on every 5801 result, even when nothing is pending or
        // the printer has been closed.
        bluetoothReceiptPrinter.permissionRequestActive = false;
        PendingPermission pendingPermission = bluetoothReceiptPrinter.pendingPermission;
        if (pendingPermission == null) {
            return;
        }
        // The pending request is taken only once. A closed printer drops it without answering its
        // result.
        bluetoothReceiptPrinter.pendingPermission = null;
        if (bluetoothReceiptPrinter.closed) {
            return;
        }
        // Granting needs a non-empty grantResults and every requested permission checking as 0
        // (PERMISSION_GRANTED) now. The grantResults values themselves are not read.
        boolean granted = grantResults.length != 0;
        for (String permission : pendingPermission.permissions) {
            if (!granted || bluetoothReceiptPrinter.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        // When granted, the deferred action runs here on the calling thread. Any exception is
        // turned into a print error whose code and message go to the pending result.
        if (granted) {
            ChannelResult channelResult = pendingPermission.result;
            Job job = pendingPermission.action;
            try {
                job.execute();
                return;
            } catch (Exception error) {
                PrintException printException = BluetoothReceiptPrinter.toPrintError(error, null);
                channelResult.error(printException.code, printException.getMessage(), null);
                return;
            }
        }
        boolean permanentlyDenied = false;
        // From API 31 on, a permission that is still denied with no rationale to show counts as
        // permanently denied. Below 31 the flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String permission : pendingPermission.permissions) {
                if (bluetoothReceiptPrinter.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        && !bluetoothReceiptPrinter.activity.shouldShowRequestPermissionRationale(permission)) {
                    permanentlyDenied = true;
                    break;
                }
            }
        }
        // The details map repeats the permanentlyDenied flag next to the error code.
        pendingPermission.result.error(
                permanentlyDenied ? "BLUETOOTH_PERMISSION_PERMANENTLY_DENIED" : "BLUETOOTH_PERMISSION_DENIED",
                permanentlyDenied
                  ? "\u84dd\u7259\u8fde\u63a5\u6743\u9650\u672a\u5f00\u542f\uff0c\u8bf7\u5728\u5e94\u7528\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u201c\u9644\u8fd1\u7684\u8bbe\u5907\u201d\u6743\u9650"
                  : "\u9700\u8981\u5141\u8bb8\u201c\u9644\u8fd1\u7684\u8bbe\u5907\u201d\u6743\u9650\u624d\u80fd\u8fde\u63a5\u84dd\u7259\u6253\u5370\u673a",
                Collections.singletonMap("permanentlyDenied", permanentlyDenied));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Only losing focus bumps the counter; gaining focus does not.
        if (!hasFocus) {
            ((UpdateInstaller) this.lazyUpdater.getValue()).rateLimiter.generation.incrementAndGet();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
