/*
 * Runnable that carries a text port action to another thread: kind 0 fails and closes the port
 * with the message, and any other kind sends the text.
 */
package net.posprinter.port;

/**
 * Runs one of two port actions with a text argument, chosen by {@code kind}.
 *
 * @param kind action selector
 * @param textOrMessage text sent to the port or fail reason
 * @param port destination printer port
 */
public record PortStringTask(int kind, String textOrMessage, AbstractPrinterPort port) implements Runnable {

    @Override
    public void run() {
        switch (kind) {
            case 0 -> AbstractPrinterPort.failAndCloseStatic(port, textOrMessage);
            default -> AbstractPrinterPort.sendText(port, textOrMessage);
        }
    }

}
