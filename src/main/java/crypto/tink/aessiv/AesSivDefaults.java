/*
 * Builds the default AES-SIV template once at class load: 64-byte keys with the TINK prefix. A
 * builder failure becomes UnexpectedException and fails initialization.
 */
package crypto.tink.aessiv;

import errors.UnexpectedException;

import holder.HandlerHolder;

public abstract class AesSivDefaults {
	public static final AesSivParameters DEFAULT_KEY_TEMPLATE;

	static {
	    AesSivParameters parameters;
	    try {
	      HandlerHolder builder = AesSivParameters.builder();
	      builder.setKeySizeBytes(64);
	      builder.second = OutputPrefix.TINK;
	      parameters = builder.build();
	    } catch (Exception e) {
	      throw new UnexpectedException(e);
	    }
	    DEFAULT_KEY_TEMPLATE = parameters;
	  }
}
