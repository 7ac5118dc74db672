/*
 * Gathers the AES-SIV registry objects that are built once at class load and registered by
 * AesSivRegistration, and checks key sizes before they are used.
 */
package crypto.tink.aessiv;

import crypto.tink.AesSivKey;

import function.IndexedFunction;

import proto.AesSivKeyMessage;
import proto.KeyMaterialType;

import registry.KeyManagerDescriptor;
import registry.PrimitiveFactory;

import serial.KeySerializer;
import serial.ParametersSerializer;

import java.security.InvalidAlgorithmParameterException;

/**
 * Key type info, key manager type and serializers for AES-SIV, plus the key size check.
 */
public abstract class AesSivConfig {
	/**
	 * Links KeyEntry to AesSivKey, and AesSivRegistration registers it as a primitive factory.
	 */
	public static final PrimitiveFactory KEY_TYPE_INFO;

	public static final KeyManagerDescriptor KEY_MANAGER_TYPE;

	public static final ParametersSerializer PARAMETERS_SERIALIZER;

	public static final KeySerializer KEY_SERIALIZER;

	static {
	  KEY_TYPE_INFO = new PrimitiveFactory(KeyEntry.class, AesSivKey.class, new IndexedFunction(26));
	  AesSivKeyMessage.getDefaultInstance();
	  // Binds the type URL to AesSivKey and marks the key material as symmetric.
	  KEY_MANAGER_TYPE = new KeyManagerDescriptor(
	      "type.googleapis.com/google.crypto.tink.AesSivKey", AesSivKey.class, KeyMaterialType.SYMMETRIC);
	  PARAMETERS_SERIALIZER = new ParametersSerializer();
	  KEY_SERIALIZER = new KeySerializer(16);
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
}
