/*
 * Sends a fixed channel reply chosen by an integer outcome; as a Runnable it replies on whichever
 * thread runs it, such as a Handler's looper.
 */
package com.solnedor.erp.local;

import channel.ChannelResult;

/**
 * 回传结果：0 为安装包校验失败，1 为成功，其他为备份认证失败。
 */
public final class ErrorCallbackTask implements Runnable {
    public final int outcome;
    public final ChannelResult callback;

    public ErrorCallbackTask(final ChannelResult callback, final int outcome) {
        this.outcome = outcome;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (outcome) {
            case 0:
                callback.error("INVALID_APK", "安装包无法安全校验", null);
                return;
            case 1:
                callback.success(null);
                return;
            // Every value other than 0 and 1 lands here; EncryptedFileTask posts 2 for a failed
            // copy.
            default:
                callback.error("BACKUP_CRYPTO_FAILED", "Backup authentication failed", null);
        }
    }
}
