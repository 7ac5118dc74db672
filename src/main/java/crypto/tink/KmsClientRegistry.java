/*
 * Holds a shared list of registered clients and picks one for a key URI, judging only by the URI's
 * prefix, which is compared case-insensitively.
 */
package crypto.tink;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.crypto.tink.KmsClient;

public abstract class KmsClientRegistry {
    public static final CopyOnWriteArrayList<KmsClient> kmsClients = new CopyOnWriteArrayList<>();

    public static KmsClient getKmsClient(String keyUri) throws GeneralSecurityException {
        for (KmsClient client : kmsClients) {
            // The first registered client is used for Android Keystore key URIs.
            if (keyUri.toLowerCase(Locale.US).startsWith("android-keystore://")) {
                return client;
            }
        }
        // Reached when no client is registered or when the URI lacks the keystore prefix.
        throw new GeneralSecurityException("No KMS client does support: " + keyUri);
    }
}
