/*
 * Declares conversion of keys to and from serialized form, and between templates and keys, all
 * able to throw GeneralSecurityException.
 */
package crypto.tink;

import M.l_2;
import M.q_2;

import java.security.GeneralSecurityException;

public interface KeySerializer {
    H2.a_2 serializeKey(q_2 key) throws GeneralSecurityException;
    q_2 parseKey(H2.a_2 serializedKey) throws GeneralSecurityException;
    l_2 createKey(A0.s_2 keyTemplate) throws GeneralSecurityException;
    A0.s_2 keyTemplateOf(l_2 key) throws GeneralSecurityException;
}
