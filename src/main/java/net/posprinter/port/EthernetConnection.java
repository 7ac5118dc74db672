/*
 * Ethernet printer port: a TCP connection to "ip[,port]", port 9100 unless given. Reads take what
 * has already arrived and wait at most 1 ms, enough to see a printer that closed the link.
 */
package net.posprinter.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.PosLog;

public class EthernetConnection extends AbstractPrinterPort {
    private Socket socket;
    private InputStream inStream;
    private OutputStream outStream;

    @Override
    public PortResult openPort(String address) {
        // "host,9101" gives port 9101 and plain "host" gives 9100; a non-numeric port throws and
        // ends as OpenPortFailed.
        String[] parts = address.split(",");
        try {
            Socket newSocket = new Socket();
            // Connecting gives up after 4 s.
            newSocket.connect(new InetSocketAddress(parts[0].trim(), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 9100), 4000);
            // A 1 ms read timeout keeps reads from blocking: with no data, a read times out almost
            // at once.
            newSocket.setSoTimeout(1);
            // The fields are set only after a successful connect, so a failed open leaves them
            // unchanged.
            socket = newSocket;
            inStream = newSocket.getInputStream();
            outStream = newSocket.getOutputStream();
            open = true;
            return new PortResult(ResultCode.OpenPortSuccess, "Open Ethernet port success !\n");
        } catch (Exception e) {
            PosLog.logErrorPair("EthernetConnection", "OpenPort Exception:" + e.getMessage());
            return new PortResult(ResultCode.OpenPortFailed, e.toString());
        }
    }

    @Override
    public PortResult writeRange(byte[] data, int offset, int length) {
        if (!open || outStream == null) {
            return new PortResult(ResultCode.WriteDataFailed, "ethernet port was closed !\n");
        }
        try {
            outStream.write(data, offset, length);
            outStream.flush();
            // A write either completes or throws, so the reported count is always the full length.
            return new PortResult(ResultCode.WriteDataSuccess, "Send " + length + " bytes .\n", length);
        } catch (IOException e) {
            return new PortResult(ResultCode.WriteDataFailed, e.toString());
        }
    }

    @Override
    public PortResult readResult() {
        byte[] data = readAvailable();
        // A closed port and an empty read both fail, told apart only by their messages.
        if (data == null) {
            return new PortResult(ResultCode.ReadDataFailed, "ethernet port was closed !\n");
        }
        if (data.length == 0) {
            return new PortResult(ResultCode.ReadDataFailed, "NO DATA");
        }
        PortResult result = new PortResult(ResultCode.ReadDataSuccess, "Read " + data.length + " bytes .\n", data.length);
        result.setData(data);
        return result;
    }

    @Override
    public byte[] readAvailable() {
        if (!open || inStream == null) return null;
        try {
            // The buffer is at least 4096 bytes, and larger when more is already waiting.
            byte[] data = new byte[Math.max(inStream.available(), 4096)];
            int read = inStream.read(data);
            // End of stream means the printer closed the link; this is reported through fail.
            if (read < 0) {
                fail("ethernet port was closed by the printer !\n");
                return null;
            }
            // A short read is trimmed to the bytes actually read; a full buffer is returned as it
            // is.
            return read == data.length ? data : Arrays.copyOf(data, read);
        } catch (SocketTimeoutException nothingYet) {
            return new byte[0];
        } catch (IOException e) {
            fail(e.getMessage());
            return null;
        }
    }

    @Override
    public void clearInput() {
        // Drains until a read comes back empty or the port closes; the 1 ms timeout ends the loop
        // once the input is idle.
        byte[] data;
        do {
            data = readAvailable();
        } while (data != null && data.length > 0);
    }

    @Override
    public void closePort() {
        open = false;
        // Close errors are only logged, and the fields are cleared anyway, so later reads and
        // writes see a closed port.
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            PosLog.logErrorPair("EthernetConnection", "ClosePort Exception:" + e.getMessage());
        }
        socket = null;
        inStream = null;
        outStream = null;
    }

    @Override
    public boolean isConnect() {
        // This can only clear open, never set it. These socket flags change on a local close, so a
        // printer that hung up is caught by the end-of-stream read instead.
        if (open) open = socket != null && socket.isConnected() && !socket.isClosed();
        return open;
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_ETHERNET;
    }
}
