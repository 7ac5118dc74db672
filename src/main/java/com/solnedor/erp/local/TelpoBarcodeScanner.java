/*
 * Drives a hardware barcode reader for the activity. triggerScan sends a trigger after a minimum
 * gap and reports a triggered/message map. stop detaches the listener, closes the reader and
 * resets state. setPowerLevel switches decode power through the platform power control and only
 * logs the outcome. The reader, listener and active flag are shared by these methods, and decoded
 * data comes back through the registered listener, which posts to the main-looper handler created
 * here.
 */
package com.solnedor.erp.local;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import collections.MapUtils;
import core.KeyValue;
import core.ResultUtils;
import plugin.ResultSink;
import runtime.Checks;

import com.common.apiutil.decode.HardReader2Dept;
import com.common.apiutil.powercontrol.PowerControl;

import java.util.Map;

public final class TelpoBarcodeScanner {
    public static final byte[] TRIGGER_COMMAND = {22, 84, 13};
    public final MainActivity activity;
    public final Handler handler;
    public HardReader2Dept reader;
    public ScannerReaderListener listener;
    /**
     * triggerScan sends nothing unless this is true and a reader is set. stop resets it to false.
     */
    public boolean scannerActive;
    /**
     * Holds an elapsedRealtime value. 0, as set by stop, makes triggerScan skip its wait.
     */
    public long lastTriggerTime;
    public ResultSink session;

    public TelpoBarcodeScanner(MainActivity activity) {
        Checks.checkNotNullParameter("activity", activity);
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each teardown step is wrapped on its own, so a failure to remove the listener still lets
     * close run. Both failures are ignored.
     */
    public final void stop() {
        HardReader2Dept reader = this.reader;
        if (reader != null) {
            ScannerReaderListener listener = this.listener;
            if (listener != null) {
                try {
                    reader.removeHardReaderListener(listener);
                } catch (Throwable throwable) {
                }
            }

            try {
                reader.close();
            } catch (Throwable throwable) {
            }
        }

        // The fields are cleared even when the reader was already null, so repeated calls leave
        // the same state.
        this.reader = null;
        this.listener = null;
        this.scannerActive = false;
        this.lastTriggerTime = 0L;
    }

    /**
     * Any throwable from PowerControl is kept as a value, not rethrown. A non-failure result is
     * logged as an int, and a failure is logged as a warning with its exception.
     */
    public final void setPowerLevel(int power) {
        Object result;
        try {
            result = new PowerControl(this.activity).decodePower(power);
        } catch (Throwable throwable) {
            result = ResultUtils.failure(throwable);
        }
        if (!(result instanceof ResultUtils.Failure)) {
            Log.i("TelpoBarcodeScanner", "decodePower(" + power + ") result=" + ((Number)result).intValue());
        }
        result = ResultUtils.exceptionOf(result);
        if (result != null) {
            Log.w("TelpoBarcodeScanner", "decodePower(" + power + ") failed", (Throwable)result);
        }
    }

    public final Map triggerScan() {
        try {
            HardReader2Dept reader = this.reader;
            // Without an active reader, the method returns a not-triggered map and never touches
            // the device.
            if (!this.scannerActive || reader == null) {
                Log.w("TelpoBarcodeScanner", "Scan key pressed before scanner active");
                return MapUtils.mapOf(new KeyValue[] { new KeyValue("triggered", false), new KeyValue("message", "硬件扫码未启动") });
            }
            long lastTrigger = this.lastTriggerTime;
            // This keeps at least 260 ms between triggers. If the last one was 100 ms ago, the
            // thread sleeps 160 ms.
            if (lastTrigger > 0L) {
                long remain = 260L - (SystemClock.elapsedRealtime() - lastTrigger);
                if (remain > 0L) {
                    Thread.sleep(remain);
                }
            }

            // MIN_VALUE means no write has returned a code yet.
            int result = Integer.MIN_VALUE;
            Throwable throwable = null;
            TriggerCommandResult triggerCommandResult = null;
            // Runs up to four attempts (i = 1 to 4). Each attempt resets to mode 0, waits 60 ms
            // and sets mode 1, and a non-negative setMode counts as success. Otherwise the three
            // trigger bytes are written, and a non-negative write counts as success.
            for (int i = 1; i < 5; ++i) {
                try {
                    int resetCode = reader.setMode(0);
                    Log.i("TelpoBarcodeScanner", "HardReader2Dept reset trigger attempt=" + i + " result=" + resetCode);
                    Thread.sleep(60L);
                    int setMode = reader.setMode(1);
                    Log.i("TelpoBarcodeScanner", "HardReader2Dept setMode attempt=" + i + " result=" + setMode);
                    if (setMode >= 0) {
                        triggerCommandResult = new TriggerCommandResult("扫码指令已发送", true);
                        break;
                    }
                    result = reader.write(TRIGGER_COMMAND, 3);
                    Log.i("TelpoBarcodeScanner", "HardReader2Dept write trigger attempt=" + i + " result=" + result);
                    if (result >= 0) {
                        triggerCommandResult = new TriggerCommandResult("扫码指令已发送", true);
                        break;
                    }
                } catch (Throwable caught) {
                    // Only the latest exception is kept, and the loop moves on to the next
                    // attempt.
                    throwable = caught;
                    Log.e("TelpoBarcodeScanner", "Trigger scan command failed attempt=" + i, throwable);
                }
                // There is a 140 ms pause between attempts but none after the fourth.
                if (i < 4) {
                    Thread.sleep(140L);
                }
            }
            // The gap to the next trigger counts from this one.
            this.lastTriggerTime = SystemClock.elapsedRealtime();
            if (triggerCommandResult == null) {
                String message;
                // The failure text uses the last exception's message. Without one, it is built
                // from the last write return code, which is still MIN_VALUE if no write completed.
                if (throwable == null || (message = throwable.getMessage()) == null) {
                    message = "扫码指令发送失败，设备返回码 " + result;
                }
                triggerCommandResult = new TriggerCommandResult(message, false);
            }
            if (triggerCommandResult.success) {
                return MapUtils.mapOf(new KeyValue[] { new KeyValue("triggered", true), new KeyValue("message", "扫码指令已发送") });
            } else {
                return MapUtils.mapOf(new KeyValue[] { new KeyValue("triggered", false), new KeyValue("message", triggerCommandResult.message) });
            }
        } catch (Throwable undeclared) {
            // An InterruptedException from the sleeps reaches the caller unchanged.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
