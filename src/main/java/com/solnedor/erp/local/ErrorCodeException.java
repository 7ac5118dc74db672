/*
 * Checked exception that carries a string error code along with its message.
 */
package com.solnedor.erp.local;

public final class ErrorCodeException extends Exception {
    public final String code;

    public ErrorCodeException(String code, String message) {
        super(message);
        this.code = code;
    }
}
