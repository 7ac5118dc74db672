/*
 * One keyset entry's deterministic AEAD, with the id of its key.
 */
package siv;

import com.google.crypto.tink.DeterministicAead;

public final class PrimitiveEntry {
    public final DeterministicAead aead;
    public final int keyId;

    public PrimitiveEntry(DeterministicAead aead, int keyId) {
        this.aead = aead;
        this.keyId = keyId;
    }
}
