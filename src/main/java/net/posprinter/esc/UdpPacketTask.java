/*
 * Carries one received reply packet to the thread that runs the task; PosUdpNet queues it on the
 * main-thread executor. Type 0 goes to the IPv4 handler, and any other type goes to the IPv6
 * handler.
 */
package net.posprinter.esc;

import java.net.DatagramPacket;

public final class UdpPacketTask
    implements Runnable {
    public final int taskType;

    public final PosUdpNet owner;

    public final DatagramPacket packet;

    public UdpPacketTask(PosUdpNet net, DatagramPacket datagrampacket, int i) {
        taskType = i;
        owner = net;
        packet = datagrampacket;
    }

    @Override
    public final void run() {
        switch (taskType) {
            default:
                PosUdpNet.runHandleV6Packet(owner, packet);
                break;

            case 0: // '\0'
                PosUdpNet.runHandleV4Packet(owner, packet);
                break;
        }
    }
}
