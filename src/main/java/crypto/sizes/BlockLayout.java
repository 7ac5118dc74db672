/*
 * Holds two ints: a (start, length) run when built from two values, or sizes derived from n, mu
 * and paylen.
 */
package crypto.sizes;

/**
 * A pair of ints. The two-argument form holds a run (start, length) for the index tables in
 * {@code HaetaeParams}; the three-argument form derives both values from a parameter set.
 */
public final class BlockLayout {
    public final int totalBytes;
    public final int bodyBytes;

    public BlockLayout(int totalBytes, int bodyBytes) {
        this.totalBytes = totalBytes;
        this.bodyBytes = bodyBytes;
    }

    public BlockLayout(int n, int mu, int paylen) {
        int payloadBytes = paylen * 64 / 8;
        this.bodyBytes = mu * n * 8 / 8 + 16;
        // For n=640, mu=15, paylen=2: payload 16, body 9616, total 10240+16+9632=19888.
        this.totalBytes = n * 16 + payloadBytes + (this.bodyBytes + payloadBytes);
    }
}
