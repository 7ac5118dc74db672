package com.solnedor.erp.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.common.apiutil.decode.HardReader2Dept;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final String SCANNER = "com.solnedor.erp.local/scanner";

    @After
    public void readerOpensAgain() {
        HardReader2Dept.openFailure = null;
    }

    private static void pressScanKey(Host host) {
        host.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 753, 0, 0, 0, 753));
        host.pass(20);
    }

    @Test
    public void startTriggerAndStopDriveTheReader() {
        Host host = new Host();
        assertEquals("ok {\"triggered\":false,\"message\":\"\u786c\u4ef6\u626b\u7801\u672a\u542f\u52a8\"}",
                host.call(SCANNER, "triggerHardwareScanner", null).text);
        assertEquals("ok {\"supported\":true,\"started\":true,\"message\":\"\u786c\u4ef6\u626b\u7801\u5df2\u542f\u52a8\"}",
                host.call(SCANNER, "startHardwareScanner", null).text);
        HardReader2Dept reader = host.activity.telpoBarcodeScanner.reader;
        host.call(SCANNER, "startHardwareScanner", null);
        assertTrue(reader == host.activity.telpoBarcodeScanner.reader);
        assertEquals(true, ((Map) host.call(SCANNER, "triggerHardwareScanner", null).value).get("triggered"));
        assertEquals(SystemClock.elapsedRealtime(), host.activity.telpoBarcodeScanner.lastTriggerTime);
        assertEquals("ok null", host.call(SCANNER, "stopHardwareScanner", null).text);
        assertEquals(false, reader.open);
        assertEquals(0, reader.listeners.size());
        assertEquals(false, ((Map) host.call(SCANNER, "triggerHardwareScanner", null).value).get("triggered"));
    }

    @Test
    public void aReaderThatFailsToOpenLeavesTheScannerStopped() {
        Host host = new Host();
        HardReader2Dept.openFailure = new IllegalStateException("no reader");
        assertEquals("ok {\"supported\":true,\"started\":false,\"message\":\"no reader\"}",
                host.call(SCANNER, "startHardwareScanner", null).text);
        assertEquals(false, host.activity.telpoBarcodeScanner.scannerActive);
    }

    @Test
    public void scannedCodesReachTheListenerCleanedUntilItCancels() {
        Host host = new Host();
        host.call(SCANNER, "startHardwareScanner", null);
        host.listen("com.solnedor.erp.local/scanner_codes");
        host.activity.telpoBarcodeScanner.listener.onRecvData(" 8412345\u0000678\r\n".getBytes(StandardCharsets.UTF_8));
        host.activity.telpoBarcodeScanner.listener.onRecvData("\u0000 ".getBytes(StandardCharsets.UTF_8));
        host.pass(20);
        assertEquals("[event com.solnedor.erp.local/scanner_codes \"8412345678\"]", host.events.toString());
        host.activity.getMessenger().cancel("com.solnedor.erp.local/scanner_codes", null);
        host.activity.telpoBarcodeScanner.listener.onRecvData("1".getBytes(StandardCharsets.UTF_8));
        host.pass(20);
        assertEquals(1, host.events.size());
    }

    @Test
    public void scanKeyTriggersAnActiveScannerOrElseIsSentAsAnEvent() {
        Host host = new Host();
        host.listen("com.solnedor.erp.local/scan_key");
        pressScanKey(host);
        assertEquals("[event com.solnedor.erp.local/scan_key 753]", host.events.toString());
        host.call(SCANNER, "startHardwareScanner", null);
        long started = host.activity.telpoBarcodeScanner.lastTriggerTime;
        host.pass(1000);
        pressScanKey(host);
        assertEquals(1, host.events.size());
        assertTrue(host.activity.telpoBarcodeScanner.lastTriggerTime > started);
        host.activity.getMessenger().cancel("com.solnedor.erp.local/scan_key", null);
        assertEquals(null, host.activity.resultSink);
    }
}
