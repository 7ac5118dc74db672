/*
 * Checked exception carrying a machine-readable code such as INVALID_RECEIPT beside its message.
 */
package com.solnedor.erp.local;

public final class PrintException extends Exception {
    public final String code;

    public PrintException(String code, String message) {
        super(message);
        this.code = code;
    }
}
