/*
 * Byte helpers of the SDK: hex dumps, text encoding, joining arrays, and the network interface
 * that IPv6 discovery multicasts on.
 */
package net.posprinter.util;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** Upper-case hex, one space after each byte; null gives "null". */
    public static String bytesToHex(byte[] data) {
        if (data == null) return "null";
        StringBuilder text = new StringBuilder(data.length * 3);
        for (byte b : data) text.append(String.format("%02X ", b & 0xff));
        return text.toString();
    }

    public static byte[] toBytes(String text, String charsetName) {
        try {
            return text.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** The first interface that is up, not loopback and can multicast, or null when none is. */
    public static NetworkInterface findNetworkInterface() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.supportsMulticast()) {
                return networkInterface;
            }
        }
        return null;
    }
}
