/*
 * Drives the printer method channel end to end through Host under Robolectric, with Bluetooth
 * devices and the printer itself played by shadows and BluetoothPrinter. Each test builds a fresh
 * Host, sends calls on the channel name and checks the textual or structured Host.Answer. Bytes
 * written to the printer are read back with BluetoothPrinter.received() and searched with indexOf.
 * The tests cover pairing lists and selection, status flags, ESC/POS text and raster output,
 * argument checks, permission requests, cancellation, one job at a time, closing, the settings
 * screens and Sunmi printer setup. BluetoothPrinter conditions such as a status or silence are set
 * before the call they should affect and cleared with reset().
 */
package com.solnedor.erp.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import com.sunmi.printerx.PrinterSdk;

import host.BluetoothPrinter;
import host.Host;
import host.Json;
import net.posprinter.POSPrinter;
import sunmi.SunmiPrinterHandler;

/**
 * NATIVE graphics mode gives real Bitmap encoding and decoding, so the PNGs built by png() carry
 * actual pixels to rasterize; the DeviceShadow from BluetoothPrinter is installed for every test
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {BluetoothPrinter.DeviceShadow.class})
public class PrinterTest {
    // Channel name used by all printer calls; only the Sunmi test calls a different channel.
    private static final String PRINTER = "com.solnedor.erp.local/printer";

    // Builds printReceipt arguments for Host.PRINTER_ADDRESS with a single text line. The extra
    // text is pasted raw before the closing brace, so it must be empty or start with a comma:
    // ",\"raster\":true" yields {"address":...,"lines":[...],"raster":true}. Tests later put new
    // keys into the returned line maps.
    private static Map receipt(String extra) throws Exception {
        return (Map) Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\",\"lines\":[{\"text\":\"Caf\u00e9 \u4e2d\u6587\"}]" + extra + "}");
    }

    // Returns the first index where part occurs in data, or -1, by comparing a copied window at
    // every start position; an empty part matches at 0. For data {27,64,1} and part {64,1}, the
    // windows {27,64} and {64,1} are checked and 1 is returned.
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }

    @Test
    public void pairedDevicesListClassicPrintersByNameThenAddress() {
        Host host = new Host();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        // A name made only of spaces counts as unnamed.
        shadowOf(unnamed).setName("  ");
        shadowOf(unnamed).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        BluetoothDevice le = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        shadowOf(le).setName("Band");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The bonded set holds three devices: the printer address, the blank-named dual-mode
        // device and an LE-only device. The expected answer drops the LE-only "Band", lists the
        // blank-named device under a substituted name after the named one, and reports
        // selectedAddress null because nothing was selected yet.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(Host.PRINTER_ADDRESS), unnamed, le)));
        assertEquals("ok {\"supported\":true,\"enabled\":true,\"devices\":[{\"name\":\"XP-58\",\"address\":\"00:11:22:AA:BB:CC\"},"
                + "{\"name\":\"\u672a\u547d\u540d\u8bbe\u5907\",\"address\":\"00:11:22:AA:BB:01\"}],\"selectedAddress\":null}",
                host.call(PRINTER, "getPairedDevices", null).text);
    }

    @Test
    public void withoutAdapterNothingIsSupportedAndNoPermissionIsAsked() {
        // The adapter is declared unsupported before the Host is built. The call must then answer
        // supported false with no devices, and must not ask for BLUETOOTH_CONNECT even though that
        // permission is denied.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host host = new Host();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("ok {\"supported\":false,\"enabled\":false,\"devices\":[],\"selectedAddress\":null}",
                host.call(PRINTER, "getPairedDevices", null).text);
        assertEquals(null, shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void selectPrinterStoresTheAddressOnlyWhileItIsPaired() throws Exception {
        Host host = new Host();
        // A lowercase address is accepted and stored upper-cased, as the selectedAddress read back
        // on the next call shows.
        assertEquals("ok null", host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"00:11:22:aa:bb:cc\"}")).text);
        assertTrue(host.call(PRINTER, "getPairedDevices", null).text.endsWith("\"selectedAddress\":\"00:11:22:AA:BB:CC\"}"));
        // A value that is not an address answers PRINTER_NOT_SELECTED, while a well-formed address
        // missing from the bonded set answers PRINTER_NOT_PAIRED.
        assertEquals("PRINTER_NOT_SELECTED", host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"nope\"}")).code);
        assertEquals("PRINTER_NOT_PAIRED", host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"00:11:22:AA:BB:99\"}")).code);
        // With the adapter disabled, even the paired printer is refused with BLUETOOTH_DISABLED,
        // so the adapter state is checked on each selection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals("BLUETOOTH_DISABLED", host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"00:11:22:AA:BB:CC\"}")).code);
    }

    @Test
    public void printerStatusReportsFlagsAndAMissingReply() throws Exception {
        Host host = new Host();
        // Status bits 2 and 8 combine to 10, which comes back as rawStatus together with the flags
        // coverOpen and paperNearEnd, in that order.
        BluetoothPrinter.setStatus(2 | 8);
        Map status = (Map) host.call(PRINTER, "getXprinterStatus", Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\"}")).value;
        assertEquals(Arrays.asList("coverOpen", "paperNearEnd"), status.get("flags"));
        assertEquals(10, status.get("rawStatus"));
        // A printer that never replies to the status query yields rawStatus -4 and connection
        // "disconnected" rather than an error code.
        BluetoothPrinter.setSilent();
        status = (Map) host.call(PRINTER, "getXprinterStatus", Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\"}")).value;
        assertEquals(-4, status.get("rawStatus"));
        assertEquals("disconnected", status.get("connection"));
        // With the printer off, the status is -3. A print is then refused with
        // BLUETOOTH_CONNECT_FAILED, and its value reports that writing never started.
        BluetoothPrinter.setOff(true);
        status = (Map) host.call(PRINTER, "getXprinterStatus", Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\"}")).value;
        assertEquals(-3, status.get("rawStatus"));
        Host.Answer refused = host.call(PRINTER, "printReceipt", receipt(""));
        assertEquals("BLUETOOTH_CONNECT_FAILED", refused.code);
        assertEquals(false, ((Map) refused.value).get("writeStarted"));
    }

    @Test
    public void textReceiptIsSentAsGbkEscPos() throws Exception {
        Host host = new Host();
        // The job must open with ESC @ and carry the text encoded as GBK somewhere after it. It
        // must end with the seven bytes that partial cutMode produces, checked by requiring their
        // index to equal the length minus 7.
        assertEquals("ok null", host.call(PRINTER, "printReceipt", receipt(",\"cutMode\":\"partial\"")).text);
        byte[] sent = BluetoothPrinter.received();
        assertEquals(0, indexOf(sent, new byte[]{27, 64}));
        assertTrue(indexOf(sent, "Caf\u00e9 \u4e2d\u6587".getBytes(Charset.forName("GBK"))) > 0);
        assertTrue(indexOf(sent, new byte[]{27, 100, 4, 29, 86, 66, 0}) == sent.length - 7);
    }

    // Returns an all-black ARGB_8888 bitmap of the given size as a Base64 PNG, the form that
    // receipt JSON wraps in {"$bytes": ...}.
    private static String png(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLACK);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void logosLayoutsAndTestProfilesAreRasterized() throws Exception {
        Host host = new Host();
        // One receipt combines a 200x100 logo, the LAB1-A test profile, a 384x30 layout line with
        // text, and a 100x100 image line.
        Map args = (Map) Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\",\"logoPng\":{\"$bytes\":\"" + png(200, 100)
                + "\"},\"testProfile\":\"LAB1-A\",\"lines\":[{\"layoutPng\":{\"$bytes\":\"" + png(384, 30)
                + "\"},\"text\":\"Total\"},{\"imagePng\":{\"$bytes\":\"" + png(100, 100) + "\"}}]}");
        // That receipt is refused. The image line is then replaced by a 128x128 PNG given as a raw
        // byte array instead of a $bytes map, and the same receipt prints.
        assertEquals("INVALID_RECEIPT", host.call(PRINTER, "printReceipt", args).code);
        ((Map) ((List) args.get("lines")).get(1)).put("imagePng", java.util.Base64.getDecoder().decode(png(128, 128)));
        assertEquals("ok null", host.call(PRINTER, "printReceipt", args).text);
        byte[] sent = BluetoothPrinter.received();
        // LAB1-A cuts the raster into blocks of 24 rows: the 112 logo rows take five blocks.
        assertEquals(0, indexOf(sent, new byte[]{27, 64, 27, 51, 0}));
        // The first GS v 0 header sits at index 5, after the five bytes ESC @ ESC 3 0. Read as in
        // the loop below, it is mode 0, 48 bytes wide (384 dots) and 24 rows high.
        assertEquals(5, indexOf(sent, new byte[]{29, 118, 48, 0, 48, 0, 24, 0}));

        // A smaller font size never prints taller rows than the default one.
        int[] rows = new int[2];
        for (int i = 0; i < 2; i++) {
            // Clearing the printer first makes received() hold only this job's bytes, so each row
            // total covers a single receipt.
            BluetoothPrinter.reset();
            Map one = receipt(",\"raster\":true");
            ((Map) ((List) one.get("lines")).get(0)).put("fontSize", i == 0 ? 22 : 24);
            host.call(PRINTER, "printReceipt", one);
            byte[] raster = BluetoothPrinter.received();
            // After ESC @ ESC 3 0, each GS v 0 block gives its width in bytes and its height in rows.
            for (int at = 5; raster[at] == 29; ) {
                // The height is little-endian: bytes 24 and 0 give 24 + 256 * 0 = 24 rows.
                int height = (raster[at + 6] & 0xff) + 256 * (raster[at + 7] & 0xff);
                rows[i] += height;
                // Skips the 8-byte header plus width times height data bytes; a block 48 bytes
                // wide and 24 rows high moves the cursor by 8 + 1152 = 1160.
                at += 8 + ((raster[at + 4] & 0xff) + 256 * (raster[at + 5] & 0xff)) * height;
            }
        }
        // rows[0] comes from font size 22 and rows[1] from 24; the message prints both totals if
        // the smaller font came out taller.
        assertTrue(Arrays.toString(rows), rows[0] <= rows[1]);
    }

    @Test
    public void sdkPrintChecksTheStatusBeforeAndAfterSending() throws Exception {
        Host host = new Host();
        // Status 4 makes the SDK-mode print answer PRINTER_PAPER_OUT before any write, reported as
        // writeStarted false.
        BluetoothPrinter.setStatus(4);
        Host.Answer refused = host.call(PRINTER, "printReceipt", receipt(",\"printMode\":\"xprinterSdk\""));
        assertEquals("PRINTER_PAPER_OUT", refused.code);
        assertEquals(false, ((Map) refused.value).get("writeStarted"));
        // reset() clears that status, so the next SDK-mode print goes through and reports
        // transmission "sent".
        BluetoothPrinter.reset();
        Map answer = (Map) host.call(PRINTER, "printReceipt", receipt(",\"printMode\":\"xprinterSdk\"")).value;
        assertEquals("sent", answer.get("transmission"));
        byte[] sent = BluetoothPrinter.received();
        // The status query must be the first bytes sent and must appear again exactly at the end.
        // Searching the data after the first copy, the next match plus the query length must equal
        // the length minus the query length, so no copy lies in between. For 40 bytes and a 3-byte
        // query, the match must be at 34 in the remainder: 34 + 3 = 37 = 40 - 3.
        byte[] query = POSPrinter.STATUS_QUERY_II;
        assertEquals(0, indexOf(sent, query));
        assertEquals(sent.length - query.length, indexOf(Arrays.copyOfRange(sent, query.length, sent.length), query) + query.length);
    }

    @Test
    public void invalidReceiptsAreRefusedBeforeAnyConnection() throws Exception {
        Host host = new Host();
        // Every extra must be refused with INVALID_RECEIPT. Each extra also serves as the
        // assertion message, so a failure names the option that got through.
        for (String extra : new String[]{",\"cutMode\":\"half\"", ",\"paperWidth\":57", ",\"testProfile\":\"LAB1-A\"",
                ",\"raster\":true,\"testProfile\":\"LAB9\"", ",\"raster\":true,\"printMode\":\"xprinterSdk\",\"testProfile\":\"LAB1-B\"",
                ",\"logoPng\":{\"$bytes\":\"\"}"}) {
            assertEquals(extra, "INVALID_RECEIPT", host.call(PRINTER, "printReceipt", receipt(extra)).code);
        }
        // A receipt with an empty lines list is refused as well.
        assertEquals("INVALID_RECEIPT", host.call(PRINTER, "printReceipt",
                Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\",\"lines\":[]}")).code);
        // Nothing reached the printer across all these calls, so every refusal came before a
        // connection.
        assertEquals(0, BluetoothPrinter.received().length);
    }

    @Test
    public void permissionIsAskedOnceAndItsRefusalAnswersTheCall() throws Exception {
        Host host = new Host();
        // With both Bluetooth permissions denied, selectPrinter requests them, and the activity
        // shadow records the request with code 5801.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Host.Answer first = host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\"}"));
        assertEquals(5801, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // While that request is open, another call is answered PERMISSION_REQUEST_IN_PROGRESS
        // instead of asking again.
        assertEquals("PERMISSION_REQUEST_IN_PROGRESS", host.call(PRINTER, "getPairedDevices", null).code);
        // Delivering a refusal answers the waiting call with a code starting BLUETOOTH_PERMISSION.
        // The second selectPrinter asks anew, and a grant answers it with ok null.
        host.permissions(false);
        assertTrue(first.code.startsWith("BLUETOOTH_PERMISSION"));
        Host.Answer second = host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\"}"));
        host.permissions(true);
        assertEquals("ok null", second.text);
    }

    @Test
    public void cancelPrintAnswersAPrintWaitingForPermissionOrRunning() throws Exception {
        Host host = new Host();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The print waits on the permission request. cancelPrint answers it with PRINT_CANCELLED
        // and itself answers ok null.
        Host.Answer print = host.call(PRINTER, "printReceipt", receipt(""));
        assertEquals("ok null", host.call(PRINTER, "cancelPrint", null).text);
        assertEquals("PRINT_CANCELLED", print.code);
        host.permissions(true);
        // The raster job is started with send and cancelled before the clock moves, so the
        // cancellation reaches a job in progress; after 100 ms it has answered PRINT_CANCELLED.
        Host.Answer running = host.send(PRINTER, "printReceipt", receipt(",\"raster\":true"));
        assertEquals("ok null", host.call(PRINTER, "cancelPrint", null).text);
        host.pass(100);
        assertEquals("PRINT_CANCELLED", running.code);
        // Destroying the activity answers a call that is still waiting for permission with
        // PRINTER_CLOSED.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Host.Answer waiting = host.call(PRINTER, "selectPrinter", Json.parse("{\"address\":\"" + Host.PRINTER_ADDRESS + "\"}"));
        host.controller.pause().stop().destroy();
        assertEquals("PRINTER_CLOSED", waiting.code);
    }

    @Test
    public void oneJobAtATimeAndClosingRefusesLaterCalls() throws Exception {
        Host host = new Host();
        // The raster job is still running after send, so a second print is refused with
        // PRINT_BUSY; 3000 ms later the first job answers ok null.
        Host.Answer first = host.send(PRINTER, "printReceipt", receipt(",\"raster\":true"));
        Host.Answer second = host.call(PRINTER, "printReceipt", receipt(""));
        assertEquals("PRINT_BUSY", second.code);
        host.pass(3000);
        assertEquals("ok null", first.text);
        // Once the activity is destroyed, a later call answers PRINTER_CLOSED.
        host.controller.pause().stop().destroy();
        assertEquals("PRINTER_CLOSED", host.call(PRINTER, "getPairedDevices", null).code);
    }

    @Test
    public void settingsScreensOpenOrAnswerUnavailable() {
        Host host = new Host();
        assertEquals("ok null", host.call(PRINTER, "openBluetoothSettings", null).text);
        // openBluetoothSettings starts an intent carrying the Bluetooth settings action.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(host.activity).getNextStartedActivity().getAction());
        // With checkActivities on, Robolectric throws when no activity resolves an intent, and
        // openAppSettings answers that with SETTINGS_UNAVAILABLE.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("SETTINGS_UNAVAILABLE", host.call(PRINTER, "openAppSettings", null).code);
    }

    @Test
    public void sunmiPrinterIsReadyOnceTheSdkFindsIt() {
        Host host = new Host();
        // Before the SDK reports a printer, initPrinter answers false.
        assertEquals("ok false", host.call("com.solnedor.erp.local/sunmi_printer", "initPrinter", null).text);
        SunmiPrinterHandler handler = new SunmiPrinterHandler(host.activity);
        Host.Answer answer = new Host.Answer();
        // Calling the init callback directly with a printer completes the answer with true and
        // fills in each printer part the handler keeps.
        new PrinterInitCallback(handler, answer, 2).apply(new PrinterSdk.Printer());
        assertEquals("ok true", answer.text);
        assertTrue(handler.commands != null && handler.status != null && handler.cut != null && handler.print != null
                && handler.paper != null);
    }
}
