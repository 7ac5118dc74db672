/*
 * Runnable that completes a pending ChannelResult on whichever thread runs it: kind 0 reports a
 * fiscal-operation failure with a fixed code and message, and any other kind reports the call as
 * not implemented.
 */
package com.solnedor.erp.local;

import channel.ChannelResult;

public final class FiscalCallbackTask implements Runnable {
    public final int kind;
    public final ChannelResult target;

    public FiscalCallbackTask(ChannelResult methodResult, int i) {
        this.kind = i;
        this.target = methodResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The details argument is null, so the caller gets only the code and the message.
                this.target.error("FISCAL_OPERATION_FAILED",
                        "\u672c\u673a\u7a0e\u52a1\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u8bc1\u4e66\u6216\u5b58\u50a8",
                        null);
                return;
            default:
                this.target.notImplemented();
                return;
        }
    }
}
