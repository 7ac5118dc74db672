/*
 * Checked exception that carries a string code alongside its message.
 */
package com.solnedor.erp.local;

public final class BackupException extends Exception {
    public final String code;

    public BackupException(String code, String message) {
        super(message);
        this.code = code;
    }
}
