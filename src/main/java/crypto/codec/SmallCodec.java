/*
 * Final SizedCodec that passes both constructor ints straight through to SizedBase.
 */
package crypto.codec;

public final class SmallCodec extends crypto.codec.SizedCodec { public SmallCodec(int h_256Tail_1, int h_256Tail_2) { super(h_256Tail_1, h_256Tail_2); }}
