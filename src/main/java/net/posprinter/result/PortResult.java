/*
 * Result of a port's open, write or read: its code, a message, the byte count and the bytes read.
 */
package net.posprinter.result;

public final class PortResult {
    private final ResultCode code;
    private final String message;
    private final int count;
    private byte[] data;

    public PortResult(ResultCode code, String message) {
        this(code, message, 0);
    }

    public PortResult(ResultCode code, String message, int count) {
        this.code = code;
        this.message = message;
        this.count = count;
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
