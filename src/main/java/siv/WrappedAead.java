/*
 * The deterministic AEAD of a whole keyset: it encrypts with the primary entry, and decrypts with
 * each entry whose output prefix starts the ciphertext, in turn, until one succeeds.
 */
package siv;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.internal.PrefixMap;

import java.security.GeneralSecurityException;

public final class WrappedAead implements DeterministicAead {
    public final PrimitiveEntry primary;
    public final PrefixMap<PrimitiveEntry> entries;

    public WrappedAead(PrimitiveEntry primary, PrefixMap<PrimitiveEntry> entries) {
        this.primary = primary;
        this.entries = entries;
    }

    @Override
    public byte[] encryptDeterministically(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
        return primary.aead.encryptDeterministically(plaintext, associatedData);
    }

    @Override
    public byte[] decryptDeterministically(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        for (PrimitiveEntry entry : entries.getAllWithMatchingPrefix(ciphertext)) {
            try {
                return entry.aead.decryptDeterministically(ciphertext, associatedData);
            } catch (GeneralSecurityException e) {
                // Another key with the same prefix may still match.
            }
        }
        throw new GeneralSecurityException("decryption failed");
    }
}
