/*
 * Immutable pair of key size and variant. Equality compares keySize by value and variant by
 * identity.
 */
package crypto.tink.aessiv;

import com.google.crypto.tink.Parameters;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import java.util.Objects;

/** Parameters of an AES-SIV key: key size in bytes and output prefix variant. */
public final class AesSivParameters extends Parameters {
	public final int keySize;
	public final OutputPrefix variant;

	public AesSivParameters(int keySize, OutputPrefix variant) {
	  this.keySize = keySize;
	  this.variant = variant;
	}

	@Override
	public boolean hasIdRequirement() {
	  // True for TINK and CRUNCHY, so only NO_PREFIX parameters carry no id requirement.
	  return variant != OutputPrefix.NO_PREFIX;
	}

	@Override
	public boolean equals(Object o) {
	  if (!(o instanceof AesSivParameters)) {
	    return false;
	  }
	  AesSivParameters that = (AesSivParameters) o;
	  return that.keySize == keySize
	      && that.variant == variant;
	}

	@Override
	public int hashCode() {
	  // Uses the same two fields as equals, so equal parameters hash alike.
	  return Objects.hash(AesSivParameters.class, keySize, variant);
	}

	@Override
	public String toString() {
	  return "AesSiv Parameters (variant: " + variant + ", " + keySize + "-byte key)";
	}

	/**
	 * Returns a builder with no key size set and the {@code NO_PREFIX} variant.
	 */
	public static Builder builder() {
	  Builder builder = new Builder();
	  // The builder holds the key size and the variant, and callers set the size with
	  // setKeySizeBytes before build.
	  builder.keySize = null;
	  builder.variant = OutputPrefix.NO_PREFIX;
	  return builder;
	}

	/**
	 * Collects a key size of 32, 48 or 64 bytes and a variant; build needs both.
	 */
	public static final class Builder {
	  public Integer keySize;
	  public OutputPrefix variant;

	  public Builder setKeySizeBytes(int keySize) throws InvalidAlgorithmParameterException {
	    if (keySize != 32 && keySize != 48 && keySize != 64) {
	      throw new InvalidAlgorithmParameterException("Invalid key size " + keySize
	          + "; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported");
	    }
	    this.keySize = keySize;
	    return this;
	  }

	  public AesSivParameters build() throws GeneralSecurityException {
	    if (keySize == null || variant == null) {
	      throw new GeneralSecurityException("Key size or variant is not set");
	    }
	    return new AesSivParameters(keySize, variant);
	  }
	}
}
