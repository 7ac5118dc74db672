/*
 * Defines six fixed parameter sets from (n, mu, paylen) triples, each computing its BlockLayout
 * sizes once in the constructor. Every _COPY set repeats its base set's triple, so their sizes
 * match.
 */
package crypto.sizes;

import org.bouncycastle.crypto.digests.SHAKEDigest;

import org.bouncycastle.crypto.CipherParameters;

// Parameter sets
public final class ParameterSet implements CipherParameters {
	public static final ParameterSet PARAMS_640;
	public static final ParameterSet PARAMS_640_COPY;
	public static final ParameterSet PARAMS_976;
	public static final ParameterSet PARAMS_976_COPY;
	public static final ParameterSet PARAMS_1344;
	public static final ParameterSet PARAMS_1344_COPY;

	public final BlockLayout sizes;

	static {
		new SHAKEDigest(128);
		PARAMS_640 = new ParameterSet(640, 15, 2);
		new SHAKEDigest(128);
		PARAMS_640_COPY = new ParameterSet(640, 15, 2);
		new SHAKEDigest(256);
		// The triple n=976, mu=16, paylen=3 gives body 15632 and total 15616+24+15656=31296.
		PARAMS_976 = new ParameterSet(976, 16, 3);
		new SHAKEDigest(256);
		PARAMS_976_COPY = new ParameterSet(976, 16, 3);
		new SHAKEDigest(256);
		PARAMS_1344 = new ParameterSet(1344, 16, 4);
		new SHAKEDigest(256);
		PARAMS_1344_COPY = new ParameterSet(1344, 16, 4);
	}

	public ParameterSet(int n, int mu, int paylen) {
		this.sizes = new BlockLayout(n, mu, paylen);
	}
}
