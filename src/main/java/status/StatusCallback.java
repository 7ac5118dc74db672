/*
 * Receives one printer status from the SDK, stores it and releases the waiting thread.
 */
package status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import net.posprinter.posprinterface.IStatusCallback;

public final class StatusCallback implements IStatusCallback {
    public final AtomicInteger status;
    public final CountDownLatch latch;

    public StatusCallback(AtomicInteger status, CountDownLatch latch) {
        this.status = status;
        this.latch = latch;
    }

    @Override
    public void receive(int value) {
        status.set(value);
        latch.countDown();
    }
}
