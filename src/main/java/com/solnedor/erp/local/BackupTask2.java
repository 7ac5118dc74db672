/*
 * Produces a value on demand through execute(), with kind choosing the work: kind 0 builds an
 * UpdateInstaller for the MainActivity payload, and any other kind encrypts a backup from the
 * payload's "content" and "password" entries with BackupCipher. FiscalChannelHandler runs
 * kind 1 through KeysetStore.runAsync for protectBackup.
 */
package com.solnedor.erp.local;

import channel.ChannelCall;
import functions.Job;
import runtime.Checks;
import text.Encodings;
import util.HexCodec;

import java.util.Arrays;

public final class BackupTask2 implements Job {
    public final Object payload;
    public final int kind;
    public BackupTask2(int kind, Object payload) { this.kind = kind; this.payload = payload; }

    @Override
    public final Object execute() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) payload;
                return new UpdateInstaller(activity);
            }
            default:
                ChannelCall call = (ChannelCall) payload;
                String pass = (String) call.argument("password");
                // A missing password or content is not an error here; it becomes empty and is
                // passed on as such to encryptBackup.
                if (pass == null) pass = "";
                char[] password = pass.toCharArray();
                Checks.checkNotNullExpression("toCharArray(...)", password);
                String text = (String) call.argument("content");
                if (text == null) text = "";
                byte[] plaintext = text.getBytes(Encodings.TEXT_CHARSET);
                Checks.checkNotNullExpression("getBytes(...)", plaintext);
                try {
                    return BackupCipher.encryptBackup(plaintext, password);
                } finally {
                    // Wipe the password and plaintext once the backup is built
                    HexCodec.wipe(password);
                    Arrays.fill(plaintext, 0, plaintext.length, (byte) 0);
                }
        }
    }
}
