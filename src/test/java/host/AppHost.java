/*
 * The host example: starts MainActivity under Robolectric, plays the Dart side, the user and the
 * devices, runs the script named by -Dhost.script and prints one line for each answer and event.
 * Besides the lines of the Dart side and the user, "certificate <file> <nif> <password>" makes a
 * test certificate, "agency" starts the tax agency stand-in and prints its endpoint, "zip-last
 * <file>" zips the last byte answer as a backup and "cache-file <path> <text>" writes a file under
 * the app's cache, as the Dart side does; in call arguments ${cache} names that cache folder,
 * ${fingerprint} the last imported certificate, ${agency} the agency's endpoint and ${last} the
 * last answer's value, as JSON. The update device is played by "apk", "self-signer" and
 * "install-permission", the user by "pause", "focus", "destroy" and "permissions revoke";
 * "started" prints the next activity the app started.
 * Run it with: mvn -q test -Dtest=AppHost -Dhost.script=<file>
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.common.apiutil.decode.HardReader2Dept;
import com.common.callback.IDecodeReaderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {BluetoothPrinter.DeviceShadow.class, PdfRendererShadow.class, PdfRendererShadow.PageShadow.class})
public class AppHost {
    private final List<Host.Answer> pending = new ArrayList<>();
    private final List<Host.Answer> answered = new ArrayList<>();
    private AgencyServer agency;
    private Object fingerprint;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("host.script", "");
        if (script.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=AppHost -Dhost.script=<file>");
            return;
        }
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split(" ", 4);
            switch (words[0]) {
                case "call":
                    pending.add(host.call(words[1], words[2], words.length > 3 ? Json.parse(words[3]
                            .replace("${cache}", host.activity.getCacheDir().getPath())
                            .replace("${fingerprint}", String.valueOf(fingerprint))
                            .replace("${agency}", agency == null ? "" : agency.endpoint())
                            .replace("${last}", answered.isEmpty() ? "null" : Json.write(answered.get(answered.size() - 1).value))) : null));
                    break;
                case "listen":
                    host.listen(words[1]);
                    break;
                case "cancel":
                    host.activity.getMessenger().cancel(words[1], null);
                    break;
                case "pick":
                    host.pick(new File(line.substring(5).trim()));
                    break;
                case "pick-cancel":
                    host.pick(null);
                    break;
                case "permissions":
                    if ("revoke".equals(words[1])) {
                        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
                    } else {
                        host.permissions("grant".equals(words[1]));
                    }
                    break;
                case "key": {
                    int code = Integer.parseInt(words[1]);
                    host.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, code));
                    break;
                }
                case "scan": {
                    // The open reader hands the code to its listeners; with no reader open it is lost.
                    HardReader2Dept reader = host.activity.telpoBarcodeScanner.reader;
                    if (reader == null) break;
                    for (IDecodeReaderListener listener : new ArrayList<>(reader.listeners)) {
                        listener.onRecvData(line.substring(5).getBytes("UTF-8"));
                    }
                    break;
                }
                case "apk": {
                    // apk <cache-path> <package> <versionCode> <minSdk> <signer>: what the package
                    // manager reads from that archive (Robolectric's can't read one itself).
                    String[] apk = line.split(" ");
                    PackageInfo info = new PackageInfo();
                    info.packageName = apk[2];
                    info.setLongVersionCode(Long.parseLong(apk[3]));
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.minSdkVersion = Integer.parseInt(apk[4]);
                    info.signingInfo = Host.signedBy(apk[5]);
                    shadowOf(host.activity.getPackageManager()).setPackageArchiveInfo(
                            new File(host.activity.getCacheDir(), apk[1]).getPath(), info);
                    break;
                }
                case "self-signer":
                    shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
                            .signingInfo = Host.signedBy(words[1]);
                    break;
                case "install-permission":
                    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls("grant".equals(words[1]));
                    break;
                case "pause":
                    host.controller.pause().windowFocusChanged(false);
                    break;
                case "focus":
                    host.controller.resume().windowFocusChanged(true);
                    break;
                case "destroy":
                    host.controller.pause().stop().destroy();
                    break;
                case "started": {
                    Intent started = shadowOf(host.activity).getNextStartedActivity();
                    System.out.println(started == null ? "started none" : "started " + started.getAction() + " " + started.getData());
                    break;
                }
                case "printer":
                    if ("status".equals(words[1])) BluetoothPrinter.setStatus(Integer.parseInt(words[2]));
                    else if ("silent".equals(words[1])) BluetoothPrinter.setSilent();
                    else if ("dump".equals(words[1])) Files.write(Paths.get(words[2]), BluetoothPrinter.received());
                    break;
                case "certificate":
                    // certificate <file> <nif> <password>: the host makes a test certificate file.
                    TestCertificates.fiscal(new File(words[1]), words[2], words[3]);
                    break;
                case "zip-last": {
                    // zip-last <file>: as the Dart side does with protectBackup's container, the last
                    // byte[] answer is zipped as encrypted-backup.bin.
                    Object last = lastBytes();
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(words[1]))) {
                        zip.putNextEntry(new ZipEntry("encrypted-backup.bin"));
                        zip.write((byte[]) last);
                    }
                    break;
                }
                case "cache-file": {
                    // cache-file <path> <text>: the Dart side writes a file under the app's cache.
                    File file = new File(host.activity.getCacheDir(), words[1]);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), (words.length > 2 ? line.substring(line.indexOf(words[1]) + words[1].length() + 1) : "").getBytes("UTF-8"));
                    System.out.println("file " + file.getPath());
                    break;
                }
                case "agency":
                    // agency: starts the tax agency stand-in on 127.0.0.1 and prints its endpoint.
                    File trust = File.createTempFile("agency-trust", ".p12");
                    System.setProperty("javax.net.ssl.trustStore", TestCertificates.trustStore(trust).getPath());
                    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
                    agency = AgencyServer.start(TestCertificates.ca(), TestCertificates.caKey());
                    System.out.println("agency " + agency.endpoint());
                    break;
                case "wait":
                    host.pass(Long.parseLong(words[1]));
                    break;
                default:
                    System.out.println("unknown line: " + line);
            }
            host.pass(20);
            flush(host);
        }
        for (int step = 0; step < 3000 && pending.stream().anyMatch(a -> a.text == null); step++) {
            host.pass(10);
            flush(host);
        }
        flush(host);
        if (agency != null) agency.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] lastBytes() {
        for (int i = answered.size() - 1; i >= 0; i--) {
            if (answered.get(i).value instanceof byte[]) return (byte[]) answered.get(i).value;
        }
        throw new IllegalStateException("No byte answer yet");
    }

    // Prints the answers that came, in call order, and the events.
    private void flush(Host host) {
        while (!pending.isEmpty() && pending.get(0).text != null) {
            Object value = pending.get(0).value;
            if (value instanceof Map && ((Map) value).containsKey("fingerprint")) fingerprint = ((Map) value).get("fingerprint");
            answered.add(pending.get(0));
            System.out.println(pending.remove(0).text);
        }
        synchronized (host.events) {
            for (String event : host.events) System.out.println(event);
            host.events.clear();
        }
    }
}
