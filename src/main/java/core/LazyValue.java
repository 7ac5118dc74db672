/*
 * Runs its job once, on the first getValue, and keeps the value.
 */
package core;

import functions.Job;

public final class LazyValue {
    private Job job;
    private Object value;

    public LazyValue(Job job) {
        this.job = job;
    }

    public synchronized Object getValue() {
        if (job != null) {
            value = job.execute();
            job = null;
        }
        return value;
    }
}
