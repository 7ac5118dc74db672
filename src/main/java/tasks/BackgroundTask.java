/*
 * Checks a cached update package on its own thread, then posts the install step to the
 * installer's main-looper handler. A coded rejection answers its code and message; any other
 * failure answers INVALID_APK through ErrorCallbackTask kind 0.
 */
package tasks;

import java.io.File;

import com.solnedor.erp.local.ErrorCallbackTask;
import com.solnedor.erp.local.ErrorCodeException;
import com.solnedor.erp.local.InstallUpdateTask;
import com.solnedor.erp.local.UpdateInstaller;

import channel.ChannelCall;
import channel.ChannelResult;

public final class BackgroundTask implements Runnable {
    public final UpdateInstaller installer;
    public final ChannelCall call;
    public final long generation;
    public final ChannelResult result;
    public final int kind;

    public BackgroundTask(UpdateInstaller installer, ChannelCall call, long generation, ChannelResult result, int kind) {
        this.installer = installer;
        this.call = call;
        this.generation = generation;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            File apkFile = installer.validateCachedApk(call);
            installer.handler.post(new InstallUpdateTask(call, installer, generation, result, apkFile));
        } catch (Exception e) {
            if (e instanceof ErrorCodeException) {
                ErrorCodeException error = (ErrorCodeException) e;
                installer.handler.post(() -> result.error(error.code, error.getMessage(), null));
            } else {
                installer.handler.post(new ErrorCallbackTask(result, 0));
            }
        }
    }
}
