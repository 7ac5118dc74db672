/*
 * KeyParameters subtype adding a public byte array that starts as null.
 */
package crypto.sizes;

import keys.KeyParameters;

public final class KeyMaterialA extends KeyParameters {
	public byte[] data;
	public KeyMaterialA(boolean isPrivate, Object parameters) {
		super(isPrivate, parameters);
	}
}
