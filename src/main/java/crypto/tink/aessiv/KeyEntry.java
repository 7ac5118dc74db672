/*
 * Immutable carrier for one AES-SIV key that exposes its parameters and id requirement through
 * PrinterDriver. AesSivKeyManager reads keyPrefix directly when it files a TINK entry's primitive.
 */
package crypto.tink.aessiv;

import bytes.ByteSequence;

import crypto.tink.PrintJob;
import crypto.tink.PrinterDriver;

import util.RateLimiter;

/**
 * AES-SIV key: its parameters, key material, output prefix and id requirement.
 */
public final class KeyEntry extends PrinterDriver {
	public final AesSivParameters parameters;
	public final RateLimiter key;
	public final ByteSequence keyPrefix;
	/**
	 * Boxed, so a key without an id requirement can hold null here.
	 */
	public final Integer idRequirement;

	public KeyEntry(
	    AesSivParameters parameters,
	    RateLimiter key,
	    ByteSequence keyPrefix,
	    Integer idRequirement) {
	  this.parameters = parameters;
	  this.key = key;
	  this.keyPrefix = keyPrefix;
	  this.idRequirement = idRequirement;
	}

	@Override
	public Integer getIdRequirement() {
	  return idRequirement;
	}

	@Override
	public PrintJob getParameters() {
	  return parameters;
	}
}
