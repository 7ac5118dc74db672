/*
 * Timer callback that aborts a print session through owner.abortJob when its time runs out. Kind 0
 * aborts with PRINT_TIMEOUT; any other kind aborts with BLUETOOTH_CONNECT_FAILED, so the caller
 * receives a connect-failure code rather than a timeout code.
 */
package com.solnedor.erp.local;

public final class TimeoutRunnable implements Runnable {

    /**
     * Selects the error code used for the abort: 0 for PRINT_TIMEOUT, anything else for
     * BLUETOOTH_CONNECT_FAILED.
     */
    public final int kind;

    public final BluetoothReceiptPrinter owner;

    public final PrintSession task;

    public TimeoutRunnable(BluetoothReceiptPrinter owner, PrintSession task, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PrintException error = new PrintException("PRINT_TIMEOUT",
                        "\u8fde\u63a5\u6216\u53d1\u9001\u8d85\u65f6\uff0c\u5df2\u5173\u95ed\u8fde\u63a5\uff1b\u8bf7\u786e\u8ba4\u6253\u5370\u673a\u72b6\u6001\u548c\u662f\u5426\u5df2\u51fa\u7eb8\u540e\u518d\u8bd5");
                owner.abortJob(task, error);
                return;
            }
            default: {
                PrintException error = new PrintException("BLUETOOTH_CONNECT_FAILED",
                        "SDK \u8fde\u63a5\u8d85\u65f6\uff0c\u5c1a\u672a\u53d1\u9001\uff1b\u8bf7\u68c0\u67e5\u6253\u5370\u673a\u7535\u6e90\u548c\u914d\u5bf9");
                owner.abortJob(task, error);
                return;
            }
        }
    }
}
