/*
 * Runs one file copy through FileCipher.copyBackup, protecting when the call method is protect and
 * unprotecting for any other method. It then posts the result to the holder's Handler as an
 * ErrorCallbackTask, so the reply goes out on that handler's thread.
 */
package com.solnedor.erp.local;

import android.os.Handler;

import channel.ChannelCall;
import handler.HandlerHolder;
import runtime.Checks;
import channel.ChannelResult;

import java.io.File;
import java.util.Arrays;

/**
 * 按调用方法对文件加密保护或解除保护，结束后清零密钥并回调结果。
 */
public final class EncryptedFileTask implements Runnable {
    public final ChannelCall request;
    public final String sourcePath;
    public final String targetPath;
    public final byte[] key;
    public final HandlerHolder holder;
    public final ChannelResult callback;

    public EncryptedFileTask(final ChannelCall request, final String sourcePath,
                             final String targetPath, final byte[] key,
                             final HandlerHolder holder, final ChannelResult callback) {
        this.request = request;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.key = key;
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Handler handler = holder.handler;
        try {
            try {
                if (Checks.areEqual(request.method, "protect"))
                    FileCipher.copyBackup(new File(sourcePath), new File(targetPath), key, true);
                else FileCipher.copyBackup(new File(sourcePath), new File(targetPath), key, false);
                // Outcome 1 reports success; any Exception posts outcome 2, which
                // ErrorCallbackTask maps to BACKUP_CRYPTO_FAILED.
                handler.post(new ErrorCallbackTask(callback, 1));
            } catch (final Exception exception) {
                handler.post(new ErrorCallbackTask(callback, 2));
            }
        } finally {
            // The key array is zeroed on every exit, including errors, so the caller's array holds
            // only zeros afterwards and must not be reused.
            Arrays.fill(key, (byte) 0);
        }
    }
}
