/*
 * Runnable that carries a port action to another thread: kind 0 runs the delayed close, and any
 * other kind runs the read loop on the port.
 */
package net.posprinter.port;

/**
 * Runs one of two port actions, chosen by {@code kind}.
 *
 * @param port destination printer port
 * @param kind action selector
 */
public record PortTask(AbstractPrinterPort port, int kind) implements Runnable {

    @Override
    public void run() {
        switch (kind) {
            case 0 -> AbstractPrinterPort.closeDelayed(port);
            default -> AbstractPrinterPort.runReadLoop(port);
        }
    }

}
