/*
 * Copies a backup file into a new file, passing it through a stream primitive built from a raw
 * 32-byte key to encrypt or decrypt it. copyBackup checks its inputs and gets the primitive from
 * loadAead. It then wraps the output stream with newEncryptingStream when encrypting, or the input
 * stream with newDecryptingStream when decrypting. Bytes are pumped into a staging file that is
 * renamed onto the destination only after every stream has closed. Both directions pass the same
 * associatedData bytes.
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

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.StreamingAead;
import com.google.crypto.tink.streamingaead.AesGcmHkdfStreamingKey;
import com.google.crypto.tink.streamingaead.PredefinedStreamingAeadParameters;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;
import com.google.crypto.tink.util.SecretBytes;

/**
 * Encrypts or decrypts backup files as streams under a raw 32-byte key.
 */
public abstract class FileCipher {

    // Associated data bound to every backup stream.
    public static final byte[] associatedData =
            "solnedor-cloud-backup:1".getBytes(StandardCharsets.US_ASCII);

    // Builds a one-entry keyset from the raw key and returns its primitive.
    public static StreamingAead loadAead(byte[] nvramKey) throws GeneralSecurityException {
        // loadAead does not check the key length itself; copyBackup rejects any key that is not
        // exactly 32 bytes before calling it.
        StreamingAeadConfig.register();
        AesGcmHkdfStreamingKey key = AesGcmHkdfStreamingKey.create(PredefinedStreamingAeadParameters.AES256_GCM_HKDF_1MB,
                SecretBytes.copyFrom(nvramKey, InsecureSecretKeyAccess.get()));
        KeysetHandle.Builder builder = KeysetHandle.newBuilder();
        KeysetHandle.Builder.Entry entry = KeysetHandle.importKey(key);
        entry.withFixedId(1);
        entry.makePrimary();
        builder.addEntry(entry);
        return builder.build().getPrimitive(RegistryConfiguration.get(), StreamingAead.class);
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
            StreamingAead aead = loadAead(nvramKey);
            // Resources close in reverse order, sink first and in last, all before the rename
            // below; when encrypting, raw and in are the same stream and are closed twice, which a
            // buffered stream ignores.
            try (InputStream in = new BufferedInputStream(new FileInputStream(source));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(staging));
                 InputStream raw = encrypt ? in : aead.newDecryptingStream(in, associatedData);
                 OutputStream sink = encrypt ? aead.newEncryptingStream(out, associatedData) : out) {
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
