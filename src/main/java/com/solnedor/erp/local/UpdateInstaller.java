/*
 * Checks a downloaded update package against caller-supplied identity values before it reaches the
 * system installer, and reports the running app's own identity. validateCachedApk reads its
 * arguments from a ChannelCall. It runs path, size, hash, package, version, SDK and signer checks
 * in that order and returns the canonical file only if every check passes. Each rejection goes
 * through fail, which throws an ErrorCodeException carrying a code and a message.
 * getSignerSha256 is shared by the version report and the signer check. InstallUpdateTask reads
 * activity and rateLimiter from this object.
 */
package com.solnedor.erp.local;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import channel.ChannelCall;
import core.KeyValue;
import runtime.Checks;
import limits.RateLimiter;
import resources.ResourceCloser;
import util.HexCodec;
import collections.MapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** 校验应用更新包并提供当前应用版本信息；安装由系统安装确认完成。 */
public final class UpdateInstaller {
    /**
     * Matches a file name of exactly 64 lowercase hex digits plus .apk; validateCachedApk also
     * requires that name to equal the expected SHA-256 plus .apk.
     */
    private static final String APK_FILE_PATTERN = "[0-9a-f]{64}\\.apk";
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";

    public final MainActivity activity;
    public final Handler handler;
    public final RateLimiter rateLimiter;

    public UpdateInstaller(final MainActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        rateLimiter = new RateLimiter();
    }

    /** 返回当前已安装应用的身份与构建信息。 */
    public Map buildVersionInfo() throws
            PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, ErrorCodeException {
        // Requests signing-certificate data on API 28+ and the older signature list below that,
        // matching the branch in getSignerSha256 that reads signingInfo or signatures.
        final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        return MapUtils.mapOf(
                new KeyValue("packageName", activity.getPackageName()),
                // versionName 为空时回退为 0.0.8
                new KeyValue("version", packageInfo.versionName != null ? packageInfo.versionName : "0.0.8"),
                new KeyValue("build", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode),
                new KeyValue("androidSdk", Build.VERSION.SDK_INT),
                new KeyValue("signerSha256", getSignerSha256(packageInfo)),
                // 构建标志固定为 false
                new KeyValue("debug", Boolean.FALSE),
                new KeyValue("preBuild", Boolean.FALSE),
                new KeyValue("devBuild", Boolean.FALSE),
                new KeyValue("testUpgrade", Boolean.FALSE)
        );
    }

    /**
     * Returns the hex SHA-256 of the single certificate that signed the package. Missing signing
     * data, zero signers or more than one signer all throw SIGNER_MISMATCH.
     */
    public static String getSignerSha256(final PackageInfo packageInfo) throws
            NoSuchAlgorithmException, IOException, ErrorCodeException {
        final Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (packageInfo.signingInfo != null ? packageInfo.signingInfo.getApkContentsSigners() : null)
                : packageInfo.signatures;
        if (signatures == null || signatures.length != 1) {
            throw new ErrorCodeException("SIGNER_MISMATCH", "不支持的签名身份");
        }
        return HexCodec.encode(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
    }

    /** 校验内部更新缓存中的安装包，通过后返回其规范路径文件。 */
    public File validateCachedApk(final ChannelCall call) {
        // Every failure is caught below and rethrown unchanged through sneakyThrow, so callers see
        // the original type even though none is declared. This covers fail's ErrorCodeException,
        // IOException from canonicalization and NoSuchAlgorithmException.
        try {
            final String path = (String) call.argument("path");
            if (path == null) {
                fail("INVALID_APK", "缺少更新缓存");
                return null;
            }
            // Both paths are canonicalized first, so .. segments and symbolic links are resolved
            // before the parent comparison. For example, cache/app_updates/../x.apk resolves to
            // cache/x.apk and is rejected.
            final File updateDirectory = new File(activity.getCacheDir(), "app_updates").getCanonicalFile();
            final File apkFile = new File(path).getCanonicalFile();
            if (!Checks.areEqual(apkFile.getParentFile(), updateDirectory)
                    || !Pattern.compile(APK_FILE_PATTERN).matcher(apkFile.getName()).matches() || !apkFile.isFile()) {
                fail("INVALID_APK", "只能安装已校验的内部更新缓存");
                return null;
            }
            final String expectedPackageName = (String) call.argument("packageName");
            final Number versionCodeValue = (Number) call.argument("versionCode"),
                    minSdkValue = (Number) call.argument("minSdk"), fileSizeValue = (Number) call.argument("fileSize");
            // Absent numeric arguments default to 0, which the later range checks reject for size
            // and minSdk, since both must be at least 1.
            final long expectedVersionCode = versionCodeValue != null ? versionCodeValue.longValue() : 0;
            final int minimumAndroidSdk = minSdkValue != null ? minSdkValue.intValue() : 0;
            final long expectedFileSize = fileSizeValue != null ? fileSizeValue.longValue() : 0;
            final String sha256Value = (String) call.argument("sha256"),
                    signerSha256Value = (String) call.argument("signerSha256");
            // Expected hashes are lowercased with Locale.ROOT so mixed-case input compares against
            // the lowercase pattern and file name; a missing hash becomes an empty string and
            // fails the pattern.
            final String expectedSha256 = (sha256Value != null ? sha256Value : "").toLowerCase(Locale.ROOT),
                    expectedSignerSha256 = (signerSha256Value != null ? signerSha256Value : "").toLowerCase(Locale.ROOT);
            if (!Checks.areEqual(expectedPackageName, activity.getPackageName())) {
                fail("PACKAGE_MISMATCH", "更新包身份不符");
                return null;
            }
            // The size must lie in 1..268,435,456 bytes (256 MiB) and equal the file's real
            // length; for example, a declared 10,000,000 with a 9,999,999-byte file fails.
            if (expectedFileSize < 1 || expectedFileSize > 256 * 1024 * 1024
                    || apkFile.length() != expectedFileSize) {
                fail("SIZE_MISMATCH", "更新包长度不符");
                return null;
            }
            // This cheap name check runs before hashing: the file must be named exactly the
            // expected 64-digit hash followed by .apk.
            if (!Pattern.compile(SHA256_PATTERN).matcher(expectedSha256).matches()
                    || !Checks.areEqual(apkFile.getName(), expectedSha256 + ".apk")) {
                fail("SHA_MISMATCH", "更新缓存标识不符");
                return null;
            }
            // Streams the file through SHA-256 in 64 KiB chunks. On a read error the stream is
            // closed with that error as primary and the error is rethrown; otherwise the stream is
            // closed normally after the loop.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final FileInputStream fileInput = new FileInputStream(apkFile);
            try {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = fileInput.read(buffer)) >= 0) digest.update(buffer, 0, read);
            } catch (final Throwable throwable) {
                try { throw throwable; } finally { ResourceCloser.closeSuppressed(fileInput, throwable); }
            }
            fileInput.close();
            // The computed digest must match the expected hash text, which is also the file name,
            // so altered file contents fail here even when the name is right.
            if (!Checks.areEqual(HexCodec.encode(digest.digest()), expectedSha256)) {
                fail("SHA_MISMATCH", "更新包校验失败");
                return null;
            }
            final PackageManager packageManager = activity.getPackageManager();
            // getPackageArchiveInfo returns null for a file the package manager cannot parse. The
            // same signing flag is used as for the installed lookup, so both signer hashes are
            // read the same way.
            final PackageInfo updateInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (updateInfo == null) {
                fail("INVALID_APK", "不是有效 Android 安装包");
                return null;
            }
            final PackageInfo installedInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            final long updateVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? updateInfo.getLongVersionCode() : updateInfo.versionCode;
            final long installedVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? installedInfo.getLongVersionCode() : installedInfo.versionCode;
            // Branches run in order and the first failure throws. For example, with installed 41,
            // an argument of 42 and a package of 42 passes, while an argument of 41 or a package
            // of 43 fails VERSION_NOT_NEWER. minSdk must equal the argument exactly and not exceed
            // the device SDK. Both the update's signer and the installed signer must equal the
            // expected signer hash.
            if (!Checks.areEqual(updateInfo.packageName, activity.getPackageName()))           fail("PACKAGE_MISMATCH", "更新包名不符");
            else if (updateVersionCode != expectedVersionCode || expectedVersionCode <= installedVersionCode) fail("VERSION_NOT_NEWER", "更新构建号无效或不大于已安装版本");
            else if (updateInfo.applicationInfo == null)                                       fail("INVALID_APK", "缺少最低系统版本");
            else if (minimumAndroidSdk < 1
                    || updateInfo.applicationInfo.minSdkVersion != minimumAndroidSdk
                    || updateInfo.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)       fail("SDK_INCOMPATIBLE", "设备系统版本不兼容");
            else if (!Checks.areEqual(getSignerSha256(updateInfo), expectedSignerSha256)
                    || !expectedSignerSha256.equals(getSignerSha256(installedInfo)))           fail("SIGNER_MISMATCH", "更新签名不符；保留原安装包及数据");
            else return apkFile;
            return null;
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Always throws, so no code after a call to it runs.
     */
    public static void fail(final String code, final String message) throws ErrorCodeException {
        throw new ErrorCodeException(code, message);
    }

    /** 不声明受检异常地原样重新抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...); the method
        // never returns.
        throw (T) throwable;
    }
}
