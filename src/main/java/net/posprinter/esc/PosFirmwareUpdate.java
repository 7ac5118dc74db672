/*
 * Firmware update of an ESC/POS printer: the firmware bytes are sent as they are over the
 * printer's connection, and the callback hears "success" when all were written, else "fail".
 */
package net.posprinter.esc;

import net.posprinter.IDeviceConnection;
import net.posprinter.posprinterface.IStrCallback;

public class PosFirmwareUpdate {
    private final IDeviceConnection connection;

    public PosFirmwareUpdate(IDeviceConnection connection) {
        this.connection = connection;
    }

    public static void sendFirmware(PosFirmwareUpdate update, byte[] firmware, IStrCallback callback) {
        callback.receive(update.connection.sendSync(firmware) == firmware.length ? "success" : "fail");
    }
}
