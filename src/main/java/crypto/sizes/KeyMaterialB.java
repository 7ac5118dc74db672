/*
 * Same shape as KeyMaterialA: the base-class value plus a public byte array.
 */
package crypto.sizes;

import keys.KeyParameters;

public final class KeyMaterialB extends KeyParameters {
	public byte[] data;
	public KeyMaterialB(boolean isPrivate, Object parameters) {
		super(isPrivate, parameters);
	}
}
