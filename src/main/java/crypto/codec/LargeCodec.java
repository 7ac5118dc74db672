/*
 * Final SizedCodec twin of SmallCodec that forwards its two ints to SizedBase.
 */
package crypto.codec;

public final class LargeCodec extends SizedCodec { public LargeCodec(int first, int second) { super(first, second); }}
