/*
 * Value object for the outcome of a scan trigger: a success flag and a non-null message, with
 * equality, hashing and a string form based on both.
 */
package com.solnedor.erp.local;

import runtime.Checks;

public final class TriggerCommandResult {
    public final boolean success;
    public final String message;

    public TriggerCommandResult(String message, boolean success) {
        super();
        Checks.checkNotNullParameter("message", message);
        this.success = success;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            // Two results are equal only when both the flag and the message match.
            return (other instanceof TriggerCommandResult) && this.success == ((TriggerCommandResult) other).success && Checks.areEqual(this.message, ((TriggerCommandResult) other).message);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the message hash plus 31 times Boolean.hashCode (1231 for true, 1237 for
        // false), so results with the same message but different flags get different hashes.
        return this.message.hashCode() + Boolean.hashCode(this.success) * 31;
    }

    @Override
    public final String toString() {
        return "TriggerCommandResult(success=" + this.success + ", message=" + this.message + ")";
    }
}
