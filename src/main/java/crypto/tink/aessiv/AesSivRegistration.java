/*
 * Registers AES-SIV with the registries once, from the static initializer when the class loads.
 * The wrapper and its legacy primitive constructor always register, and when Tink is restricted
 * to FIPS, registration stops there. Otherwise FIPS compatibility is checked before the
 * serializers, parsers, key templates, parameter and key serializers and the key manager type are
 * registered. A FIPS failure therefore leaves only the first two registrations in place.
 */
package crypto.tink.aessiv;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.internal.KeyManagerRegistry;
import com.google.crypto.tink.internal.MutableKeyCreationRegistry;
import com.google.crypto.tink.internal.MutableKeyDerivationRegistry;
import com.google.crypto.tink.internal.MutableParametersRegistry;
import com.google.crypto.tink.internal.MutablePrimitiveRegistry;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.PrimitiveConstructor;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.proto.RegistryConfig;

import siv.AesSivSerialization;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public abstract class AesSivRegistration {
	public static void register() throws GeneralSecurityException {
	    MutablePrimitiveRegistry.globalInstance().registerPrimitiveWrapper(AesSivKeyManager.INSTANCE);
	    MutablePrimitiveRegistry.globalInstance().registerPrimitiveConstructor(AesSivKeyManager.PRIMITIVE_TYPE_INFO);
	    if (TinkFipsUtil.useOnlyFips()) {
	      return;
	    }

	    PrimitiveConstructor<KeyEntry, DeterministicAead> keyTypeInfo = AesSivConfig.KEY_TYPE_INFO;
	    // This check comes after TinkFipsUtil.useOnlyFips(), so FIPS-only mode returns above
	    // without reaching the FIPS error.
	    if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible()) {
	      throw new GeneralSecurityException("Registering AES SIV is not supported in FIPS mode");
	    }
	    ParametersSerializer<AesSivParameters, ProtoParametersSerialization> parametersSerializer = AesSivSerialization.PARAMETERS_SERIALIZER;
	    MutableSerializationRegistry serialization = MutableSerializationRegistry.globalInstance();
	    serialization.registerParametersSerializer(AesSivSerialization.PARAMETERS_SERIALIZER);
	    serialization.registerParametersParser(AesSivSerialization.PARAMETERS_PARSER);
	    serialization.registerKeySerializer(AesSivSerialization.KEY_SERIALIZER);
	    serialization.registerKeyParser(AesSivSerialization.KEY_PARSER);
	    MutablePrimitiveRegistry.globalInstance().registerPrimitiveConstructor(AesSivConfig.KEY_TYPE_INFO);

	    HashMap<String, Parameters> map = new HashMap<>();
	    // AES256_SIV is the 64-byte TINK template from AesSivDefaults, and AES256_SIV_RAW is the
	    // same size with no prefix.
	    map.put("AES256_SIV", AesSivDefaults.DEFAULT_KEY_TEMPLATE);
	    AesSivParameters.Builder rawBuilder = AesSivParameters.builder();
	    rawBuilder.setKeySizeBytes(64);
	    rawBuilder.variant = OutputPrefix.NO_PREFIX;
	    map.put("AES256_SIV_RAW", rawBuilder.build());
	    // Callers receive a read-only view of the template map.
	    MutableParametersRegistry.globalInstance().putAll(Collections.unmodifiableMap(map));

	    MutableKeyDerivationRegistry.globalInstance().add(
	        AesSivConfig.PARAMETERS_SERIALIZER, AesSivParameters.class);
	    MutableKeyCreationRegistry.globalInstance().add(
	        AesSivConfig.KEY_SERIALIZER, AesSivParameters.class);

	    KeyManagerRegistry.globalInstance().registerKeyManager(AesSivConfig.KEY_MANAGER_TYPE, true);
	  }
	
	
	static {
	    @SuppressWarnings("unused")
	    int unused = RegistryConfig.CONFIG_NAME_FIELD_NUMBER;
	    try {
	      register();
	    } catch (GeneralSecurityException e) {
	      // Any registration failure, including the FIPS check, surfaces as
	      // ExceptionInInitializerError, so the class fails to initialize.
	      throw new ExceptionInInitializerError(e);
	    }
	  }
}
