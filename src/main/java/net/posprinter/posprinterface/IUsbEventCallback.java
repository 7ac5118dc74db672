/*
 * Receives USB printer attach (5) and detach (6) events.
 */
package net.posprinter.posprinterface;

import android.hardware.usb.UsbDevice;

public interface IUsbEventCallback {
    void receive(int event, UsbDevice device);
}
