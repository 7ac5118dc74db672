/*
 * Gathers the AES-SIV registry objects that are built once at class load and registered by
 * AesSivRegistration, and checks key sizes before they are used.
 */
package crypto.tink.aessiv;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeyManager;
import com.google.crypto.tink.internal.LegacyKeyManagerImpl;
import com.google.crypto.tink.internal.MutableKeyCreationRegistry;
import com.google.crypto.tink.internal.MutableKeyDerivationRegistry;
import com.google.crypto.tink.internal.PrimitiveConstructor;
import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.AesSivKey;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.subtle.AesSiv;
import com.google.crypto.tink.util.SecretBytes;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import siv.AesSivSerialization;

/**
 * Key type info, key manager type and serializers for AES-SIV, plus the key size check.
 */
public abstract class AesSivConfig {
	/**
	 * Links KeyEntry to DeterministicAead, and AesSivRegistration registers it as a primitive
	 * constructor.
	 */
	public static final PrimitiveConstructor<KeyEntry, DeterministicAead> KEY_TYPE_INFO;

	public static final KeyManager<DeterministicAead> KEY_MANAGER_TYPE;

	public static final MutableKeyDerivationRegistry.InsecureKeyCreator<AesSivParameters> PARAMETERS_SERIALIZER;

	public static final MutableKeyCreationRegistry.KeyCreator<AesSivParameters> KEY_SERIALIZER;

	static {
	  KEY_TYPE_INFO = PrimitiveConstructor.create(AesSivConfig::newPrimitive, KeyEntry.class, DeterministicAead.class);
	  AesSivKey.getDefaultInstance();
	  // Binds the type URL to DeterministicAead and marks the key material as symmetric.
	  KEY_MANAGER_TYPE = LegacyKeyManagerImpl.create(
	      "type.googleapis.com/google.crypto.tink.AesSivKey", DeterministicAead.class, KeyData.KeyMaterialType.SYMMETRIC, AesSivKey.parser());
	  PARAMETERS_SERIALIZER = (parameters, randomness, idRequirement, access) -> newKey(parameters,
	      Util.readIntoSecretBytes(randomness, parameters.keySize, access), idRequirement);
	  KEY_SERIALIZER = (parameters, idRequirement) -> newKey(parameters, SecretBytes.randomBytes(parameters.keySize), idRequirement);
	}

	/**
	 * Accepts only 64-byte keys. A 32-byte AesSivParameters throws, and the message reports the
	 * size it was given.
	 */
	public static void checkKeySize(AesSivParameters parameters)
	      throws InvalidAlgorithmParameterException {
	  if (parameters.keySize != 64) {
	    throw new InvalidAlgorithmParameterException(
	        "invalid key size: "
	            + parameters.keySize
	            + ". Valid keys must have 64 bytes.");
	  }
	}

	private static KeyEntry newKey(AesSivParameters parameters, SecretBytes key, Integer idRequirement) throws GeneralSecurityException {
	  checkKeySize(parameters);
	  if (parameters.hasIdRequirement() == (idRequirement == null)) {
	    throw new GeneralSecurityException("Key id requirement does not match the parameters");
	  }
	  return new KeyEntry(parameters, key, AesSivSerialization.outputPrefix(parameters.variant, idRequirement), idRequirement);
	}

	// Builds the key's full primitive, which adds and checks the key's output prefix.
	private static DeterministicAead newPrimitive(KeyEntry key) throws GeneralSecurityException {
	  com.google.crypto.tink.daead.AesSivParameters.Variant variant =
	      key.parameters.variant == OutputPrefix.TINK ? com.google.crypto.tink.daead.AesSivParameters.Variant.TINK
	          : key.parameters.variant == OutputPrefix.CRUNCHY ? com.google.crypto.tink.daead.AesSivParameters.Variant.CRUNCHY
	          : com.google.crypto.tink.daead.AesSivParameters.Variant.NO_PREFIX;
	  return AesSiv.create(com.google.crypto.tink.daead.AesSivKey.builder()
	      .setParameters(com.google.crypto.tink.daead.AesSivParameters.builder().setKeySizeBytes(key.parameters.keySize).setVariant(variant).build())
	      .setKeyBytes(SecretBytes.copyFrom(key.key.toByteArray(InsecureSecretKeyAccess.get()), InsecureSecretKeyAccess.get()))
	      .setIdRequirement(key.idRequirement)
	      .build());
	}
}
