/*
 * Turns a keyset into a WrappedAead for AES-SIV. It checks the primary, builds each enabled
 * entry's primitive through the supplied factory, and files each result with its key id under the
 * key's output prefix. The primary is built separately, so it is used directly whatever its
 * status. INSTANCE and PRIMITIVE_TYPE_INFO are the objects AesSivRegistration registers.
 */
package crypto.tink.aessiv;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.KeyStatus;
import com.google.crypto.tink.daead.internal.LegacyFullDeterministicAead;
import com.google.crypto.tink.internal.KeysetHandleInterface;
import com.google.crypto.tink.internal.LegacyProtoKey;
import com.google.crypto.tink.internal.MonitoringAnnotations;
import com.google.crypto.tink.internal.PrefixMap;
import com.google.crypto.tink.internal.PrimitiveConstructor;
import com.google.crypto.tink.internal.PrimitiveWrapper;
import com.google.crypto.tink.util.Bytes;

import siv.PrimitiveEntry;
import siv.WrappedAead;

import java.security.GeneralSecurityException;

public final class AesSivKeyManager implements PrimitiveWrapper<DeterministicAead, DeterministicAead> {
	@Override
	public Class<DeterministicAead> getPrimitiveClass() {
	  return DeterministicAead.class;
	}

	@Override
	public Class<DeterministicAead> getInputPrimitiveClass() {
	  return DeterministicAead.class;
	}

	public AesSivKeyManager() {}

	public static final AesSivKeyManager INSTANCE = new AesSivKeyManager();

	public static final PrimitiveConstructor<LegacyProtoKey, DeterministicAead> PRIMITIVE_TYPE_INFO =
	    PrimitiveConstructor.create(LegacyFullDeterministicAead::create, LegacyProtoKey.class, DeterministicAead.class);

	  /**
	   * Builds the wrapped primitive from the keyset: every enabled entry is added under its key's
	   * output prefix, and the primary entry is the one used directly.
	   */
	  @Override
	  public final DeterministicAead wrap(KeysetHandleInterface keyset, MonitoringAnnotations annotations,
	      final PrimitiveWrapper.PrimitiveFactory<DeterministicAead> keyParser)
	      throws GeneralSecurityException {
	    // Fails before any parsing, so an invalid primary never reaches keyParser.
	    if (keyset.getPrimary() == null || !keyset.getPrimary().getStatus().equals(KeyStatus.ENABLED)) {
	      throw new GeneralSecurityException("keyset doesn't contain a valid primary key");
	    }
	    PrefixMap.Builder<PrimitiveEntry> aeadsBuilder = new PrefixMap.Builder<>();
	    // The keyset's size bounds the index passed to getAt.
	    for (int i = 0; i < keyset.size(); i++) {
	      KeysetHandleInterface.Entry key = keyset.getAt(i);
	      // Entries of any other status get no map entry and are reachable only as the primary.
	      if (!key.getStatus().equals(KeyStatus.ENABLED)) {
	        continue;
	      }
	      DeterministicAead aead = keyParser.create(key);
	      Key entryKey = key.getKey();
	      Bytes prefix;
	      // KeyEntry exposes its prefix as a field, and other key classes must be
	      // LegacyProtoKey. Otherwise the error names the class and its parameters.
	      if (entryKey instanceof KeyEntry) {
	        prefix = ((KeyEntry) entryKey).keyPrefix;
	      } else {
	        if (!(entryKey instanceof LegacyProtoKey)) {
	          throw new GeneralSecurityException("Cannot get output prefix for key of class "
	              + entryKey.getClass().getName() + " with parameters " + entryKey.getParameters());
	        }
	        prefix = ((LegacyProtoKey) entryKey).getOutputPrefix();
	      }
	      aeadsBuilder.put(prefix, new PrimitiveEntry(aead, key.getId()));
	    }
	    if (!annotations.isEmpty()) {
	      throw new ClassCastException();
	    }
	    // create runs again for the primary, even if the loop already parsed it.
	    return new WrappedAead(
	        new PrimitiveEntry(keyParser.create(keyset.getPrimary()), keyset.getPrimary().getId()),
	        aeadsBuilder.build());
	  }
}
