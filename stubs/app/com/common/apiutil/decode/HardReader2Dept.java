/*
 * Stand-in for the Telpo SDK's hardware barcode reader (not served): it behaves as a reader that
 * is present. Open, mode changes and writes succeed (0); decoded codes reach the registered
 * listeners, which the host example and the tests call to play a scan. A host can make open fail
 * by setting openFailure.
 */
package com.common.apiutil.decode;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.common.callback.IDecodeReaderListener;

public final class HardReader2Dept {
    public static RuntimeException openFailure;
    public final List<IDecodeReaderListener> listeners = new ArrayList<>();
    public boolean open;

    public HardReader2Dept(Context context) {
    }

    public int open(int baudRate) {
        if (openFailure != null) throw openFailure;
        open = true;
        return 0;
    }

    public void close() {
        open = false;
    }

    public int setMode(int mode) {
        return open ? 0 : -1;
    }

    public int write(byte[] data, int length) {
        return open ? length : -1;
    }

    public int addHardReaderListener(IDecodeReaderListener listener) {
        listeners.add(listener);
        return 0;
    }

    public void removeHardReaderListener(IDecodeReaderListener listener) {
        listeners.remove(listener);
    }
}
