/*
 * A printer's answer to the network search: the ASCII "FOUND", its 6-byte MAC address, then its
 * IPv4 address (4 bytes) or, for an IPv6 answer, its IPv6 address (16 bytes). The packet is read
 * from its start, whatever follows.
 */
package net.posprinter.model;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class UdpDevice {
    private final byte[] mac;
    private final byte[] ip;

    public UdpDevice(byte[] packet, boolean v6) {
        this.mac = Arrays.copyOfRange(packet, 5, 11);
        this.ip = Arrays.copyOfRange(packet, 11, v6 ? 27 : 15);
    }

    /** The MAC as upper-case hex pairs joined by colons. */
    public String getMacStr() {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
        return text.toString();
    }

    public String getIpStr() throws UnknownHostException {
        return InetAddress.getByAddress(ip).getHostAddress();
    }
}
