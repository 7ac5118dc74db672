/*
 * Outcome kinds of a port's open, write and read.
 */
package net.posprinter.result;

public enum ResultCode {
    OpenPortSuccess,
    OpenPortFailed,
    OpenPortRequestPermission,
    WriteDataSuccess,
    WriteDataFailed,
    ReadDataSuccess,
    ReadDataFailed
}
