/*
 * Declares conversion of keys to and from serialized form, and between templates and keys, all
 * able to throw GeneralSecurityException.
 */
package crypto.tink;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;

import java.security.GeneralSecurityException;

public interface KeySerializer {
    ProtoKeySerialization serializeKey(Key key) throws GeneralSecurityException;
    Key parseKey(ProtoKeySerialization serializedKey) throws GeneralSecurityException;
    Parameters createKey(ProtoParametersSerialization keyTemplate) throws GeneralSecurityException;
    ProtoParametersSerialization keyTemplateOf(Parameters key) throws GeneralSecurityException;
}
