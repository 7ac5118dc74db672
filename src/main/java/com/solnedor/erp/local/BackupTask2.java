/*
 * Produces a value on demand through a(), with kind choosing the work: kind 0 builds an
 * UpdateInstaller for the MainActivity payload, and any other kind encrypts a backup from the
 * payload's "content" and "password" entries with PasswordBackupCodec. FiscalChannelHandler runs
 * kind 1 through KeysetStore.runAsync for protectBackup.
 */
package com.solnedor.erp.local;

import java.util.Arrays;

public final class BackupTask2 implements N0.a_2 {
    public final Object payload;
    public final int kind;
    public BackupTask2(int kind, Object payload) { this.kind = kind; this.payload = payload; }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) payload;
                return new UpdateInstaller(activity);
            }
            default:
                E1.a_2 call = (E1.a_2) payload;
                String pass = (String) call.b("password");
                // A missing password or content is not an error here; it becomes empty and is
                // passed on as such to encryptBackup.
                if (pass == null) pass = "";
                char[] password = pass.toCharArray();
                O0.h_2.d("toCharArray(...)", password);
                String text = (String) call.b("content");
                if (text == null) text = "";
                byte[] plaintext = text.getBytes(S0.a_2.a);
                O0.h_2.d("getBytes(...)", plaintext);
                try {
                    return PasswordBackupCodec.encryptBackup(plaintext, password);
                } finally {
                    // Wipe the password and plaintext once the backup is built
                    D0.d_2.h1(password);
                    Arrays.fill(plaintext, 0, plaintext.length, (byte) 0);
                }
        }
    }
}
