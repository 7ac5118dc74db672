/*
 * Runs one PosUdpNet job on whichever thread executes it, chosen by taskType. Type 0 closes the
 * sockets, 1 runs the IPv4 receive loop, and 2 sends one search. Any other value runs the IPv6
 * receive loop, which PosUdpNet requests with 3.
 */
package net.posprinter.esc;

public final class PosUdpNetTask
    implements Runnable {
    public final int taskType;

    public final PosUdpNet owner;

    public PosUdpNetTask(PosUdpNet net, int i) {
        taskType = i;
        owner = net;
    }

    @Override
    public final void run() {
        switch (taskType) {
            default:
                PosUdpNet.runReceiveV6DataLoop(owner);
                break;

            case 2: // '\002'
                PosUdpNet.runSendSearchBroadcast(owner);
                break;

            case 1: // '\001'
                PosUdpNet.runReceiveDataLoop(owner);
                break;

            case 0: // '\0'
                owner.closeNetSocket();
                break;
        }
    }
}
