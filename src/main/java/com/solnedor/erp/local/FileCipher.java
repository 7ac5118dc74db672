/*
 * Copies a backup file into a new file, passing it through a stream primitive built from a raw
 * 32-byte key to encrypt or decrypt it. copyBackup checks its inputs and gets the primitive from
 * loadAead. It then wraps the output stream with aead.a when encrypting, or the input stream with
 * aead.b when decrypting. Bytes are pumped into a staging file that is renamed onto the
 * destination only after every stream has closed. Both directions pass the same associatedData
 * bytes.
 */
package com.solnedor.erp.local;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Encrypts or decrypts backup files as streams under a raw 32-byte key.
 */
public abstract class FileCipher {

    // Associated data bound to every backup stream.
    public static final byte[] associatedData =
            "solnedor-cloud-backup:1".getBytes(StandardCharsets.US_ASCII);

    // Builds a one-entry keyset from the raw key and returns its primitive.
    public static M.r_2 loadAead(byte[] nvramKey) throws GeneralSecurityException {
        // loadAead does not check the key length itself; copyBackup rejects any key that is not
        // exactly 32 bytes before calling it.
        b0.i_2.a();
        b0.e_2 key = b0.e_2.h(b0.h_2.h, new B2.x_2(21, e0.a_2.a(nvramKey)));
        I1.z_2 builder = new I1.z_2(1);
        M.f_2 entry = new M.f_2(key);
        entry.d = new M.g_2(1);
        entry.a = true;
        builder.c(entry);
        return (M.r_2) builder.d().G(M.r_2.class);
    }

    /**
     * Copies {@code source} to {@code destination}, encrypting or decrypting
     * on the way. Bytes are written to a {@code .part} file beside the
     * destination, which is renamed into place only after every stream has
     * been closed; on any failure the staging file is deleted.
     *
     * @param encrypt true to encrypt the plaintext source, false to decrypt an
     *     encrypted source
     */
    public static void copyBackup(File source, File destination, byte[] nvramKey,
                                  boolean encrypt) throws IOException, GeneralSecurityException {
        // An existing destination is refused rather than overwritten, and a missing source or a
        // directory fails here too; all three cases throw IllegalArgumentException before any file
        // is created.
        if (nvramKey.length != 32 || !source.isFile() || destination.exists()) {
            throw new IllegalArgumentException("Backup file or key invalid");
        }

        File staging = new File(destination.getPath() + ".part");
        // This check sits outside the try block, so a leftover staging file makes the call fail
        // without deleting that file.
        if (staging.exists()) {
            throw new IOException("Backup staging file exists");
        }
        boolean published = false;
        try {
            M.r_2 aead = loadAead(nvramKey);
            // Resources close in reverse order, sink first and in last, all before the rename
            // below; when encrypting, raw and in are the same stream and are closed twice, which a
            // buffered stream ignores.
            try (InputStream in = new BufferedInputStream(new FileInputStream(source));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(staging));
                 InputStream raw = encrypt ? in : aead.b(in, associatedData);
                 OutputStream sink = encrypt ? aead.a(out, associatedData) : out) {
                byte[] buffer = new byte[65536];
                int length;
                while ((length = raw.read(buffer)) != -1) {
                    sink.write(buffer, 0, length);
                }
            }
            // Publish only a fully written file.
            if (!staging.renameTo(destination)) {
                throw new IOException("Backup publish failed");
            }
            published = true;
        } finally {
            if (!published) {
                // Remove the staging file on any failure.
                staging.delete();
            }
        }
    }
}
