/*
 * Result of a port's open, write or read: its code, a message and the bytes read; the byte count
 * callers pass is given in the message.
 */
package net.posprinter.result;

public final class PortResult {
    private final ResultCode code;
    private final String message;
    private byte[] data;

    public PortResult(ResultCode code, String message) {
        this(code, message, 0);
    }

    public PortResult(ResultCode code, String message, int count) {
        this.code = code;
        this.message = message;
    }

    public ResultCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
