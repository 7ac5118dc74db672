/*
 * Launches the system package installer for an update file that has already been checked, after
 * confirming the request is still current and the app can show the installer. run reads activity
 * and rateLimiter from UpdateInstaller. It then checks a token, the activity's window state and
 * the install permission, in that order. Each path answers callback with either success or an
 * error code.
 */
package com.solnedor.erp.local;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import channel.ChannelCall;
import runtime.Checks;
import channel.ChannelResult;

import java.io.File;

/**
 * 启动系统安装确认，成功不代表安装完成，仅表示安装器已出现。
 */
public final class InstallUpdateTask implements Runnable {
    public final ChannelCall request;
    public final UpdateInstaller installer;
    public final long expectedToken;
    public final ChannelResult callback;
    public final File apkFile;

    public InstallUpdateTask(final ChannelCall request, final UpdateInstaller installer, final long expectedToken,
                             final ChannelResult callback, final File apkFile) {
        this.request = request;
        this.installer = installer;
        this.expectedToken = expectedToken;
        this.callback = callback;
        this.apkFile = apkFile;
    }

    @Override
    public void run() {
        final MainActivity activity = installer.activity;
        // Only the installUpdate method does any work; any other method gets a success reply and
        // nothing else.
        if (Checks.areEqual(request.method, "installUpdate")) {
            // The token captured when this task was built must still equal the AtomicLong held in
            // rateLimiter; if that value has moved on since, this confirmation is treated as
            // stale.
            if (expectedToken != installer.rateLimiter.generation.get()) {
                callback.error("APP_NOT_ACTIVE", "旧安装确认已失效，请重新确认", null);
                return;
            }
            // Requires a live activity that holds window focus, so the installer is never launched
            // while the app is closing or not in front.
            if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) {
                callback.error("APP_NOT_ACTIVE", "请返回应用后再次确认安装", null);
                return;
            }
            // On API 26+ the user must have allowed this app to request package installs; below 26
            // this check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                callback.error("INSTALL_PERMISSION_REQUIRED", "请先允许此 App 安装更新", null);
                return;
            }
            try {
                // The file is exposed through the FileProvider authority packageName plus
                // .app_updates rather than as a file path, and the read grant lets the installer
                // open it.
                final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".app_updates", apkFile);
                final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData carries the same Uri so the read-permission grant also travels with the
                // clip.
                intent.setClipData(ClipData.newRawUri("app update", uri));
                activity.startActivity(intent);
                callback.success(null);
            } catch (Exception exception) {
                // Any failure while building or starting the intent, such as a file outside the
                // provider's paths or no activity to handle it, is reported as
                // INSTALL_OPEN_FAILED.
                callback.error("INSTALL_OPEN_FAILED", "无法打开系统安装确认", null);
            }
        } else callback.success(null);
    }
}
