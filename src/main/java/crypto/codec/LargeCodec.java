/*
 * Final SizedCodec twin of SmallCodec that forwards its two ints to SizedBase.
 */
package crypto.codec;

public final class LargeCodec extends crypto.codec.SizedCodec { public LargeCodec(int h_512Tail_1, int h_512Tail_2) { super(h_512Tail_1, h_512Tail_2); }}
