/*
 * Builds the default AES-SIV template once at class load: 64-byte keys with the TINK prefix. A
 * builder failure becomes TinkBugException and fails initialization.
 */
package crypto.tink.aessiv;

import com.google.crypto.tink.internal.TinkBugException;

public abstract class AesSivDefaults {
	public static final AesSivParameters DEFAULT_KEY_TEMPLATE;

	static {
	    AesSivParameters parameters;
	    try {
	      AesSivParameters.Builder builder = AesSivParameters.builder();
	      builder.setKeySizeBytes(64);
	      builder.variant = OutputPrefix.TINK;
	      parameters = builder.build();
	    } catch (Exception e) {
	      throw new TinkBugException(e);
	    }
	    DEFAULT_KEY_TEMPLATE = parameters;
	  }
}
