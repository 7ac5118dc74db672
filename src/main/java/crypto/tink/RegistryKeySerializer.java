/*
 * Serializes, parses and creates keys through Tink's global serialization registry, which is read
 * on each call. When the registry has no entry for a key's or a template's type, a legacy wrapper
 * around the input is returned instead of an error.
 */
package crypto.tink;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;

import java.security.GeneralSecurityException;

public final class RegistryKeySerializer implements KeySerializer {
    public static final RegistryKeySerializer INSTANCE = new RegistryKeySerializer();

    @Override
    public final ProtoKeySerialization serializeKey(Key key) throws GeneralSecurityException {
        return MutableSerializationRegistry.globalInstance().serializeKey(key, ProtoKeySerialization.class, InsecureSecretKeyAccess.get());
    }

    @Override
    public final Key parseKey(ProtoKeySerialization serializedKey) throws GeneralSecurityException {
        return MutableSerializationRegistry.globalInstance().parseKeyWithLegacyFallback(serializedKey, InsecureSecretKeyAccess.get());
    }

    @Override
    public final Parameters createKey(ProtoParametersSerialization keyTemplate) throws GeneralSecurityException {
        return MutableSerializationRegistry.globalInstance().parseParametersWithLegacyFallback(keyTemplate);
    }

    @Override
    public final ProtoParametersSerialization keyTemplateOf(Parameters key) throws GeneralSecurityException {
        return MutableSerializationRegistry.globalInstance().serializeParameters(key, ProtoParametersSerialization.class);
    }
}
