/*
 * Immutable carrier for one AES-SIV key that exposes its parameters and id requirement through
 * Tink's Key. AesSivKeyManager reads keyPrefix directly when it files each enabled entry's
 * primitive.
 */
package crypto.tink.aessiv;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

import java.util.Objects;

/**
 * AES-SIV key: its parameters, key material, output prefix and id requirement.
 */
public final class KeyEntry extends Key {
	public final AesSivParameters parameters;
	public final SecretBytes key;
	public final Bytes keyPrefix;
	/**
	 * Boxed, so a key without an id requirement can hold null here.
	 */
	public final Integer idRequirement;

	public KeyEntry(
	    AesSivParameters parameters,
	    SecretBytes key,
	    Bytes keyPrefix,
	    Integer idRequirement) {
	  this.parameters = parameters;
	  this.key = key;
	  this.keyPrefix = keyPrefix;
	  this.idRequirement = idRequirement;
	}

	@Override
	public Integer getIdRequirementOrNull() {
	  return idRequirement;
	}

	@Override
	public Parameters getParameters() {
	  return parameters;
	}

	@Override
	public boolean equalsKey(Key other) {
	  if (!(other instanceof KeyEntry)) {
	    return false;
	  }
	  KeyEntry that = (KeyEntry) other;
	  return that.parameters.equals(parameters) && that.key.equalsSecretBytes(key)
	      && Objects.equals(that.idRequirement, idRequirement);
	}
}
