/*
 * Receives one printer found by the network search.
 */
package net.posprinter.posprinterface;

import net.posprinter.model.UdpDevice;

public interface UdpCallback {
    void receive(UdpDevice device);
}
