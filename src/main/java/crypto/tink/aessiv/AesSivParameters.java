/*
 * Immutable pair of key size and variant. Equality compares keySize by value and variant by
 * identity.
 */
package crypto.tink.aessiv;

import crypto.tink.PrintJob;

import holder.HandlerHolder;

import java.util.Objects;

/** Parameters of an AES-SIV key: key size in bytes and output prefix variant. */
public final class AesSivParameters extends PrintJob {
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
	public static HandlerHolder builder() {
	  HandlerHolder builder = new HandlerHolder(13, false);
	  // The first slot holds the key size and the second holds the variant, and callers set the
	  // size with setKeySizeBytes before build.
	  builder.first = null;
	  builder.second = OutputPrefix.NO_PREFIX;
	  return builder;
	}
}
