/*
 * Stand-in for the Telpo scanner SDK's reader listener (not served): receives each decoded code.
 */
package com.common.callback;

public interface IDecodeReaderListener {
    void onRecvData(byte[] data);
}
