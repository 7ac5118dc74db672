/*
 * Lists the serial device paths under the device folder (/dev unless set otherwise): UARTs,
 * USB serial adapters and USB modems, in name order.
 */
package net.posprinter.serial;

import java.io.File;
import java.util.Arrays;

public final class SerialPortLister {
    public static File root = new File("/dev");

    public String[] listPorts() {
        File[] devices = root.listFiles((dir, name) -> name.matches("tty(S|USB|ACM|HS|MT|GS)\\d+"));
        if (devices == null) return new String[0];
        String[] paths = new String[devices.length];
        for (int i = 0; i < devices.length; i++) paths[i] = devices[i].getPath();
        Arrays.sort(paths);
        return paths;
    }
}
