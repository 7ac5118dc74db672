/*
 * Seals a byte array under a password into a self-describing container and opens it again.
 * encryptBackup draws a random salt and nonce and derives a 32-byte AES key with deriveKey. It
 * writes magic, salt and nonce as a 44-byte header, which is also fed to GCM as associated data,
 * followed by the ciphertext and its 16-byte tag. decryptBackup checks lengths and the magic,
 * reads salt and nonce from fixed offsets and repeats the derivation, so any change to the header
 * or the body makes the final GCM step throw.
 */
package com.solnedor.erp.local;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Password-protected backup container: a magic, salt and nonce header
 * (authenticated as AAD) followed by AES-256-GCM ciphertext, with the key
 * derived by PBKDF2-HMAC-SHA256.
 */
public abstract class BackupCipher {

    public static final byte[] formatMagic = "SOLNEDOR-FISCAL-1".getBytes(StandardCharsets.US_ASCII);

    public static byte[] deriveKey(byte[] salt, char[] password) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // 310,000 iterations producing 256 bits give a 32-byte AES-256 key; the spec holds its own
        // copy of the password, which clearPassword wipes, while the caller's array is left as it
        // was.
        PBEKeySpec spec = new PBEKeySpec(password, salt, 310_000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256",
                    new BouncyCastleProvider());
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    public static byte[] encryptBackup(byte[] plaintext, char[] password) {
        try {
            if (plaintext.length > 16 * 1024 * 1024 || password.length < 12 || password.length > 1024) {
                throw new IllegalArgumentException("Backup size or password invalid");
            }
            SecureRandom rng = new SecureRandom();
            byte[] salt = new byte[16];
            byte[] nonce = new byte[12];
            rng.nextBytes(salt);
            rng.nextBytes(nonce);
            // With the 16-byte magic the header is 16 + 16 salt + 12 nonce = 44 bytes, so a
            // 1,000-byte plaintext yields 44 + 1,000 + 16 tag = 1,060 bytes.
            byte[] header = ByteBuffer.allocate(formatMagic.length + 28).put(formatMagic)
                    .put(salt).put(nonce).array();
            byte[] key = deriveKey(salt, password);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, nonce));
                cipher.updateAAD(header);
                byte[] ciphertext = cipher.doFinal(plaintext);
                return ByteBuffer.allocate(header.length + ciphertext.length)
                        .put(header).put(ciphertext).array();
            } finally {
                // The derived key is zeroed whether encryption succeeds or throws.
                Arrays.fill(key, (byte) 0);
            }
        } catch (GeneralSecurityException e) {
            // The method declares no checked exceptions; rethrow the original unchanged.
            throw rethrowUnchecked(e);
        }
    }

    public static byte[] decryptBackup(byte[] container, char[] password)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The bounds run from 16 + 44 = 60 bytes (header plus tag, empty plaintext) up to 60 bytes
        // plus 16 MiB, matching what encryptBackup can produce; the magic is checked before the
        // costly key derivation runs.
        if (container.length < formatMagic.length + 44
                || container.length > formatMagic.length + 44 + (16 * 1024 * 1024)
                || password.length < 12 || password.length > 1024
                || !java.util.Arrays.equals(formatMagic,
                java.util.Arrays.copyOf(container, formatMagic.length))) {
            throw new IllegalArgumentException("Backup format invalid");
        }
        byte[] salt = java.util.Arrays.copyOfRange(container, formatMagic.length,
                formatMagic.length + 16);
        byte[] nonce = java.util.Arrays.copyOfRange(container, formatMagic.length + 16,
                formatMagic.length + 28);
        byte[] key = deriveKey(salt, password);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(container, 0, formatMagic.length + 28);
            // A wrong password or any altered byte fails the tag check here and throws
            // AEADBadTagException, a BadPaddingException, instead of returning data.
            return cipher.doFinal(container, formatMagic.length + 28,
                    container.length - formatMagic.length - 28);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts throwing a
        // checked exception; the erased cast lets the original object through, and the declared
        // return is never reached.
        throw (T) thrown;
    }
}
