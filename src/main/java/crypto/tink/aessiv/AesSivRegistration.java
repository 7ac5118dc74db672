/*
 * Registers AES-SIV with the registries once, from the static initializer when the class loads.
 * The key manager and its primitive factory always register, and when RegistrationFlags reports
 * disabled, registration stops there. Otherwise FIPS compatibility is checked before the
 * serializers, parsers, key templates, parameter and key serializers and the key manager type are
 * registered. A FIPS failure therefore leaves only the first two registrations in place.
 */
package crypto.tink.aessiv;

import config.RegistrationFlags;

import holder.HandlerHolder;

import proto.ConfigMessage;

import registry.ConnectionState;
import registry.KeyManagerRegistry;
import registry.KeySerializerRegistry;
import registry.ParametersSerializerRegistry;
import registry.PrimitiveFactory;
import registry.PrintException;
import registry.SerializationRegistry;
import registry.TlsKeyManager;

import siv.AesSivSerialization;

import util.FipsSupport;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public abstract class AesSivRegistration {
	public static void register() throws GeneralSecurityException {
	    PrintException.INSTANCE.registerManager(AesSivKeyManager.INSTANCE);
	    PrintException.INSTANCE.registerFactory(AesSivKeyManager.PRIMITIVE_TYPE_INFO);
	    if (RegistrationFlags.isDisabled()) {
	      return;
	    }

	    PrimitiveFactory keyTypeInfo = AesSivConfig.KEY_TYPE_INFO;
	    // This check comes after the flag check, so a disabled configuration never reaches the
	    // FIPS error.
	    if (!FipsSupport.isCompatible(1)) {
	      throw new GeneralSecurityException("Registering AES SIV is not supported in FIPS mode");
	    }
	    TlsKeyManager parametersSerializer = AesSivSerialization.PARAMETERS_SERIALIZER;
	    SerializationRegistry serialization = SerializationRegistry.INSTANCE;
	    serialization.registerParametersSerializer(AesSivSerialization.PARAMETERS_SERIALIZER);
	    serialization.registerParametersParser(AesSivSerialization.PARAMETERS_PARSER);
	    serialization.registerKeySerializer(AesSivSerialization.KEY_SERIALIZER);
	    serialization.registerKeyParser(AesSivSerialization.KEY_PARSER);
	    PrintException.INSTANCE.registerFactory(AesSivConfig.KEY_TYPE_INFO);

	    HashMap map = new HashMap<>();
	    // AES256_SIV is the 64-byte TINK template from AesSivDefaults, and AES256_SIV_RAW is the
	    // same size with no prefix.
	    map.put("AES256_SIV", AesSivDefaults.DEFAULT_KEY_TEMPLATE);
	    HandlerHolder rawBuilder = AesSivParameters.builder();
	    rawBuilder.setKeySizeBytes(64);
	    rawBuilder.second = OutputPrefix.NO_PREFIX;
	    map.put("AES256_SIV_RAW", rawBuilder.build());
	    // Callers receive a read-only view of the template map.
	    ConnectionState.INSTANCE.registerAll(Collections.unmodifiableMap(map));

	    ParametersSerializerRegistry.INSTANCE.register(
	        AesSivConfig.PARAMETERS_SERIALIZER, AesSivParameters.class);
	    KeySerializerRegistry.INSTANCE.register(
	        AesSivConfig.KEY_SERIALIZER, AesSivParameters.class);

	    KeyManagerRegistry.INSTANCE.register(AesSivConfig.KEY_MANAGER_TYPE);
	  }
	
	
	static {
	    @SuppressWarnings("unused")
	    int unused = ConfigMessage.CONFIG_NAME_FIELD_NUMBER;
	    try {
	      register();
	    } catch (GeneralSecurityException e) {
	      // Any registration failure, including the FIPS check, surfaces as
	      // ExceptionInInitializerError, so the class fails to initialize.
	      throw new ExceptionInInitializerError(e);
	    }
	  }
}
