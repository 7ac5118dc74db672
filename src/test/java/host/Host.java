/*
 * Plays the Dart side, the user and the devices around a started MainActivity: it calls the
 * channels MainActivity registered, listens to its event channels, answers its document pickers
 * and permission requests, and lets time pass on the paused main looper.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import channel.ChannelCall;
import channel.ChannelResult;
import com.solnedor.erp.local.MainActivity;

public final class Host {
    public static final String PRINTER_ADDRESS = "00:11:22:AA:BB:CC";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    // The call that the pending picker or permission request answers.
    private Answer waiting;

    /** One answer to a call: "ok <json>", "error <code> <message> <json>" or "notImplemented". */
    public static final class Answer implements ChannelResult {
        public volatile String text;
        public volatile Object value;
        public volatile String code;

        @Override
        public void success(Object result) {
            value = result;
            text = "ok " + Json.write(result);
        }

        @Override
        public void error(String errorCode, String message, Object details) {
            code = errorCode;
            value = details;
            text = "error " + errorCode + " " + message + " " + Json.write(details);
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }

    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        if (adapter != null) {
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_ADDRESS);
            ShadowBluetoothDevice device = shadowOf(printer);
            device.setName("XP-58");
            device.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrinter.reset();
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** Signing data naming one signer certificate, whose bytes are the text signer. */
    public static SigningInfo signedBy(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer.getBytes(StandardCharsets.UTF_8))});
        return info;
    }

    /** A call's arguments, from key and value pairs. */
    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    public Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getMessenger().invokeMethod(channel, new ChannelCall(method, arguments), answer);
        return answer;
    }

    /** Calls and lets time pass until the answer comes, a picker or permission request waits, or 60 s pass. */
    public Answer call(String channel, String method, Object arguments) {
        ShadowActivity shadow = shadowOf(activity);
        Object picker = shadow.peekNextStartedActivityForResult();
        Object permission = shadow.getLastRequestedPermission();
        Answer answer = send(channel, method, arguments);
        for (int step = 0; step < 6000 && answer.text == null; step++) {
            if (shadow.peekNextStartedActivityForResult() != picker || shadow.getLastRequestedPermission() != permission) {
                waiting = answer;
                break;
            }
            pass(10);
        }
        return answer;
    }

    /** Lets time pass until the answer comes or 30 s pass, for work that ends on its own. */
    public Answer await(Answer answer) {
        for (int step = 0; step < 3000 && answer.text == null; step++) pass(10);
        return answer;
    }

    /** Lets ms of clock time pass on the main looper, a step at a time, so background work runs too. */
    public void pass(long ms) {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void listen(String channel) {
        activity.getMessenger().listen(channel, null, event -> events.add("event " + channel + " " + Json.write(event)));
    }

    /** Answers the pending document picker with a file (null cancels it) and awaits its call. */
    public void pick(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (file == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        if (waiting != null) await(waiting);
    }

    /** Answers the pending permission request and awaits its call. */
    public void permissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        // As the system's answer does, this ends the activity's pending request before delivering it.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (waiting != null) await(waiting);
    }
}
