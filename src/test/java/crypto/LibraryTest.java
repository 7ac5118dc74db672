/*
 * Exercises the app's crypto and platform helpers under Robolectric, with each test standing
 * alone. It covers deterministic AES-SIV keysets and key rotation, and the KMS client lookup. It
 * also covers KeysetStore persistence in the default shared preferences, both with and without an
 * Android Keystore master key. AndroidHelper's padding, MAC lookup, native library search inside
 * APKs and the copying of picked URIs into the cache are tested next, followed by Kotlin-style
 * string helpers. The KMS client list is static and is cleared in finally, so later tests start
 * without the stub client.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.KmsClient;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.KeyParser;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.certs.KeysetStore;
import crypto.tink.AndroidHelper;
import crypto.tink.KmsClientRegistry;
import crypto.tink.RegistryKeySerializer;
import crypto.tink.aessiv.AesSivConfig;
import crypto.tink.aessiv.AesSivDefaults;
import crypto.tink.aessiv.AesSivParameters;
import crypto.tink.aessiv.AesSivRegistration;
import crypto.tink.aessiv.OutputPrefix;
import host.AndroidKeyStoreProvider;
import text.StringsKt;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aesSivKeysetsEncryptDeterministicallyAndFindTheirKeyByPrefix() throws Exception {
        // The AES-SIV key manager must be registered before a keyset can be generated from its
        // template.
        AesSivRegistration.register();
        KeysetHandle first = KeysetHandle.generateNew(AesSivDefaults.DEFAULT_KEY_TEMPLATE);
        DeterministicAead aead = first.getPrimitive(RegistryConfiguration.get(), DeterministicAead.class);
        // Encrypting the same plaintext with the same associated data {1} must give identical
        // bytes, and the first byte is 1, which starts the key-id prefix a keyset uses to find the
        // decrypting key.
        byte[] sealed = aead.encryptDeterministically("ticket".getBytes(StandardCharsets.UTF_8), new byte[]{1});
        assertArrayEquals(sealed, aead.encryptDeterministically("ticket".getBytes(StandardCharsets.UTF_8), new byte[]{1}));
        assertEquals(1, sealed[0]);
        assertEquals("ticket", new String(aead.decryptDeterministically(sealed, new byte[]{1}), StandardCharsets.UTF_8));
        // Rotation adds a new primary key with a random id, while the old key stays in the keyset.
        KeysetHandle rotated = KeysetHandle.newBuilder(first)
                .addEntry(KeysetHandle.generateEntryFromParameters(AesSivDefaults.DEFAULT_KEY_TEMPLATE).withRandomId().makePrimary()).build();
        DeterministicAead both = rotated.getPrimitive(RegistryConfiguration.get(), DeterministicAead.class);
        // The old ciphertext still decrypts, because its prefix selects the old key; new
        // encryptions use the new primary and so differ.
        assertEquals("ticket", new String(both.decryptDeterministically(sealed, new byte[]{1}), StandardCharsets.UTF_8));
        assertNotEquals(Arrays.toString(sealed), Arrays.toString(both.encryptDeterministically("ticket".getBytes(StandardCharsets.UTF_8), new byte[]{1})));
        // Changing the associated data to {2} must make decryption throw. fail() raises an
        // AssertionError, which this catch does not swallow.
        try {
            both.decryptDeterministically(sealed, new byte[]{2});
            fail();
        } catch (java.security.GeneralSecurityException expected) {
        }
        // A 32-byte key with the variant field set directly to NO_PREFIX must be rejected by
        // checkKeySize.
        AesSivParameters.Builder small = AesSivParameters.builder().setKeySizeBytes(32);
        small.variant = OutputPrefix.NO_PREFIX;
        try {
            AesSivConfig.checkKeySize(small.build());
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
        }
        // A key serialized to its proto form must parse back to an equal key, and a template sent
        // through keyTemplateOf and createKey must come back equal.
        RegistryKeySerializer serializer = RegistryKeySerializer.INSTANCE;
        ProtoKeySerialization serialized = serializer.serializeKey(first.getPrimary().getKey());
        assertTrue(serializer.parseKey(serialized).equalsKey(first.getPrimary().getKey()));
        ProtoParametersSerialization template = serializer.keyTemplateOf(AesSivDefaults.DEFAULT_KEY_TEMPLATE);
        assertEquals(AesSivDefaults.DEFAULT_KEY_TEMPLATE, serializer.createKey(template));
    }

    @Test
    public void kmsClientsAreFoundForKeystoreUrisOnly() throws Exception {
        // The stub client claims support for every URI, so any refusal must come from the registry
        // itself.
        KmsClient client = new KmsClient() {
            @Override
            public boolean doesSupport(String keyUri) {
                return true;
            }

            @Override
            public KmsClient withCredentials(String credentialPath) {
                return this;
            }

            @Override
            public KmsClient withDefaultCredentials() {
                return this;
            }

            @Override
            public Aead getAead(String keyUri) {
                return null;
            }
        };
        KmsClientRegistry.kmsClients.add(client);
        try {
            // An upper-case android-keystore URI finds the client, but a gcp-kms URI throws even
            // though the stub would accept it.
            assertEquals(client, KmsClientRegistry.getKmsClient("ANDROID-KEYSTORE://master"));
            KmsClientRegistry.getKmsClient("gcp-kms://key");
            fail();
        } catch (java.security.GeneralSecurityException expected) {
        } finally {
            // Clearing in finally keeps the stub out of the static list whether the test passes or
            // fails.
            KmsClientRegistry.kmsClients.clear();
        }
    }

    @Test
    public void keysetStoreRegistersOnceAndKeepsAKeysetInPreferences() throws Exception {
        KeysetStore registry = new KeysetStore(2);
        KeyParser<ProtoKeySerialization> parser = KeyParser.create((s, a) -> null,
                com.google.crypto.tink.util.Bytes.copyFrom(new byte[]{1}), ProtoKeySerialization.class);
        // Registering a second parser for the same type URL throws IllegalArgumentException.
        registry.registerKeyParser("type.example/Key", parser);
        try {
            registry.registerKeyParser("type.example/Key", parser);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // AEAD must be registered for the AES256_GCM template used by keysetStore() to resolve.
        AeadConfig.register();
        Context context = RuntimeEnvironment.getApplication();
        // With no master key URI, the first store generates a keyset and saves it as lowercase hex
        // under "shop_keyset". A second store with the same name reads that keyset back, so its
        // primary id matches instead of a new keyset being made.
        KeysetStore store = keysetStore(context, null);
        KeysetHandle made = store.getKeysetManager().getKeysetHandle();
        String hex = PreferenceManager.getDefaultSharedPreferences(context).getString("shop_keyset", null);
        assertTrue(hex.matches("[0-9a-f]+"));
        assertEquals(made.getPrimary().getId(), keysetStore(context, null).getKeysetManager().getKeysetHandle().getPrimary().getId());

        // Installing the keystore provider lets the android-keystore master key URI work under
        // Robolectric.
        AndroidKeyStoreProvider.install();
        KeysetStore sealed = keysetStore(context, "android-keystore://shop_master");
        // The name is overridden after keysetStore() sets it, and before getKeysetManager() reads
        // it, so the sealed keyset is stored apart from the plain one; reopening it yields the
        // same primary id.
        sealed.keysetName = "sealed_keyset";
        int id = sealed.getKeysetManager().getKeysetHandle().getPrimary().getId();
        KeysetStore again = keysetStore(context, "android-keystore://shop_master");
        again.keysetName = "sealed_keyset";
        assertEquals(id, again.getKeysetManager().getKeysetHandle().getPrimary().getId());

        // "zz" is not hex, so reading it throws CharConversionException.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("broken", "zz").commit();
        try {
            KeysetStore.readKeysetFromPrefs(context, "broken", null);
            fail();
        } catch (CharConversionException expected) {
        }
    }

    /**
     * Builds a store through its fields; keysetHandle is given the AES256_GCM template, and a null
     * masterKeyUri selects the plain storage shown above.
     */
    private static KeysetStore keysetStore(Context context, String masterKeyUri) throws Exception {
        KeysetStore store = new KeysetStore();
        store.context = context;
        store.keysetName = "shop_keyset";
        store.keysetHandle = KeyTemplates.get("AES256_GCM");
        store.masterKeyUri = masterKeyUri;
        return store;
    }

    @Test
    public void paddingAndMacLookup() throws Exception {
        // Padding 13 used bytes of a 16-byte block writes three bytes of value 3 and returns 3;
        // padCount reads the same 3 back.
        AndroidHelper pkcs7 = new AndroidHelper((byte) 0, 7);
        byte[] block = new byte[16];
        assertEquals(3, pkcs7.addPadding(block, 13));
        assertArrayEquals(new byte[]{3, 3, 3}, Arrays.copyOfRange(block, 13, 16));
        assertEquals(3, pkcs7.padCount(block));
        // Changing one pad byte to 9 breaks the run of equal bytes, so padCount throws
        // InvalidCipherTextException.
        block[14] = 9;
        try {
            pkcs7.padCount(block);
            fail();
        } catch (InvalidCipherTextException expected) {
        }
        // This helper counts trailing zeros, so {5,0,0} gives 2. Padding {5,9,9} from offset 1
        // fills 3 - 1 = 2 bytes.
        AndroidHelper zeros = new AndroidHelper((byte) 0, 0);
        assertEquals(2, zeros.padCount(new byte[]{5, 0, 0}));
        assertEquals(2, zeros.addPadding(new byte[]{5, 9, 9}, 1));
        assertEquals("HmacSHA256", pkcs7.getInstance("HmacSHA256", null).getAlgorithm());
    }

    @Test
    public void nativeLibrariesAreFoundInTheApks() throws Exception {
        // The fake APK holds libscan.so under two ABI folders, each entry a single byte.
        File apk = folder.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String abi : new String[]{"x86_64", "arm64-v8a"}) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libscan.so"));
                zip.write(1);
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // Pointing sourceDir at the fake APK with no splits makes it the only APK path.
        context.getApplicationInfo().sourceDir = apk.getPath();
        context.getApplicationInfo().splitSourceDirs = null;
        assertArrayEquals(new String[]{apk.getPath()}, AndroidHelper.getApkPaths(context));
        // The found ABIs are compared as sets, so their order is not part of the rule.
        assertEquals(new java.util.HashSet<>(Arrays.asList("x86_64", "arm64-v8a")),
                new java.util.HashSet<>(Arrays.asList(AndroidHelper.findLibraryAbis(context, "libscan.so"))));
        // The search closes each APK it opened.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                // Each open descriptor must not link to the APK; a descriptor closed between
                // listing and reading throws NoSuchFileException and is skipped.
                assertNotEquals(apk.toPath().toRealPath(), Files.readSymbolicLink(descriptor.toPath()));
            } catch (NoSuchFileException closedMeanwhile) {
            }
        }
        // ABIs are tried in the given order: armeabi is absent, so the arm64-v8a entry is returned
        // as a ZipEntry in the result's value.
        core.KeyValue found = AndroidHelper.findLibraryInApks(context, new String[]{"armeabi", "arm64-v8a"}, "libscan.so", message -> null);
        assertEquals("lib/arm64-v8a/libscan.so", ((ZipEntry) found.value).getName());
        // When none of the requested ABIs is present, the search returns null.
        assertNull(AndroidHelper.findLibraryInApks(context, new String[]{"mips"}, "libscan.so", message -> null));
    }

    @Test
    public void urisAreCopiedToSafeNamesInTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picked = folder.newFile("photo.jpeg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // The copy keeps the bytes 1, 2, 3 and lands under the cache directory.
        String copy = AndroidHelper.copyUriToTempFile(context, Uri.fromFile(picked));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
        assertTrue(copy.startsWith(context.getCacheDir().getPath()));
        assertEquals("_x_y", AndroidHelper.sanitizeFileName("dir/..x..y"));
        // The extension is returned with its leading dot.
        assertEquals(".jpeg", AndroidHelper.getFileExtension(context, Uri.fromFile(picked)));
        try {
            // A path whose ".." leads outside the given directory is rejected with
            // IllegalArgumentException.
            AndroidHelper.validateFileInDir(new File(folder.getRoot(), "../escape").getPath(), folder.getRoot().getCanonicalPath());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, AndroidHelper.reduceMod(12289, 7, 0));
    }

    @Test
    public void textHelpers() {
        // A no-break space and a tab both count as blank, and trim also drops the ideographic
        // space. trim returns a CharSequence, hence toString.
        assertTrue(StringsKt.isBlank(" \u00a0\t"));
        assertEquals("ab", StringsKt.trim("  ab \u3000").toString());
        assertEquals("v", StringsKt.removePrefix("key=v", "key="));
        // substringAfter splits at the first delimiter, so "a:b:c" gives "b:c".
        assertEquals("b:c", StringsKt.substringAfter("a:b:c", ":"));
        try {
            // A null argument throws NullPointerException with the Kotlin-style message naming the
            // parameter "string".
            StringsKt.substringAfter(null, ":");
            fail();
        } catch (NullPointerException expected) {
            assertEquals("Parameter specified as non-null is null: string", expected.getMessage());
        }
    }
}
