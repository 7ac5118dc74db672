/*
 * Dispatches method calls from MainActivity by method name, with kind selecting one of three
 * groups: kind 0 handles fiscal operations on the activity's KeysetStore, kind 1 handles app info,
 * device model, outbound web links and update installation, and any other kind drives the
 * activity's TelpoBarcodeScanner. Longer fiscal work goes to KeysetStore.runAsync with an
 * AeatOperation or BackupTask2. The three file-picker methods store res and their inputs on
 * KeysetStore fields and start a system document picker, so res is not answered here. Update
 * installs run on a new thread tied to a generation counter that invalidatePendingInstall
 * increments. A null or unknown method name falls through to res.notImplemented().
 */
package com.solnedor.erp.local;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.common.apiutil.decode.HardReader2Dept;
import com.common.apiutil.util.SDKUtil;

import app.certs.KeysetStore;
import channel.ChannelCall;
import channel.ChannelHandler;
import channel.ChannelResult;
import collections.Lists;
import collections.MapUtils;
import core.KeyValue;
import core.ResultUtils;
import core.Unit;
import limits.RateLimiter;
import runtime.Checks;
import tasks.BackgroundTask;
import text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class FiscalChannelHandler implements ChannelHandler {
    public final MainActivity activity;
    /**
     * Selects the method group in onMethodCall: 0 for fiscal calls, 1 for app and update calls,
     * anything else for the scanner.
     */
    public final int kind;
    public FiscalChannelHandler(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public final void onMethodCall(ChannelCall call, ChannelResult res) {
        switch (kind) {
            case 0: {
                String issuerNif;
                Checks.checkNotNullParameter("call", call);
                KeysetStore fiscal = this.activity.keysetStore;
                Checks.checkNotNull("keysetStore", fiscal);
                MainActivity context = (MainActivity) fiscal.context;
                // Each fiscal branch either answers res directly, hands it to runAsync, or parks
                // it in masterKeyUri for a picker.
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "verify":
                            // The integer given to AeatOperation selects the operation: 2 for
                            // verify, 1 for sign, 0 for submitRequirement, with res passed along
                            // to runAsync.
                            fiscal.runAsync(res, new AeatOperation(call, fiscal, 2));
                            return;
                        case "sign":
                            fiscal.runAsync(res, new AeatOperation(call, fiscal, 1));
                            return;
                        case "submitRequirement":
                            fiscal.runAsync(res, new AeatOperation(call, fiscal, 0));
                            return;

                        case "saveExport": {
                            // A non-null masterKeyUri means a picker request is still outstanding,
                            // so only one of saveExport, readBackup and importCertificate can wait
                            // at a time; each of them sets the field just before launching its
                            // picker.
                            if (fiscal.masterKeyUri != null) {
                                res.error("FISCAL_BUSY", "文件选择正在进行", null);
                                return;
                            }
                            Object canonicalResult;
                            try {
                                String path = (String) call.argument("path");
                                // Canonicalizing resolves .. segments and symlinks, so a path such
                                // as fiscal_exports/../other.zip ends up outside the exports
                                // directory and fails the parent check below; a null path becomes
                                // an empty one, and anything thrown is captured instead of
                                // propagated.
                                canonicalResult = new File(path == null ? "" : path).getCanonicalFile();
                            } catch (Throwable e) {
                                canonicalResult = ResultUtils.failure(e);
                            }
                            // When the captured value is a ResultUtils.Failure, exportFile is null
                            // and the request ends as EXPORT_FILE_INVALID below.
                            File exportFile = canonicalResult instanceof ResultUtils.Failure ? null : (File) canonicalResult;
                            File exportsDir;
                            try {
                                // The exports directory is canonicalized too, so both sides of the
                                // parent comparison are in the same form; an IOException here
                                // escapes onMethodCall undeclared, through sneakyThrow.
                                exportsDir = new File(context.getCacheDir(), "fiscal_exports").getCanonicalFile();
                            } catch (IOException e) {
                                throw sneakyThrow(e);
                            }
                            String fileName = (String) call.argument("name");
                            if (fileName == null) fileName = "";
                            // The file must sit directly in the cache's fiscal_exports directory,
                            // not in a subfolder, and must already exist as a regular file.
                            if (exportFile == null || !Checks.areEqual(exportFile.getParentFile(), exportsDir) || !exportFile.isFile()) {
                                res.error("EXPORT_FILE_INVALID", "只能保存已校验的税务导出包", null);
                                return;
                            }
                            // The suggested name must be 1 to 100 letters, digits, underscores or
                            // hyphens followed by a lowercase .zip: export_01.zip passes, while
                            // ../a.zip, a b.zip and a.ZIP all fail.
                            Pattern namePattern = Pattern.compile("[A-Za-z0-9_-]{1,100}\\.zip");
                            Checks.checkNotNullExpression("compile(...)", namePattern);
                            if (!namePattern.matcher(fileName).matches()) {
                                res.error("EXPORT_FILE_INVALID", "只能保存已校验的税务导出包", null);
                                return;
                            }
                            // From here the picker slot is taken: res and the source file are kept
                            // on KeysetStore instead of being answered in this method.
                            fiscal.masterKeyUri = res;
                            fiscal.keysetHandleCache = exportFile;
                            try {
                                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                                intent.addCategory("android.intent.category.OPENABLE");
                                intent.setType("application/zip");
                                intent.putExtra("android.intent.extra.TITLE", fileName);
                                // The export, backup and certificate pickers use the distinct
                                // request codes 7512, 7513 and 7511.
                                context.startActivityForResult(intent, 7512);
                                return;
                            } catch (Exception e) {
                                // Because masterKeyUri and the stored inputs are already set, a
                                // picker that fails to start goes through fiscal.reset with
                                // FILE_PICKER_FAILED rather than a plain reply.
                                fiscal.reset("FILE_PICKER_FAILED", "无法打开保存位置选择器");
                                return;
                            }
                        }
                        case "readBackup": {
                            if (fiscal.masterKeyUri != null) {
                                res.error("FISCAL_BUSY", "文件选择正在进行", null);
                                return;
                            }
                            String backupPassword = (String) call.argument("password");
                            if (backupPassword == null) backupPassword = "";
                            int length = backupPassword.length();
                            // Accepts 12 to 1024 characters: an 11-character or missing password
                            // gets BACKUP_PASSWORD_INVALID, 1024 characters pass and 1025 fail.
                            if (12 <= length && length < 1025) {
                                fiscal.masterKeyUri = res;
                                char[] passwordChars = backupPassword.toCharArray();
                                Checks.checkNotNullExpression("toCharArray(...)", passwordChars);
                                // The password is kept as a char array in masterKey while the
                                // backup file is being picked.
                                fiscal.masterKey = passwordChars;
                                try {
                                    Intent openBackupIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                                    openBackupIntent.setType("application/zip");
                                    openBackupIntent.addCategory("android.intent.category.OPENABLE");
                                    context.startActivityForResult(openBackupIntent, 7513);
                                    return;
                                } catch (Exception e) {
                                    fiscal.reset("FILE_PICKER_FAILED", "无法打开备份选择器");
                                    return;
                                }
                            }
                            res.error("BACKUP_PASSWORD_INVALID", "备份密码至少 12 个字符", null);
                            return;
                        }
                        case "protectBackup":
                            // protectBackup opens no picker, so it skips the busy check and runs
                            // BackupTask2 kind 1 with the whole call on runAsync.
                            fiscal.runAsync(res, new BackupTask2(1, call));
                            return;

                        case "importCertificate": {
                            if (fiscal.masterKeyUri != null) {
                                res.error("FISCAL_BUSY", "文件选择正在进行", null);
                                return;
                            }
                            String certificatePassword = (String) call.argument("password");
                            if (certificatePassword == null) certificatePassword = "";
                            String rawIssuerNif = (String) call.argument("issuerNif");
                            if (rawIssuerNif != null) {
                                // Uppercasing with Locale.ROOT keeps the result independent of the
                                // device language and lets a lowercase ID such as b12345678 pass
                                // the uppercase-only pattern.
                                issuerNif = rawIssuerNif.toUpperCase(Locale.ROOT);
                                Checks.checkNotNullExpression("toUpperCase(...)", issuerNif);
                            } else {
                                issuerNif = null;
                            }
                            // A missing issuerNif becomes empty, which then fails the
                            // nine-character pattern.
                            if (issuerNif == null) issuerNif = "";
                            // Only an upper length limit applies to certificate passwords; an
                            // empty one is accepted, unlike the 12-character minimum for backups.
                            if (certificatePassword.length() > 1024) {
                                res.error("CERTIFICATE_INVALID", "证书密码或主体税号无效", null);
                                return;
                            }
                            Pattern nifPattern = Pattern.compile("[A-Z0-9]{9}");
                            Checks.checkNotNullExpression("compile(...)", nifPattern);
                            if (!nifPattern.matcher(issuerNif).matches()) {
                                res.error("CERTIFICATE_INVALID", "证书密码或主体税号无效", null);
                                return;
                            }
                            fiscal.masterKeyUri = res;
                            char[] certificatePasswordChars = certificatePassword.toCharArray();
                            Checks.checkNotNullExpression("toCharArray(...)", certificatePasswordChars);
                            fiscal.masterKey = certificatePasswordChars;
                            // The normalized issuerNif is stored in keysetHandle alongside the
                            // password in masterKey.
                            fiscal.keysetHandle = issuerNif;
                            try {
                                Intent openCertificateIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                                // Any MIME type is allowed for certificates, while the export and
                                // backup pickers are limited to application/zip.
                                openCertificateIntent.setType("*/*");
                                openCertificateIntent.addCategory("android.intent.category.OPENABLE");
                                context.startActivityForResult(openCertificateIntent, 7511);
                                return;
                            } catch (Exception e) {
                                fiscal.reset("FILE_PICKER_FAILED", "无法打开证书文件选择器");
                                return;
                            }
                        }
                        case "clock":
                            // All values use Europe/Madrid: timestamp has second precision and a
                            // colon offset such as +01:00, date is day-month-year, and
                            // operationDate converts saleTime to its Madrid calendar day or is
                            // null without it. For example, a sale at 23:30 UTC in summer falls on
                            // the next Madrid day. The two now() calls are separate, so timestamp
                            // and date can straddle midnight.
                            res.success(MapUtils.mapOf(
                                    new KeyValue("timestamp", ZonedDateTime.now(ZoneId.of("Europe/Madrid")).withNano(0).format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx"))),
                                    new KeyValue("date", ZonedDateTime.now(ZoneId.of("Europe/Madrid")).format(DateTimeFormatter.ofPattern("dd-MM-uuuu"))),
                                    new KeyValue("version", "0.0.8"),
                                    new KeyValue("build", 9),
                                    new KeyValue("trustConfigured", false),
                                    new KeyValue("operationDate", call.argument("saleTime") != null ? FiscalXmlVerifier.parseInstant((String) call.argument("saleTime")).atZone(ZoneId.of("Europe/Madrid")).format(DateTimeFormatter.ofPattern("dd-MM-uuuu")) : null)
                            ));
                            return;
                    }
                }
                // A null method, or any name not matched above, ends in res.notImplemented().
                res.notImplemented();
                return;
            }
            case 1: {
                String deviceModel;
                Checks.checkNotNullParameter("call", call);
                String method = call.method;
                if (Checks.areEqual(method, "getAppInfo")) {
                    res.success(MapUtils.mapOf(
                            new KeyValue("version", "0.0.8"),
                            new KeyValue("build", 9),
                            new KeyValue("testUpgrade", false),
                            new KeyValue("debug", false)
                    ));
                    return;
                }
                if (Checks.areEqual(method, "getDeviceModel")) {
                    String manufacturer = Build.MANUFACTURER;
                    Checks.checkNotNullExpression("MANUFACTURER", manufacturer);
                    String trimmedManufacturer = StringsKt.trim(manufacturer).toString();
                    String trimmedModel = StringsKt.trim(Build.MODEL).toString();
                    Checks.checkNotNullParameter("<this>", trimmedModel);
                    Checks.checkNotNullParameter("prefix", trimmedManufacturer);
                    // Case-insensitive prefix test: a model that already starts with the
                    // manufacturer is used alone, avoiding a doubled name; otherwise the non-blank
                    // parts are joined with one space. Manufacturer Foo with model P1 gives Foo
                    // P1, while model FOO P1 stays FOO P1.
                    if (trimmedModel.regionMatches(true, 0, trimmedManufacturer, 0, trimmedManufacturer.length())) {
                        deviceModel = trimmedModel;
                    } else {
                        Iterable parts = Lists.asList(new String[]{trimmedManufacturer, trimmedModel});
                        ArrayList nonBlankParts = new ArrayList();
                        for (Object part : parts) {
                            // Blank parts are dropped, so an empty manufacturer or model leaves no
                            // stray space.
                            if (!StringsKt.isBlank((String) part)) {
                                nonBlankParts.add(part);
                            }
                        }
                        deviceModel = String.join(" ", nonBlankParts);
                    }
                    res.success(deviceModel);
                    return;
                }
                if (Checks.areEqual(method, "openWebUrl")) {
                    String url = (String) call.argument("url");
                    MainActivity mainActivity = this.activity;
                    Uri uri = null;
                    Object parsed;
                    try {
                        // Anything thrown by parsing is captured; only a result that is not a
                        // ResultUtils.Failure becomes uri, and a null uri takes the rejection
                        // branch.
                        parsed = Uri.parse(url);
                    } catch (Throwable e) {
                        parsed = ResultUtils.failure(e);
                    }
                    if (!(parsed instanceof ResultUtils.Failure)) {
                        uri = (Uri) parsed;
                    }
                    String[] loopbackHosts = {"localhost", "127.0.0.1", "10.0.2.2"};
                    String host = null;
                    if (uri != null) {
                        host = uri.getHost();
                    }
                    Lists.asList(loopbackHosts).contains(host);
                    // Only a bare https link to one of two fixed hosts, on the default or 443
                    // port, is opened; user info, a query or a fragment are refused, so a link
                    // ending in ?token=x or #frag gets WEB_URL_REJECTED. getPort returns -1 when
                    // the URL names no port.
                    if (uri != null
                            && uri.getUserInfo() == null
                            && uri.getQuery() == null
                            && uri.getFragment() == null
                            && Checks.areEqual(uri.getScheme(), "https")
                            && Lists.asList(new String[]{"www.vendor.example", "vendor.example"}).contains(uri.getHost())
                            && Lists.asList(new Integer[]{-1, 443}).contains(uri.getPort())) {
                        try {
                            // If starting the browser intent throws, the failure is reported as
                            // WEB_OPEN_FAILED instead of leaving onMethodCall.
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                            res.success(true);
                        } catch (Exception e) {
                            res.error("WEB_OPEN_FAILED", "无法打开外部浏览器", null);
                        }
                    } else {
                        res.error("WEB_URL_REJECTED", "只允许可信 Web 地址且不能携带会话参数", null);
                    }
                    return;
                }
                // The remaining methods share one UpdateInstaller and its RateLimiter, whose
                // generation counter links install requests to invalidation.
                UpdateInstaller updateInstaller = (UpdateInstaller) this.activity.lazyUpdater.getValue();
                Context activity = updateInstaller.activity;
                RateLimiter rateLimiter = updateInstaller.rateLimiter;
                if (method == null) {
                    res.notImplemented();
                    return;
                }
                switch (method) {
                    case "getUpdateInfo": {
                        Object info;
                        try {
                            // A failure while building the version info is captured and reported
                            // as INVALID_APK instead of escaping onMethodCall.
                            info = updateInstaller.buildVersionInfo();
                        } catch (Throwable e) {
                            info = ResultUtils.failure(e);
                        }
                        if (!(info instanceof ResultUtils.Failure)) {
                            res.success(info);
                        } else {
                            res.error("INVALID_APK", "无法读取当前安装包身份", null);
                        }
                        break;
                    }
                    case "canInstallUpdates":
                        // Below API 26 installing from unknown sources is not granted per app, so
                        // the answer is true; from 26 on it follows canRequestPackageInstalls.
                        res.success(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()));
                        break;
                    case "openInstallSettings":
                        try {
                            // Below API 26 no settings screen is opened, but the call still
                            // answers res.success(null).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                            }
                            res.success(null);
                        } catch (Exception e) {
                            res.error("INSTALL_SETTINGS_FAILED", "无法打开安装授权", null);
                        }
                        break;
                    case "inspectUpdatePackage":
                    case "installUpdate":
                        // The generation is read on the calling thread before the worker starts,
                        // so a later invalidatePendingInstall leaves the live counter ahead of the
                        // value given to BackgroundTask; for example, snapshot 3 followed by one
                        // invalidation leaves the counter at 4.
                        long generation = rateLimiter.generation.get();
                        new Thread(new BackgroundTask(updateInstaller, call, generation, res, 2)).start();
                        break;
                    case "invalidatePendingInstall":
                        rateLimiter.generation.incrementAndGet();
                        // Invalidation is only this increment; any task launched earlier now holds
                        // a snapshot older than the counter.
                        res.success(null);
                        break;
                    default:
                        res.notImplemented();
                        break;
                }
                return;
            }
            default:
                Checks.checkNotNullParameter("call", call);
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "stopHardwareScanner": {
                            TelpoBarcodeScanner scanner = this.activity.telpoBarcodeScanner;
                            // An unset telpoBarcodeScanner makes the call end by throwing instead
                            // of answering res; the other scanner methods behave the same way.
                            if (scanner == null) {
                                Checks.throwUninitialized("telpoBarcodeScanner");
                                throw null;
                            }
                            scanner.stop();
                            scanner.setPowerLevel(0);
                            res.success(null);
                            return;
                        }
                        case "triggerHardwareScanner": {
                            TelpoBarcodeScanner scanner = this.activity.telpoBarcodeScanner;
                            if (scanner == null) {
                                Checks.throwUninitialized("telpoBarcodeScanner");
                                throw null;
                            }
                            res.success(scanner.triggerScan());
                            return;
                        }
                        case "startHardwareScanner": {
                            Integer baud = (Integer) call.argument("baud");
                            // A missing baud argument falls back to 115200, which is used both for
                            // reader.open and in the log line.
                            int baudRate = baud != null ? baud.intValue() : 115200;
                            TelpoBarcodeScanner scanner = this.activity.telpoBarcodeScanner;
                            if (scanner == null) {
                                Checks.throwUninitialized("telpoBarcodeScanner");
                                throw null;
                            }
                            MainActivity scannerActivity = scanner.activity;
                            Map map;
                            // An already active scanner reports started without opening a second
                            // reader, so repeated start calls get the same reply.
                            if (scanner.scannerActive) {
                                map = MapUtils.mapOf(new KeyValue("supported", true), new KeyValue("started", true), new KeyValue("message", "硬件扫码已启动"));
                            } else {
                                try {
                                    Object initResult;
                                    try {
                                        // SDK initialization errors are only logged; startup still
                                        // goes on to power the module and open the reader.
                                        SDKUtil.getInstance(scannerActivity).initSDK();
                                        initResult = Unit.INSTANCE;
                                    } catch (Throwable e) {
                                        initResult = ResultUtils.failure(e);
                                    }
                                    if (!(initResult instanceof ResultUtils.Failure)) {
                                        Log.i("TelpoBarcodeScanner", "SDKUtil initialized");
                                    }
                                    Throwable initError = ResultUtils.exceptionOf(initResult);
                                    if (initError != null) {
                                        Log.w("TelpoBarcodeScanner", "SDKUtil init failed", initError);
                                    }
                                    // Power level 1 is set and followed by a 120 ms pause before
                                    // the reader is opened, and the listener is registered only
                                    // after open has returned.
                                    scanner.setPowerLevel(1);
                                    Thread.sleep(120L);
                                    HardReader2Dept reader = new HardReader2Dept(scannerActivity);
                                    ScannerReaderListener callback = new ScannerReaderListener(scanner);
                                    Log.i("TelpoBarcodeScanner", "HardReader2Dept open result=" + reader.open(baudRate) + " baud=" + baudRate);
                                    Log.i("TelpoBarcodeScanner", "HardReader2Dept listener registered result=" + reader.addHardReaderListener(callback) + " after open");
                                    // Reader, listener, active flag and last trigger time are
                                    // stored only after open and registration have both returned,
                                    // so a throw before this point leaves scannerActive false.
                                    scanner.reader = reader;
                                    scanner.listener = callback;
                                    scanner.scannerActive = true;
                                    scanner.lastTriggerTime = SystemClock.elapsedRealtime();
                                    map = MapUtils.mapOf(new KeyValue("supported", true), new KeyValue("started", true), new KeyValue("message", "硬件扫码已启动"));
                                } catch (Throwable e) {
                                    Log.e("TelpoBarcodeScanner", "DecodeReader start failed", e);
                                    scanner.stop();
                                    map = MapUtils.mapOf(new KeyValue("supported", true), new KeyValue("started", false), new KeyValue("message", e.getMessage() != null ? e.getMessage() : "硬件扫码启动失败"));
                                }
                            }
                            res.success(map);
                            return;
                        }
                    }
                }
                // A null method, or any name other than the three scanner methods, ends in
                // res.notImplemented().
                res.notImplemented();
                return;
        }
    }

    // Rethrows a checked exception without declaring it on the handler method.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
