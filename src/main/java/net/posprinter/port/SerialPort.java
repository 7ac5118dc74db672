/*
 * Implements the port primitives over a serial device opened through SerialControl, whose input
 * and output streams carry all reads and writes. openPort parses a device-and-baud string and
 * marks the port open. Reads only check for bytes already buffered, so the waiting comes from the
 * base class's polling. Read errors go through fail, while write errors only clear the open flag
 * and leave reporting to the caller. closePort releases the streams and the control object.
 */
package net.posprinter.port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.serial.SerialControl;
import net.posprinter.util.PosLog;
import strings.StringUtils;

public class SerialPort extends AbstractPrinterPort {
    private InputStream inputStream;
    private OutputStream outputStream;
    private SerialControl serialControl;

    @Override
    public void clearInput() {
        super.clearInput();
        // Throws away input that is already buffered, reading in batches until available reports
        // nothing. An IOException calls fail, which clears open and ends the loop.
        while (this.open) {
            InputStream inputStream = this.inputStream;
            if (inputStream == null) {
                return;
            }
            try {
                int available = inputStream.available();
                if (available <= 0) {
                    return;
                }
                byte[] discarded = new byte[available];
                this.inputStream.read(discarded, 0, available);
            } catch (IOException e) {
                fail(e.getMessage());
                PosLog.logErrorPair("SerialPort", "clearInput Exception:" + e.getMessage());
            }
        }
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_SERIAL;
    }

    @Override
    public boolean isConnect() {
        return this.open;
    }

    @Override
    public PortResult openPort(String port) {
        try {
            // Expects at least two comma-separated fields, such as "<device path>,9600": the first
            // names the device file and the second is the baud rate, and extra fields are ignored.
            // A non-numeric baud rate throws NumberFormatException, which the catch below turns
            // into OpenPortFailed.
            String[] split = port.split(",");
            if (split.length < 2) {
                return new PortResult(ResultCode.OpenPortFailed, "info Format error!");
            }
            SerialControl serialControl = new SerialControl(new File(split[0]), Integer.parseInt(split[1]), 0);
            this.serialControl = serialControl;
            this.outputStream = serialControl.getOutputStream();
            this.inputStream = this.serialControl.getInputStream();
            // Setting this is what lets the base class send and read.
            this.open = true;
            return new PortResult(ResultCode.OpenPortSuccess, "Open Serial port success !\n");
        } catch (Exception e) {
            PosLog.logErrorPair("SerialPort", "OpenPort Exception:" + e.getMessage());
            e.printStackTrace();
            return new PortResult(ResultCode.OpenPortFailed, e.getMessage());
        }
    }

    @Override
    public PortResult readResult() {
        if (!this.open || this.serialControl == null) {
            PosLog.logErrorPair("SerialPort", "read port was close");
            return new PortResult(ResultCode.ReadDataFailed, "Serial port was close !\n");
        }
        try {
            // Never waits: with nothing buffered it returns ReadDataFailed "NO DATA", which
            // readSync and runReadLoop treat as a reason to try again.
            int available = this.inputStream.available();
            if (available <= 0) {
                return new PortResult(ResultCode.ReadDataFailed, "NO DATA");
            }
            byte[] data = new byte[available];
            int read = this.inputStream.read(data, 0, available);
            PortResult portResult = new PortResult(ResultCode.ReadDataSuccess, "Read " + read + " bytes .\n", read);
            portResult.setData(data);
            return portResult;
        } catch (Exception e) {
            PosLog.logErrorPair("SerialPort", "read Exception:" + e.getMessage());
            // An error fails the connection, so later reads return the closed-port result.
            fail(e.getMessage());
            return new PortResult(ResultCode.ReadDataFailed, e.toString());
        }
    }

    @Override
    public byte[] readAvailable() {
        // Returns null when closed, an empty array when nothing is buffered or on an I/O error,
        // and otherwise every byte currently buffered.
        if (!this.open || this.inputStream == null) {
            return null;
        }
        try {
            int available = this.inputStream.available();
            if (available > 0) {
                byte[] data = new byte[available];
                this.inputStream.read(data);
                return data;
            }
            return new byte[0];
        } catch (IOException e) {
            fail(e.getMessage());
            PosLog.logErrorPair("SerialPort", "readAvailable Exception:" + e.getMessage());
            return new byte[0];
        }
    }

    @Override
    public void closePort() {
        OutputStream outputStream = this.outputStream;
        if (outputStream != null) {
            // open is cleared only when an output stream exists. Each resource is set to null
            // after closing, so a second call does nothing.
            this.open = false;
            try {
                outputStream.close();
            } catch (IOException e) {
                PosLog.logErrorPair("SerialPort", "ClosePort1 Exception:" + e.getMessage());
                e.printStackTrace();
            }
            this.outputStream = null;
        }
        InputStream inputStream = this.inputStream;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e2) {
                PosLog.logErrorPair("SerialPort", "ClosePort2 Exception:" + e2.getMessage());
                e2.printStackTrace();
            }
            this.inputStream = null;
        }
        SerialControl serialControl = this.serialControl;
        if (serialControl != null) {
            serialControl.close();
            this.serialControl = null;
        }
    }

    @Override
    public PortResult writeRange(byte[] data, int offset, int length) {
        if (!this.open) {
            return new PortResult(ResultCode.WriteDataFailed, "serial port was closed !\n");
        }
        try {
            // Writes the requested slice in a single call; the success result carries the slice
            // length, not the whole array's.
            this.outputStream.write(data, offset, length);
            return new PortResult(ResultCode.WriteDataSuccess, StringUtils.formatCount(length, "Send ", " bytes .\n"), length);
        } catch (IOException e) {
            PosLog.logErrorPair("SerialPort", "Write2 Exception:" + e.getMessage());
            // Only clears open, without calling fail, so reporting is left to the caller: sendSync
            // turns the WriteDataFailed into status 4.
            this.open = false;
            return new PortResult(ResultCode.WriteDataFailed, e.toString());
        }
    }
}
