/*
 * Final SizedCodec that passes both constructor ints straight through to SizedBase.
 */
package crypto.codec;

public final class SmallCodec extends SizedCodec { public SmallCodec(int first, int second) { super(first, second); }}
