/*
 * Receives the raw bytes a printer answered.
 */
package net.posprinter.posprinterface;

public interface IDataCallback {
    void receive(byte[] data);
}
