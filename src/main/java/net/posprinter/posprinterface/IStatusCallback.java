/*
 * Receives a status or count as an int; negative values report a missing or failed reply.
 */
package net.posprinter.posprinterface;

public interface IStatusCallback {
    void receive(int value);
}
