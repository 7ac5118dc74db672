/*
 * Receives decoded bytes from the reader, turns them into a cleaned code string and posts a task
 * carrying the scanner and the code to the scanner's main-looper handler.
 */
package com.solnedor.erp.local;

import android.util.Log;

import tasks.UdpConfigTask;
import text.Encodings;

import com.common.callback.IDecodeReaderListener;

public final class ScannerReaderListener implements IDecodeReaderListener {
    final TelpoBarcodeScanner scanner;

    public ScannerReaderListener(TelpoBarcodeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onRecvData(byte[] data) {
        if (data != null) {
            Log.i("TelpoBarcodeScanner", "DecodeReader received " + data.length + " bytes");
            String rawCode = new String(data, Encodings.TEXT_CHARSET);
            // Drop NUL characters, then strip spaces and control characters at both ends
            String code = rawCode.replace("\0", "").trim();
            // Null data, or a code that is empty after cleaning (for example only NULs and
            // spaces), is ignored and nothing is posted.
            if (code.length() == 0) {
                return;
            }

            scanner.handler.post(new UdpConfigTask(4, scanner, code));
        }
    }
}
