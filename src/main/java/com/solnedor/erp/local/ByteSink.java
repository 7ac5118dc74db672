/*
 * Byte output channel that can be opened, written in buffer slices, flushed and closed.
 */
package com.solnedor.erp.local;

public interface ByteSink {
    void close();

    void flush();

    void open();

    void write(byte[] data, int offset, int length);
}
