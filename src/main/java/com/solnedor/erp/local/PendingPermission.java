/*
 * Holds one request that is waiting on runtime permissions: the method name, the ChannelResult to
 * answer, the Job to run and the permission names. equals, hashCode and toString cover all four
 * fields, and toString prints the array's contents through Arrays.toString.
 */
package com.solnedor.erp.local;

import java.util.Arrays;

import channel.ChannelResult;
import functions.Job;
import runtime.Checks;

public final class PendingPermission {
    public final String method;
    public final ChannelResult result;
    public final Job action;
    public final String[] permissions;

    public PendingPermission(String method, ChannelResult result, Job action, String[] permissions) {
        // Only method is null-checked here; result, action and permissions are stored as given,
        // and equals and hashCode call methods on result and action.
        Checks.checkNotNullParameter("method", method);
        this.method = method;
        this.result = result;
        this.action = action;
        this.permissions = permissions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PendingPermission)) {
            return false;
        }
        PendingPermission pendingPermission = (PendingPermission) o;
        return Checks.areEqual(this.method, pendingPermission.method) && this.result.equals(pendingPermission.result) && this.action.equals(pendingPermission.action) && this.permissions.equals(pendingPermission.permissions);
    }

    @Override
    public int hashCode() {
        // Folds method, result and action in that order with multiplier 31, then adds
        // Arrays.hashCode, so permission arrays with equal contents hash alike.
        return ((this.action.hashCode() + ((this.result.hashCode() + (this.method.hashCode() * 31)) * 31)) * 31) + Arrays.hashCode(this.permissions);
    }

    @Override
    public String toString() {
        String arrays = Arrays.toString(this.permissions);
        StringBuilder sb = new StringBuilder("PendingPermission(method=");
        sb.append(this.method);
        sb.append(", result=");
        sb.append(this.result);
        sb.append(", action=");
        sb.append(this.action);
        sb.append(", permissions=");
        sb.append(arrays);
        sb.append(")");
        return sb.toString();
    }
}
