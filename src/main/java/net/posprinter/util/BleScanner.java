/*
 * Scans for Bluetooth LE printers; each device seen is reported once per scan as
 * "address,name" (the name empty when it has none).
 */
package net.posprinter.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashSet;
import java.util.Set;

import net.posprinter.posprinterface.IStrCallback;

/**
 * Starting a scan first stops any earlier one, then keeps the new callback in the static field
 * that stopScan later uses to stop that same scan; both methods are synchronized on the class, so
 * the field changes one call at a time. Each scan has its own set of addresses, so a device is
 * reported once per scan but again in a later scan. With no adapter or LE scanner, startScan does
 * nothing.
 */
public final class BleScanner {
    /**
     * Callback of the running scan, or null when none runs.
     */
    private static ScanCallback scanCallback;

    private BleScanner() {
    }

    public static synchronized void startScan(final IStrCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) return;
        // Without this, an earlier scan's callback would keep reporting after being replaced in
        // the field.
        stopScan();
        final Set<String> seen = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String address = result.getDevice().getAddress();
                // add returns false for an address already reported in this scan, so repeats are
                // dropped.
                if (seen.add(address)) {
                    String name = result.getDevice().getName();
                    callback.receive(address + "," + (name == null ? "" : name));
                }
            }
        };
        scanner.startScan(scanCallback);
    }

    public static synchronized void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        // The field is cleared even when no scanner is left to stop, so a later startScan does not
        // try to stop it again.
        if (scanCallback != null && scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }
}
