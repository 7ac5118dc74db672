/*
 * The SDK's log, written only while POSConnect.openLog turned it on; errors are always written.
 */
package net.posprinter.util;

import android.util.Log;

import java.util.List;

/**
 * Info and command logging are gated on one static flag, while error logging is not. logInfo uses
 * the "POSConnect" tag, and commands are written as hex dumps.
 */
public final class PosLog {
    /**
     * Read on every call, so setting it affects the next log line.
     */
    public static boolean debugEnabled;

    private PosLog() {
    }

    public static void logInfo(String message) {
        logInfoPair("POSConnect", message);
    }

    public static void logInfoPair(String tag, String message) {
        if (debugEnabled) Log.i(tag, message);
    }

    public static void logErrorPair(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logCommand(byte[] command) {
        if (debugEnabled) logInfo(ByteUtils.bytesToHex(command));
    }

    public static void logCommands(List<byte[]> commands) {
        // Returns before the loop, so no hex dumps are built while logging is off.
        if (!debugEnabled) return;
        for (byte[] command : commands) logCommand(command);
    }
}
