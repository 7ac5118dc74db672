/*
 * Serializes, parses and creates keys through the registry held in V.o_2.b.a, which is read on
 * each call. When the registry has no entry for a key's or a template's lookup field, a fallback
 * wrapper around the input is returned instead of an error.
 */
package crypto.tink;

import M.l_2;
import M.q_2;

import V.H_2;

import java.security.GeneralSecurityException;

public final class RegistryKeySerializer implements KeySerializer {
    @Override
    public final H2.a_2 serializeKey(q_2 key) throws GeneralSecurityException {
        return ((H_2) V.o_2.b.a.get()).a(key);
    }

    @Override
    public final q_2 parseKey(H2.a_2 serializedKey) throws GeneralSecurityException {
        return ((H_2) V.o_2.b.a.get()).b.containsKey(serializedKey.b) ? ((H_2) V.o_2.b.a.get()).b(serializedKey) : new V.h_2(serializedKey);
    }

    @Override
    public final l_2 createKey(A0.s_2 keyTemplate) throws GeneralSecurityException {
        return ((H_2) V.o_2.b.a.get()).d.containsKey(keyTemplate.c) ? ((H_2) V.o_2.b.a.get()).c(keyTemplate) : new V.i_2(keyTemplate);
    }

    @Override
    public final A0.s_2 keyTemplateOf(l_2 key) throws GeneralSecurityException {
        return V.o_2.b.e(key);
    }
}
