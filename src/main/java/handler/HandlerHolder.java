/*
 * Handles the file_protect channel: protect and unprotect copy a file through FileCipher on the
 * executor, and the reply is posted back to the main-looper handler.
 */
package handler;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

import channel.ChannelCall;
import channel.ChannelHandler;
import channel.ChannelResult;
import com.solnedor.erp.local.EncryptedFileTask;

public final class HandlerHolder implements ChannelHandler {
    public final Handler handler;
    public final ExecutorService executor;

    public HandlerHolder(Handler handler, ExecutorService executor) {
        this.handler = handler;
        this.executor = executor;
    }

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        if (!"protect".equals(call.method) && !"unprotect".equals(call.method)) {
            result.notImplemented();
            return;
        }
        executor.execute(new EncryptedFileTask(call, call.argument("sourcePath"), call.argument("targetPath"),
                call.argument("key"), this, result));
    }
}
