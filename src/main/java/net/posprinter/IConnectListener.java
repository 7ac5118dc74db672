/*
 * Receives a connection's status codes, the POSConnect CONNECT_* and related constants.
 */
package net.posprinter;

public interface IConnectListener {
    void onStatus(int code, String connectInfo, String message);
}
