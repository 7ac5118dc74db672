/*
 * Abstract SizedBase layer for the codecs that forwards both ints unchanged.
 */
package crypto.codec;

import core.SizedBase;

public abstract class SizedCodec extends SizedBase {
	public SizedCodec(int first, int second) {
		super(first, second);
	}
}
