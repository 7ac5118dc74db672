/*
 * Drives the app channel through the test Host under Robolectric: app info, device model, web
 * links and the update-install path. installed() makes the package manager report this app at
 * build 9, signed with a fixed test certificate. update() writes a cached package and registers
 * metadata for it, returning arguments that match it field by field. The update tests then change
 * one argument, or the registered metadata, and expect a specific error code, or else expect the
 * system installer to be launched.
 */
package com.solnedor.erp.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import host.Host;
import host.Json;
import util.HexCodec;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    private static final String APP = "com.solnedor.erp.local/app";
    /**
     * These bytes are the same text that is passed to Host.signedBy, so signerSha256() is the
     * digest the host should report for the installed signer and require from an update.
     */
    private static final Signature SIGNER = new Signature("signer-certificate".getBytes(StandardCharsets.UTF_8));

    private static String signerSha256() throws Exception {
        return HexCodec.encode(MessageDigest.getInstance("SHA-256").digest(SIGNER.toByteArray()));
    }

    /**
     * Edits the package manager's own PackageInfo for this package, so later calls see the test
     * signer and version code 9, which makes the version 10 used by update() newer.
     */
    private Host installed() {
        Host host = new Host();
        PackageInfo self = shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName());
        self.signingInfo = Host.signedBy("signer-certificate");
        self.setLongVersionCode(9);
        return host;
    }

    // A cached update package with the given contents, described to the package manager as info.
    private static Map<String, Object> update(Host host, PackageInfo info, byte[] contents) throws Exception {
        // The file name is the lowercase hex SHA-256 of the contents, while the args carry the
        // same digest in uppercase, so the passing install tests expect the digest comparison to
        // ignore case.
        File folder = new File(host.activity.getCacheDir(), "app_updates");
        folder.mkdirs();
        String sha256 = HexCodec.encode(MessageDigest.getInstance("SHA-256").digest(contents));
        File apk = new File(folder, sha256 + ".apk");
        Files.write(apk.toPath(), contents);
        shadowOf(host.activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("path", apk.getPath());
        args.put("packageName", "com.solnedor.erp.local");
        args.put("versionCode", 10);
        args.put("minSdk", 24);
        // For "apk-bytes" this is 9, which is why the size case later overrides it with 8.
        args.put("fileSize", contents.length);
        args.put("sha256", sha256.toUpperCase());
        args.put("signerSha256", signerSha256());
        return args;
    }

    /**
     * Metadata that agrees with every argument update() puts in: same package, version 10, min SDK
     * 24 and the same signer.
     */
    private static PackageInfo newVersion() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.solnedor.erp.local";
        info.setLongVersionCode(10);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 24;
        info.signingInfo = Host.signedBy("signer-certificate");
        return info;
    }

    @Test
    public void appInfoAndDeviceModel() {
        Host host = new Host();
        assertEquals("ok {\"version\":\"0.0.8\",\"build\":9,\"testUpgrade\":false,\"debug\":false}", host.call(APP, "getAppInfo", null).text);
        // Manufacturer and model are trimmed and joined with one space. A model that already
        // starts with the manufacturer, in any case, is not prefixed again, and a blank
        // manufacturer leaves the model alone.
        ShadowBuild.setManufacturer(" Telpo ");
        ShadowBuild.setModel("TPS900 ");
        assertEquals("ok \"Telpo TPS900\"", host.call(APP, "getDeviceModel", null).text);
        ShadowBuild.setModel("TELPO TPS900");
        assertEquals("ok \"TELPO TPS900\"", host.call(APP, "getDeviceModel", null).text);
        ShadowBuild.setManufacturer(" ");
        assertEquals("ok \"TELPO TPS900\"", host.call(APP, "getDeviceModel", null).text);
    }

    @Test
    public void onlyBareHttpsLinksToTheShopOpen() throws Exception {
        Host host = new Host();
        // Only a bare https link to the allowed host opens, with port 443 allowed when written
        // out; plain http, a query, a fragment, user info, another port, another host or localhost
        // each answer WEB_URL_REJECTED.
        assertEquals("ok true", host.call(APP, "openWebUrl", Json.parse("{\"url\":\"https://www.vendor.example:443/ayuda\"}")).text);
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity).getNextStartedActivity().getAction());
        for (String url : new String[]{"http://vendor.example/", "https://vendor.example/?token=x", "https://vendor.example/#a",
                "https://u@vendor.example/", "https://vendor.example:8443/", "https://other.example/", "https://localhost/"}) {
            assertEquals(url, "WEB_URL_REJECTED", host.call(APP, "openWebUrl", Json.parse("{\"url\":\"" + url + "\"}")).code);
        }
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // opening a valid link answers WEB_OPEN_FAILED and opening install settings answers
        // INSTALL_SETTINGS_FAILED.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("WEB_OPEN_FAILED", host.call(APP, "openWebUrl", Json.parse("{\"url\":\"https://vendor.example/\"}")).code);
        assertEquals("INSTALL_SETTINGS_FAILED", host.call(APP, "openInstallSettings", null).code);
    }

    @Test
    public void updateInfoNamesTheInstalledSigner() throws Exception {
        Host host = new Host();
        // Before installed() sets signing info, getUpdateInfo answers INVALID_APK. Afterwards it
        // reports the signer digest and the build as a long.
        assertEquals("INVALID_APK", host.call(APP, "getUpdateInfo", null).code);
        host = installed();
        Map info = (Map) host.call(APP, "getUpdateInfo", null).value;
        assertEquals(signerSha256(), info.get("signerSha256"));
        assertEquals(9L, info.get("build"));
    }

    @Test
    public void aMatchingCachedPackageOpensTheSystemInstaller() throws Exception {
        Host host = installed();
        Map<String, Object> args = update(host, newVersion(), "apk-bytes".getBytes(StandardCharsets.UTF_8));
        // Without permission to request installs, canInstallUpdates answers false and
        // installUpdate refuses with INSTALL_PERMISSION_REQUIRED.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("ok false", host.call(APP, "canInstallUpdates", null).text);
        assertEquals("INSTALL_PERMISSION_REQUIRED", host.call(APP, "installUpdate", args).code);
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // inspectUpdatePackage accepts the same arguments but starts nothing. Only installUpdate
        // launches ACTION_INSTALL_PACKAGE, with a content URI built from the app_updates authority
        // and path and the cached file's name.
        assertEquals("ok null", host.call(APP, "inspectUpdatePackage", args).text);
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
        assertEquals("ok null", host.call(APP, "installUpdate", args).text);
        Intent installer = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://com.solnedor.erp.local.app_updates/app_updates/" + new File((String) args.get("path")).getName(),
                installer.getData().toString());
    }

    @Test
    public void eachDifferingFieldAnswersItsOwnCode() throws Exception {
        Host host = installed();
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] contents = "apk-bytes".getBytes(StandardCharsets.UTF_8);
        // Each row overrides one argument. Digit-only values go in as Integer, as the real
        // arguments do, and codes lines up with cases by index. A versionCode of 9 only equals the
        // installed build, so it is not newer, and a path outside the cache folder answers
        // INVALID_APK.
        String[][] cases = {{"packageName", "com.other"}, {"fileSize", "8"}, {"sha256", "0a"}, {"versionCode", "9"},
                {"minSdk", "23"}, {"signerSha256", "ab"}, {"path", "/tmp/x.apk"}};
        String[] codes = {"PACKAGE_MISMATCH", "SIZE_MISMATCH", "SHA_MISMATCH", "VERSION_NOT_NEWER", "SDK_INCOMPATIBLE", "SIGNER_MISMATCH", "INVALID_APK"};
        for (int i = 0; i < cases.length; i++) {
            Map<String, Object> args = update(host, newVersion(), contents);
            String value = cases[i][1];
            args.put(cases[i][0], value.matches("\\d+") ? (Object) Integer.valueOf(value) : value);
            assertEquals(cases[i][0], codes[i], host.call(APP, "installUpdate", args).code);
        }
        // These cases change the registered metadata and leave the arguments alone. A different
        // signer answers SIGNER_MISMATCH. A min SDK of 36 answers SDK_INCOMPATIBLE even when the
        // arguments agree with it, so matching the arguments is not enough.
        PackageInfo other = newVersion();
        other.signingInfo = Host.signedBy("other");
        assertEquals("SIGNER_MISMATCH", host.call(APP, "installUpdate", update(host, other, contents)).code);
        other = newVersion();
        other.applicationInfo.minSdkVersion = 36;
        Map<String, Object> args = update(host, other, contents);
        args.put("minSdk", 36);
        assertEquals("SDK_INCOMPATIBLE", host.call(APP, "installUpdate", args).code);
    }

    @Test
    public void aConfirmationTakenBeforeInvalidationIsStale() throws Exception {
        Host host = installed();
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Map<String, Object> args = update(host, newVersion(), "apk-bytes".getBytes(StandardCharsets.UTF_8));
        // send hands back the Answer before it resolves. invalidatePendingInstall makes that
        // pending confirmation stale, so after 200 ms of host time it answers APP_NOT_ACTIVE.
        // Losing window focus then makes a fresh installUpdate answer APP_NOT_ACTIVE too, and no
        // installer is ever started.
        Host.Answer stale = host.send(APP, "installUpdate", args);
        assertEquals("ok null", host.call(APP, "invalidatePendingInstall", null).text);
        host.pass(200);
        assertEquals("APP_NOT_ACTIVE", stale.code);
        host.controller.windowFocusChanged(false);
        assertEquals("APP_NOT_ACTIVE", host.call(APP, "installUpdate", args).code);
        assertTrue(shadowOf(host.activity).getNextStartedActivity() == null);
    }
}
