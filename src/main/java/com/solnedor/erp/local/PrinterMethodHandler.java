/*
 * Dispatches method-channel calls for the Bluetooth receipt printer, and also serves as the
 * deferred follow-up for some of them, chosen by kind. With kind 0, execute reads call.method and
 * validates the arguments. It then either answers result directly or hands
 * requestBluetoothPermissions a follow-up Job: a PrinterStatusTask for getPairedDevices, another
 * PrinterMethodHandler of kind 1 or 2 for selectPrinter and getXprinterStatus, or a ConnectTask
 * for printReceipt. Kind 1 saves the chosen paired device's address in preferences, and any other
 * kind starts a status-only print session. Every Throwable is rethrown unchecked, so whoever runs
 * execute sees the original exception.
 */
package com.solnedor.erp.local;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import channel.ChannelResult;
import collections.Lists;
import core.Unit;
import functions.Job;
import channel.ChannelCall;
import runtime.Checks;

public final class PrinterMethodHandler implements Job {
    /**
     * Selects the branch of execute: 0 dispatches by method name, 1 saves the selected printer,
     * and any other value runs a status query; the first constructor always sets 0.
     */
    public final int kind;
    public final ChannelCall call;
    public final BluetoothReceiptPrinter plugin;
    public final ChannelResult result;

    /**
     * Entry constructor for a fresh channel call, with kind fixed to 0.
     */
    public PrinterMethodHandler(ChannelCall call, BluetoothReceiptPrinter plugin, ChannelResult result) {
        kind = 0;
        this.call = call;
        this.plugin = plugin;
        this.result = result;
    }

    /**
     * Follow-up constructor used from the kind-0 branch, so the same call and result are reused
     * once permissions are granted.
     */
    public PrinterMethodHandler(BluetoothReceiptPrinter plugin, ChannelCall call, ChannelResult result, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
        this.result = result;
    }

    @Override
    public final Object execute() {
        try {
            switch (kind) {
                case 0: {
                    String method = call.method;
                    if (method != null) {
                        switch (method) {
                            case "cancelPrint": {
                                PendingPermission pendingPermission = plugin.pendingPermission;
                                // A pending permission prompt for printing or status is failed
                                // with PRINT_CANCELLED and cleared before the running job is
                                // aborted, so its waiting caller still gets an answer; with no
                                // pending request both comparisons see null and this is skipped.
                                if (Checks.areEqual(pendingPermission != null ? pendingPermission.method : null, "printReceipt")
                                        || Checks.areEqual(pendingPermission != null ? pendingPermission.method : null, "getXprinterStatus")) {
                                    plugin.pendingPermission = null;
                                    pendingPermission.result.error("PRINT_CANCELLED", "\u5df2\u53d6\u6d88\u672c\u6b21\u6253\u5370", null);
                                }
                                PrintSession printSession;
                                // currentSession is read under plugin.lock, but abortJob is then
                                // called outside the lock with the captured session.
                                synchronized (plugin.lock) {
                                    printSession = plugin.currentSession;
                                }
                                if (printSession != null) {
                                    plugin.abortJob(printSession, new PrintException("PRINT_CANCELLED",
                                            "\u5df2\u53d6\u6d88\u53d1\u9001\uff1b\u5df2\u53d1\u51fa\u7684\u5185\u5bb9\u4ecd\u53ef\u80fd\u6253\u5370\uff0c\u8bf7\u68c0\u67e5\u7eb8\u5f20\u540e\u518d\u8bd5"));
                                }
                                // cancelPrint always reports success, even when nothing was
                                // pending or running.
                                result.success(null);
                                return Unit.INSTANCE;
                            }
                            case "getPairedDevices": {
                                // Without an adapter the state map is returned at once and no
                                // permission request is made.
                                if (plugin.getBluetoothAdapter() == null) {
                                    result.success(plugin.getBluetoothState(null));
                                    return Unit.INSTANCE;
                                }
                                String methodName = call.method;
                                // call.method already matched a case label, so it is non-null
                                // here; the check repeats that before it is passed on.
                                Checks.checkNotNull("method", methodName);
                                plugin.requestBluetoothPermissions(methodName, result, false, new PrinterStatusTask(result, plugin));
                                return Unit.INSTANCE;
                            }
                            case "openBluetoothSettings": {
                                plugin.activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                                result.success(null);
                                return Unit.INSTANCE;
                            }
                            case "getXprinterStatus": {
                                String methodName = call.method;
                                Checks.checkNotNull("method", methodName);
                                // Kind 2 lands in the default branch of execute, which runs a
                                // status-only session once permission is granted.
                                plugin.requestBluetoothPermissions(methodName, result, true, new PrinterMethodHandler(plugin, call, result, 2));
                                return Unit.INSTANCE;
                            }
                            case "openAppSettings": {
                                Activity activity = plugin.activity;
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + plugin.activity.getPackageName()));
                                activity.startActivity(intent);
                                result.success(null);
                                return Unit.INSTANCE;
                            }
                            case "selectPrinter": {
                                String methodName = call.method;
                                Checks.checkNotNull("method", methodName);
                                // Kind 1 stores the address in preferences once permission is
                                // granted.
                                plugin.requestBluetoothPermissions(methodName, result, false, new PrinterMethodHandler(plugin, call, result, 1));
                                return Unit.INSTANCE;
                            }
                            case "printReceipt": {
                                List lines = (List) call.argument("lines");
                                byte[] logoPng = (byte[]) call.argument("logoPng");
                                // A logo is optional, but when given it must be non-empty and at
                                // most 131072 bytes.
                                if (logoPng != null && (logoPng.length == 0 || logoPng.length > 131072)) {
                                    throw new PrintException("INVALID_RECEIPT", "\u5c0f\u7968 Logo \u6570\u636e\u65e0\u6548");
                                }
                                // Raster output, a logo or any image line makes this an image receipt.
                                boolean hasImages = true;
                                // The lines are scanned only when raster is not TRUE and no logo
                                // was given; a single map entry with imagePng or layoutPng keeps
                                // hasImages true, and entries that are not maps are skipped.
                                if (!Checks.areEqual(call.argument("raster"), Boolean.TRUE) && logoPng == null) {
                                    boolean found = false;
                                    if (lines != null && !lines.isEmpty()) {
                                        Iterator iterator = lines.iterator();
                                        while (iterator.hasNext()) {
                                            Object next = iterator.next();
                                            Map entry = next instanceof Map ? (Map) next : null;
                                            if (entry != null && (entry.containsKey("imagePng") || entry.containsKey("layoutPng"))) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        hasImages = false;
                                    }
                                }
                                // paperWidth defaults to 58 when absent and is checked against 58
                                // and 80 further down.
                                Integer num = (Integer) call.argument("paperWidth");
                                int paperWidth = num != null ? num : 58;
                                String cutMode = (String) call.argument("cutMode");
                                if (cutMode == null) {
                                    cutMode = "none";
                                }
                                // sdkMode needs the exact string xprinterSdk; the same argument is
                                // also matched against the PrintMode labels, falling back to
                                // COMPATIBLE when it is absent or matches none.
                                boolean sdkMode = Checks.areEqual(call.argument("printMode"), "xprinterSdk");
                                String modeName = (String) call.argument("printMode");
                                PrintMode[] modes = PrintMode.values();
                                PrintMode printMode = null;
                                int i = 0;
                                while (true) {
                                    if (i >= modes.length) {
                                        break;
                                    }
                                    if (modes[i].label.equals(modeName)) {
                                        printMode = modes[i];
                                        break;
                                    }
                                    i++;
                                }
                                if (printMode == null) {
                                    printMode = PrintMode.COMPATIBLE;
                                }
                                LabelSize testProfile;
                                // An unknown testProfile label throws IllegalArgumentException
                                // inside this try, so it is reported as INVALID_RECEIPT like the
                                // other argument errors; a null profile means no test.
                                try {
                                    String profileName = (String) call.argument("testProfile");
                                    if (profileName != null) {
                                        LabelSize[] profiles = LabelSize.values();
                                        LabelSize match = null;
                                        int j = 0;
                                        while (true) {
                                            if (j >= profiles.length) {
                                                break;
                                            }
                                            if (profiles[j].label.equals(profileName)) {
                                                match = profiles[j];
                                                break;
                                            }
                                            j++;
                                        }
                                        if (match == null) {
                                            throw new IllegalArgumentException("Unknown printer test profile");
                                        }
                                        testProfile = match;
                                    } else {
                                        testProfile = null;
                                    }
                                } catch (IllegalArgumentException e) {
                                    throw new PrintException("INVALID_RECEIPT", "\u6253\u5370\u6d4b\u8bd5\u65b9\u6848\u65e0\u6548");
                                }
                                // A test profile requires an image receipt and cannot be combined
                                // with SDK mode.
                                if (testProfile != null && !hasImages) {
                                    throw new PrintException("INVALID_RECEIPT", "\u6253\u5370\u6d4b\u8bd5\u5fc5\u987b\u5305\u542b\u56fe\u7247");
                                }
                                if (sdkMode && testProfile != null) {
                                    throw new PrintException("INVALID_RECEIPT", "SDK \u6a21\u5f0f\u4e0d\u80fd\u540c\u65f6\u4f7f\u7528\u517c\u5bb9\u6027\u6d4b\u8bd5\u65b9\u6848");
                                }
                                // cutMode was defaulted to none above, so only an explicitly
                                // supplied value outside none, partial and full fails here.
                                if (!Lists.asList(new String[]{"none", "partial", "full"}).contains(cutMode)) {
                                    throw new PrintException("INVALID_RECEIPT", "\u5207\u7eb8\u65b9\u5f0f\u65e0\u6548");
                                }
                                // The line limit depends on the receipt type: 600 when hasImages,
                                // else 120, so 121 text-only lines are rejected while 121 lines
                                // that include an image line pass.
                                if (lines == null || lines.isEmpty() || lines.size() > (hasImages ? 600 : 120)) {
                                    throw new PrintException("INVALID_RECEIPT", "\u5c0f\u7968\u5185\u5bb9\u4e3a\u7a7a\u6216\u8d85\u8fc7\u884c\u6570\u9650\u5236");
                                }
                                if (paperWidth != 58 && paperWidth != 80) {
                                    throw new PrintException("INVALID_RECEIPT", "\u7eb8\u5bbd\u4ec5\u652f\u630158mm\u621680mm");
                                }
                                String methodName = call.method;
                                Checks.checkNotNull("method", methodName);
                                // ConnectTask uses hasImages and sdkMode to pick the session budget
                                // and session flags.
                                plugin.requestBluetoothPermissions(methodName, result, sdkMode, new ConnectTask(plugin, call, hasImages, result, sdkMode, lines, paperWidth, cutMode, logoPng, printMode, testProfile));
                                return Unit.INSTANCE;
                            }
                        }
                    }
                    // Reached for a null method or any name that matched no case.
                    result.notImplemented();
                    return Unit.INSTANCE;
                }
                case 1: {
                    BluetoothDevice device = plugin.findPairedDevice((String) call.argument("address"));
                    // The stored value is the address reported by the resolved device, not the raw
                    // argument.
                    plugin.prefs.edit().putString("selected_address", device.getAddress()).apply();
                    result.success(null);
                    break;
                }
                default: {
                    BluetoothDevice device = plugin.findPairedDevice((String) call.argument("address"));
                    // SocketConnectTask kind 0 connects, queries the status and finishes this
                    // session; the budget of 20 compares with 35 or 240 for print jobs.
                    PrintSession printSession = new PrintSession(result, true, true);
                    plugin.startPrintJob(printSession, 20L, new SocketConnectTask(plugin, printSession, device, 0));
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
