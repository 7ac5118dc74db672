/*
 * Opens a serial device raw (8 data bits, no parity, one stop bit, no echo or line editing) at a
 * baud rate, through the system's stty, and gives its byte streams.
 */
package net.posprinter.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialControl {
    private final FileInputStream input;
    private final FileOutputStream output;

    public SerialControl(File device, int baudRate, int flags) throws IOException, InterruptedException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate),
                "raw", "-echo", "cs8", "-parenb", "-cstopb").redirectErrorStream(true).start();
        if (stty.waitFor() != 0) {
            throw new IOException("Cannot set up serial port " + device);
        }
        this.input = new FileInputStream(device);
        this.output = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException ignored) {
        }
    }
}
