/*
 * Turns a keyset into a WrappedAead for AES-SIV. It checks the primary, parses each TINK-prefixed
 * entry through the supplied PrimitiveCreator, and files each result with its key id under the
 * key's output prefix. The primary is parsed separately, so it is used directly whatever its
 * prefix type. INSTANCE and PRIMITIVE_TYPE_INFO are the objects AesSivRegistration registers.
 */
package crypto.tink.aessiv;

import bytes.ByteSequence;

import collect.PrefixMapBuilder;

import crypto.tink.AesSivKey;
import crypto.tink.KeysetEntry;
import crypto.tink.OutputPrefixType;
import crypto.tink.PrinterDriver;

import function.IndexedFunction;

import holder.HandlerHolder;

import registry.KeysetAnnotation;
import registry.PrefixedKey;
import registry.PrimitiveCreator;
import registry.PrimitiveFactory;
import registry.PrinterChannel;
import registry.UpdateInstaller;

import siv.PrimitiveEntry;
import siv.WrappedAead;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

public final class AesSivKeyManager implements UpdateInstaller {
	@Override
	public Class<AesSivKey> getPrimitiveClass() {
	  return AesSivKey.class;
	}

	@Override
	public Class<AesSivKey> getKeyClass() {
	  return AesSivKey.class;
	}

	public AesSivKeyManager() {}

	public static final AesSivKeyManager INSTANCE = new AesSivKeyManager();

	public static final PrimitiveFactory PRIMITIVE_TYPE_INFO =
	    new PrimitiveFactory(PrefixedKey.class, AesSivKey.class, new IndexedFunction(27));

	  /**
	   * Builds the wrapped primitive from the keyset: every entry with the TINK output prefix type
	   * is added under its key's output prefix, and the primary entry is the one used directly.
	   */
	  @Override
	  public final Object getPrimitive(
	      HandlerHolder keyset, final PrimitiveCreator keyParser)
	      throws GeneralSecurityException {
	    // Fails before any parsing, so an invalid primary never reaches keyParser.
	    if (!PrinterChannel.hasValidPrimary(keyset)) {
	      throw new GeneralSecurityException("keyset doesn't contain a valid primary key");
	    }
	    PrefixMapBuilder aeadsBuilder = new PrefixMapBuilder(1);
	    // keyset.first is treated as the entry list, and its size bounds the index passed to
	    // getEntry.
	    for (int i = 0; i < ((List) keyset.first).size(); i++) {
	      KeysetEntry key = keyset.getEntry(i);
	      // Entries of any other prefix type get no map entry and are reachable only as the
	      // primary.
	      if (!key.outputPrefixType.equals(OutputPrefixType.TINK)) {
	        continue;
	      }
	      AesSivKey aead = (AesSivKey) keyParser.create(key);
	      PrinterDriver entryKey = key.getKey();
	      ByteSequence prefix;
	      // KeyEntry exposes its prefix as a field, and other key classes must implement
	      // PrefixedKey. Otherwise the error names the class and its parameters.
	      if (entryKey instanceof KeyEntry) {
	        prefix = ((KeyEntry) entryKey).keyPrefix;
	      } else {
	        if (!(entryKey instanceof PrefixedKey)) {
	          throw new GeneralSecurityException("Cannot get output prefix for key of class "
	              + entryKey.getClass().getName() + " with parameters " + entryKey.getParameters());
	        }
	        prefix = ((PrefixedKey) entryKey).getOutputPrefix();
	      }
	      aeadsBuilder.put(prefix, new PrimitiveEntry(aead, key.keyId));
	    }
	    if (((Map) keyset.second).get(KeysetAnnotation.class) != null) {
	      throw new ClassCastException();
	    }
	    // create runs again for the primary, even if the loop already parsed it.
	    return new WrappedAead(
	        new PrimitiveEntry((AesSivKey) keyParser.create(keyset.getPrimary()), keyset.getPrimary().keyId),
	        aeadsBuilder.build());
	  }
}
