/*
 * Imports a PKCS#12 signing certificate into AndroidKeyStore after checking its chain, key size,
 * usage and subject identifier, and offers XML child-element helpers. The same class also fills
 * registries and reads or creates a stored keyset, and the seven untyped fields change meaning
 * with the role. Built with mode 2, each field holds a lookup map that the register methods fill.
 * In the keyset role, context, keysetName, prefName, masterKeyUri and keysetHandle are set by the
 * caller before getKeysetManager, which leaves its result in keysetHandleCache. In the callback
 * role, reset and runAsync read masterKeyUri, masterKey and prefName as a callback, a password and
 * an executor.
 */
package app.certs

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import android.util.Log

import com.solnedor.erp.local.BackupException
import com.solnedor.erp.local.DeliveryRunnable
import com.solnedor.erp.local.FiscalXmlVerifier

import java.io.ByteArrayInputStream
import java.io.CharConversionException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStoreException
import java.security.ProviderException
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService

import channel.ChannelResult
import functions.Job
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.AttributeTypeAndValue
import org.bouncycastle.asn1.x500.X500Name
import com.google.crypto.tink.Aead
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeyTemplate
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.KeysetManager
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.integration.android.AndroidKeystoreKmsClient
import com.google.crypto.tink.integration.android.SharedPrefKeysetWriter
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.KeySerializer
import com.google.crypto.tink.internal.MutableKeyCreationRegistry
import com.google.crypto.tink.internal.ParametersParser
import com.google.crypto.tink.internal.ParametersSerializer
import com.google.crypto.tink.internal.PrimitiveConstructor
import com.google.crypto.tink.internal.TinkBugException
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.subtle.Hex
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Certificate import helpers, Tink registry builders and an Android keyset manager builder.
 * The fields are shared by all of these; what they hold depends on how the instance is used.
 */
class KeysetStore {
    /**
     * Holds the Context in the keyset role, or the key creators map in registry mode.
     */
    @JvmField
    var context: Any? = null
    /**
     * Holds the keyset's preference key in the keyset role, or the primitive constructors map
     * keyed by key class in registry mode.
     */
    @JvmField
    var keysetName: Any? = null
    /**
     * Holds the preferences file name (null means default preferences) in the keyset role, or the
     * ExecutorService read by runAsync.
     */
    @JvmField
    var prefName: Any? = null
    /** Key URI to fetch master key from Android keystore  */
    @JvmField
    var masterKeyUri: Any? = null
    /** Master key  */
    @JvmField
    var masterKey: Any? = null
    /**
     * In the keyset role this must hold the KeyTemplate that generateKeyset builds from; in
     * registry mode it maps type URLs to key parsers; reset sets it to an empty string.
     */
    @JvmField
    var keysetHandle: Any? = null
    /**
     * Receives the KeysetManager chosen by getKeysetManager; in registry mode it maps type URLs to
     * parameters parsers.
     */
    @JvmField
    var keysetHandleCache: Any? = null

    /**
     * Leaves every field null, for callers that assign the fields themselves.
     */
    constructor()

    /**
     * Only mode 2 fills the maps that the register methods cast to; any other value leaves the
     * fields null, and calling a register method then fails on the cast.
     */
    constructor(mode: Int) {
        when (mode) {
            // Registry mode: every field holds a lookup map.
            2 -> {
                context = HashMap<Any?, Any?>()
                keysetName = HashMap<Any?, Any?>()
                prefName = HashMap<Any?, Any?>()
                masterKeyUri = HashMap<Any?, Any?>()
                masterKey = HashMap<Any?, Any?>()
                keysetHandle = HashMap<Any?, Any?>()
                keysetHandleCache = HashMap<Any?, Any?>()
            }
            else -> {
                context = null
                keysetName = null
                prefName = null
                masterKeyUri = null
                masterKey = null
                keysetHandle = null
            }
        }
    }

    companion object {

        /**
         * Validate a PKCS#12 certificate bundle and copy its private key into AndroidKeyStore.
         */
        @JvmStatic
        fun parseFiscalCertificate(
            certificateBytes: ByteArray,
            password: CharArray,
            expectedIssuerNif: String,
        ): Map<String, Any?> {
            // Any exception except BackupException, such as a wrong password or an unreadable
            // bundle from load, ends as the generic CERTIFICATE_INVALID at the bottom.
            return try {
                val source = java.security.KeyStore.getInstance("PKCS12", BouncyCastleProvider()).apply {
                    load(ByteArrayInputStream(certificateBytes), password)
                }
                // Only key entries count, so trusted-certificate entries in the bundle are
                // ignored; zero or two signing keys are both rejected.
                val aliases = source.aliases().toList().filter(source::isKeyEntry)
                if (aliases.size != 1) throw BackupException("CERTIFICATE_INVALID", "证书必须只包含一份签名私钥")
                // If the entry is not a PrivateKeyEntry the cast throws and is reported as
                // CERTIFICATE_INVALID.
                val entry = source.getEntry(aliases.single(), java.security.KeyStore.PasswordProtection(password)) as java.security.KeyStore.PrivateKeyEntry
                val certificates = entry.certificateChain.map { it as X509Certificate }
                // The chain must have between one and eight certificates, with the leaf first, and
                // an RSA private key.
                if (
                    certificates.isEmpty() ||
                    certificates.size > 8 ||
                    entry.privateKey.algorithm != "RSA"
                ) {
                    throw BackupException("CERTIFICATE_INVALID", "只支持包含完整链的 RSA 签名证书")
                }
                val certificate = certificates.first()
                val rsaPublicKey = certificate.publicKey as java.security.interfaces.RSAPublicKey
                // getBasicConstraints returns -1 for a non-CA certificate, so any value of 0 or
                // more means the leaf is a CA and is refused; a 1024-bit modulus also fails here.
                if (
                    rsaPublicKey.modulus.bitLength() < 2048 ||
                    certificate.basicConstraints >= 0
                ) {
                    throw BackupException("CERTIFICATE_INVALID", "签名证书用途或 RSA 密钥长度无效")
                }
                // An expired or not-yet-valid certificate throws here and ends up as the generic
                // CERTIFICATE_INVALID.
                certificate.checkValidity()
                verifyCertificateIdentity(certificate, expectedIssuerNif)
                // A certificate without a key usage extension passes; when the extension is
                // present, bit 1 (nonRepudiation, also called contentCommitment) must be set.
                certificate.keyUsage?.let { usage ->
                    if (usage.size < 2 || !usage[1]) {
                        throw BackupException("CERTIFICATE_USAGE_INVALID", "证书不允许内容承诺签名")
                    }
                }
                // Each certificate must name the next one as issuer and verify under its key: a
                // chain of three makes two checks (0 by 1, 1 by 2), and a single certificate makes
                // none.
                for (index in 0 until certificates.lastIndex) {
                    if (certificates[index].issuerX500Principal != certificates[index + 1].subjectX500Principal) {
                        throw BackupException("CERTIFICATE_INVALID", "证书链顺序无效")
                    }
                    certificates[index].verify(certificates[index + 1].publicKey)
                }
                // The alias is derived from the certificate fingerprint, so importing the same
                // certificate again writes the same AndroidKeyStore alias.
                val fingerprint = FiscalXmlVerifier.sha256Fingerprint(certificate)
                val alias = "local-fiscal-$fingerprint"
                // The stored key may only sign, with SHA-256/384/512 and PKCS#1 or PSS padding;
                // other digests or paddings are refused by the keystore at signing time.
                val protection = KeyProtection.Builder(
                    KeyProperties.PURPOSE_SIGN,
                )
                    .setDigests(
                        KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512,
                    )
                    .setSignaturePaddings(
                        KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                        KeyProperties.SIGNATURE_PADDING_RSA_PSS,
                    )
                    .build()
                java.security.KeyStore.getInstance("AndroidKeyStore").apply {
                    // An AndroidKeyStore instance must be loaded, with null, before entries can be
                    // written.
                    load(null)
                    setEntry(
                        alias,
                        entry,
                        protection,
                    )
                }
                // The certificates list is Base64 DER in chain order, leaf first; notAfter is an
                // ISO-8601 instant string.
                mapOf(
                    "alias" to alias,
                    "fingerprint" to fingerprint,
                    "issuerNif" to expectedIssuerNif,
                    "notAfter" to certificate.notAfter.toInstant().toString(),
                    "certificates" to certificates.map { Base64.getEncoder().encodeToString(it.encoded) },
                )
            } catch (error: BackupException) {
                // Specific codes such as CERTIFICATE_IDENTITY_MISMATCH and
                // CERTIFICATE_USAGE_INVALID pass through unchanged instead of being folded into
                // CERTIFICATE_INVALID.
                throw error
            } catch (error: Exception) {
                throw BackupException("CERTIFICATE_INVALID", "证书密码、有效期或材料不正确，未启用正式开票")
            }
        }

        /**
         * Reads keyset from [android.content.SharedPreferences].
         *
         * @param context context whose application context is used.
         * @param keysetName name of keyset.
         * @param prefFileName name of [android.content.SharedPreferences] file, if null default shared preferences file will be
         *     used.
         * @return keyset decoded from its hex form, or null if none is stored.
         */
        @JvmStatic
        @Throws(CharConversionException::class)
        fun readKeysetFromPrefs(context: Context, keysetName: String?, prefFileName: String?): ByteArray? {
            // A null name throws IllegalArgumentException before any lookup, and the try below
            // does not convert it.
            requireNotNull(keysetName) { "keysetName cannot be null" }
            val appContext = context.applicationContext
            val sharedPrefs =
                if (prefFileName == null) {
                    PreferenceManager.getDefaultSharedPreferences(appContext)
                } else {
                    appContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                }
            try {
                // getString throws ClassCastException when the key holds a non-string value; that
                // and a decode failure both become CharConversionException.
                val keysetValue = sharedPrefs.getString(keysetName, null) ?: return null
                return Hex.decode(keysetValue)
            } catch (e: ClassCastException) {
                throw CharConversionException("can't read keyset; the pref value $keysetName is not a valid hex string")
            } catch (e: IllegalArgumentException) {
                throw CharConversionException("can't read keyset; the pref value $keysetName is not a valid hex string")
            }
        }

        /** Parses the keyset in serialized protobuf form.  */
        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun parseKeysetProto(bytes: ByteArray): KeysetManager {
            // The stream is closed in finally, even when parsing throws.
            val inputStream = ByteArrayInputStream(bytes)
            val keyset: Keyset
            try {
                keyset = Keyset.parseFrom(inputStream, ExtensionRegistryLite.getEmptyRegistry())
            } finally {
                inputStream.close()
            }
            return KeysetManager.withKeysetHandle(CleartextKeysetHandle.fromKeyset(keyset))
        }

        /**
         * Reads the subject's organizationIdentifier values, or the serialNumber values when none
         * exist, strips known prefixes, and requires exactly one distinct value equal to
         * expectedIssuerNif.
         */
        @JvmStatic
        @Throws(BackupException::class)
        fun verifyCertificateIdentity(certificate: X509Certificate, expectedIssuerNif: String) {
            val name = X500Name.getInstance(certificate.subjectX500Principal.encoded)
            var attributes = findAttributeValues(name, "2.5.4.97")
            // Without an organizationIdentifier, the serialNumber attribute is used instead.
            if (attributes.isEmpty()) attributes = findAttributeValues(name, "2.5.4.5")
            // For example "VATES-B1234567" and "B1234567" both reduce to "B1234567", so one set
            // entry remains and the check can pass.
            val identifiers =
                attributes.map { it.removePrefix("VATES-").removePrefix("IDCES-").removePrefix("PNOES-") }.toSet()
            // Two different identifiers, or none, are rejected; values are already uppercased, so
            // expectedIssuerNif must be uppercase to match.
            if (identifiers.size != 1 || identifiers.first() != expectedIssuerNif) {
                throw BackupException("CERTIFICATE_IDENTITY_MISMATCH", "证书主体与开票税号不匹配，首版只支持主体自己的证书")
            }
        }

        /**
         * Selects RDNs through the ASN1ObjectIdentifier key, flattens their attributes and filters
         * again on the OID string, so a multi-valued RDN contributes only values of the requested
         * type; values are trimmed and uppercased with Locale.ROOT to avoid default-locale case
         * rules.
         */
        @JvmStatic
        fun findAttributeValues(name: X500Name, oid: String): Set<String> {
            val key = ASN1ObjectIdentifier(oid)
            return name.rdNs
                .filter { rdn -> rdn.typesAndValues.any { AttributeTypeAndValue.getInstance(it).type.equals(key) } }
                .flatMap { it.typesAndValues.asList() }
                .filter { it.type.id == oid }
                .map { it.value.toString().trim().uppercase(Locale.ROOT) }
                .toSet()
        }

        /**
         * Chain trust verification is not configured in this build, so this always fails.
         */
        @JvmStatic
        @Throws(BackupException::class)
        fun verifyTrustedChain(
            chainPem: String,
            alias: String,
            expectedIdentifier: String,
            chainType: String,
            verificationTime: Instant,
            revocationCheckRequired: Boolean,
        ): JSONObject {
            throw BackupException("TRUST_NOT_CONFIGURED", "此版本尚未配置证书资格验证公钥，请联系管理员")
        }

        /**
         * Looks only at direct children; more than one match throws IllegalArgumentException, and
         * no match returns null.
         */
        @JvmStatic
        fun Element.childElement(namespace: String, localName: String): Element? =
            (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter {
                it.namespaceURI == namespace && it.localName == localName
            }.also { require(it.size <= 1) }.firstOrNull()

        /**
         * Returns an empty string when the child is missing, so absent and empty elements look the
         * same to callers.
         */
        @JvmStatic
        fun Element.childText(namespace: String, localName: String): String =
            childElement(namespace, localName)?.textContent.orEmpty()
    }

    /**
     * Registers a key creator for the given class.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerKeyCreator(
        keyCreator: MutableKeyCreationRegistry.KeyCreator<*>,
        primitiveClass: Class<*>
    ) {
        // A second registration for the same class throws and keeps the first; the other register
        // methods follow the same rule for their own maps.
        val map = context as HashMap<Class<*>, MutableKeyCreationRegistry.KeyCreator<*>>
        if (map.containsKey(primitiveClass)) {
            throw IllegalArgumentException("KeyCreator for $primitiveClass already added.")
        }
        map[primitiveClass] = keyCreator
    }

    /**
     * Registers a key parser for the given type URL.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerKeyParser(typeUrl: String, keyParser: KeyParser<*>) {
        // Key parsers are keyed by type URL string, so the duplicate check is an exact string
        // match.
        val map = keysetHandle as HashMap<String, KeyParser<*>>
        if (map.containsKey(typeUrl)) {
            throw IllegalArgumentException("KeyParser for $typeUrl already added.")
        }
        map[typeUrl] = keyParser
    }

    /**
     * Registers a key serializer for the given class.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerKeySerializer(
        keyParameterClazz: Class<*>,
        keySerializer: KeySerializer<*, *>,
    ) {
        // Key serializers go into the map held in masterKeyUri in registry mode.
        val map = masterKeyUri as HashMap<Class<*>, KeySerializer<*, *>>
        if (map.containsKey(keyParameterClazz)) {
            throw IllegalArgumentException("KeySerializer for $keyParameterClazz already added.")
        }
        map[keyParameterClazz] = keySerializer
    }

    /**
     * Registers a parameters parser for the given type URL.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerParametersParser(
        typeUrl: String,
        parametersParser: ParametersParser<*>,
    ) {
        // Parameters parsers go into the map held in keysetHandleCache, keyed by type URL.
        val map = keysetHandleCache as HashMap<String, ParametersParser<*>>
        if (map.containsKey(typeUrl)) {
            throw java.lang.IllegalArgumentException("ParametersParser for $typeUrl already added.")
        }
        map[typeUrl] = parametersParser
    }

    /**
     * Registers a parameters serializer for the given class.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerParametersSerializer(
        keyParametersClass: Class<*>,
        parametersSerializer: ParametersSerializer<*, *>,
    ) {
        // Parameters serializers go into the map held in masterKey, keyed by parameters class.
        val map = masterKey as HashMap<Class<*>, ParametersSerializer<*, *>>
        if (map.containsKey(keyParametersClass)) {
            throw IllegalArgumentException(
                "ParametersSerializer for " + keyParametersClass + " already added.",
            )
        }
        map[
            keyParametersClass,
        ] = parametersSerializer
    }

    /**
     * Registers a primitive constructor for the given class.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerPrimitiveConstructor(
        primitiveConstructor: PrimitiveConstructor<*, *>,
        clazz: Class<*>,
        ) {
        // The key is clazz, and the stored value is the constructor, which knows its primitive
        // class.
        val key = clazz
        val map = keysetName as HashMap<Class<*>, PrimitiveConstructor<*, *>>
        if (map.containsKey(key)) {
            throw IllegalArgumentException(
                "PrimitiveConstructor for " + clazz + " and primitive " + primitiveConstructor.primitiveClass +
                    " already added."
            )
        }
        map[
            key,
        ] = primitiveConstructor
    }

    /** Reads or generates the keyset and returns a [KeysetManager] for it.  */
    @Synchronized
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getKeysetManager(): KeysetManager {
        // context, keysetName and keysetHandle must be set beforehand; a null keysetName throws
        // IllegalArgumentException.
        requireNotNull(keysetName) { "keysetName cannot be null" }

        // Holding the class lock across read, generate and write keeps any other code that takes
        // that lock out of the same steps.
        synchronized(KeysetStore::class.java) {
            val keysetData =
                readKeysetFromPrefs(
                    context as Context,
                    keysetName as String?,
                    prefName as String?,
                )
            // No stored value leads to generation, with the master key loaded first if a URI is
            // set; a stored value with a URI goes through the decrypting path; otherwise it is
            // parsed as plain protobuf.
            keysetHandleCache =
                if (keysetData == null) {
                    // If loadMasterKey returns null, generateKeyset finds no key and stores the
                    // new keyset unencrypted.
                    if (masterKeyUri != null) {
                        masterKey = loadMasterKey()
                    }
                    generateKeyset()
                } else if (masterKeyUri != null) {
                    readKeysetWithMasterKey(keysetData)
                } else {
                    parseKeysetProto(keysetData)
                }
            // The manager chosen above is now held in keysetHandleCache.
            return keysetHandleCache as KeysetManager
        }
    }

    /**
     * Clears the stored password and pending state, then passes the code and message
     * to the pending callback, if any.
     */
    fun reset(code: String?, message: String?) {
        // Only valid in the callback role, where masterKeyUri holds the pending callback and
        // masterKey the password.
        val pending = masterKeyUri as ChannelResult?
        val password = masterKey as CharArray?
        password?.fill('\u0000')
        masterKeyUri = null
        masterKey = null
        keysetHandle = ""
        keysetHandleCache = null
        // The callback runs after all state is cleared, so it sees the instance already reset.
        pending?.error(code, message, null)
    }

    /** Runs the task on the executor held in [prefName]. */
    fun runAsync(result: ChannelResult, task: Job) {
        (prefName as ExecutorService).execute(DeliveryRunnable(task, this, result, 1))
    }

    @Throws(GeneralSecurityException::class)
    fun generateKeyset(): KeysetManager {
        // Without a template object in keysetHandle there is nothing to generate from, so this
        // fails at once.
        val format = keysetHandle as KeyTemplate? ?: throw GeneralSecurityException("cannot read or generate keyset")

        val parameters = try {
            format.toParameters()
        } catch (e: GeneralSecurityException) {
            throw TinkBugException(
                "Parsing parameters failed in getProto()." +
                    " You probably want to call some Tink register function for " + format,
                e,
            )
        }

        val keysetManagerBuilder = KeysetHandle.newBuilder()
        val keyInfo = KeysetHandle.generateEntryFromParameters(parameters)
        keyInfo.withRandomId()
        keyInfo.makePrimary()
        keysetManagerBuilder.addEntry(keyInfo)
        val keyset = keysetManagerBuilder.build()

        // The writer uses the same context, name and preferences file that readKeysetFromPrefs
        // reads, so the next getKeysetManager finds this keyset.
        val name = keysetName as String?
        val writer = SharedPrefKeysetWriter(
            context as Context,
            name,
            prefName as String?,
        )

        val key = masterKey as Aead?
        try {
            if (key != null) {
                // The empty byte array here must match the one readKeysetWithMasterKey passes when
                // reading, or stored keysets stop opening.
                keyset.writeWithAssociatedData(writer, key, ByteArray(0))
            } else {
                try {
                    val keysetBytes =
                        TinkProtoKeysetFormat.serializeKeyset(keyset, InsecureSecretKeyAccess.get())
                    val appContext = (context as Context).applicationContext
                    val sharedPrefs =
                        if (prefName == null) {
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                        } else {
                            appContext.getSharedPreferences(prefName as String, Context.MODE_PRIVATE)
                        }
                    // commit writes synchronously and returns false on failure, which becomes an
                    // IOException.
                    if (!sharedPrefs.edit()
                            .putString(name, Hex.encode(keysetBytes))
                            .commit()
                    ) {
                        throw IOException("Failed to write to SharedPreferences")
                    }
                } catch (e: GeneralSecurityException) {
                    throw IOException("Cannot write keyset: key cannot be serialized", e)
                }
            }
        } catch (e: IOException) {
            // IOExceptions are wrapped, so callers only see GeneralSecurityException from this
            // method.
            throw GeneralSecurityException(e)
        }

        return KeysetManager.withKeysetHandle(keyset)
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun readKeysetWithMasterKey(keysetData: ByteArray): KeysetManager {
        // If the Android Keystore is unusable, fall back to the unencrypted keyset;
        // if that fails to parse too, the original error is thrown.
        try {
            // If this lookup fails, masterKey keeps its previous value.
            masterKey = AndroidKeystoreKmsClient().getAead(masterKeyUri as String?)
        } catch (e: GeneralSecurityException) {
            val keysetManager = try {
                parseKeysetProto(keysetData)
            } catch (e2: IOException) {
                throw e
            }
            Log.w(
                "a",
                "cannot use Android Keystore, it'll be disabled",
                e,
            )
            return keysetManager
        } catch (e: ProviderException) {
            val keysetManager = try {
                parseKeysetProto(keysetData)
            } catch (e2: IOException) {
                throw e
            }
            Log.w(
                "a",
                "cannot use Android Keystore, it'll be disabled",
                e,
            )
            return keysetManager
        }
        // The empty byte array must match the one generateKeyset writes with.
        return try {
            val keysetReader = BinaryKeysetReader.withInputStream(ByteArrayInputStream(keysetData))
            KeysetManager.withKeysetHandle(
                KeysetHandle.readWithAssociatedData(
                    keysetReader,
                    masterKey as Aead?,
                    ByteArray(0)
                )
            )
        } catch (e: IOException) {
            // When decryption fails the data is tried as a plain keyset; if that parse also throws
            // IOException the decryption error is rethrown, but a GeneralSecurityException from
            // the parse propagates as is.
            try {
                parseKeysetProto(keysetData)
            } catch (e2: IOException) {
                throw e
            }
        } catch (e: GeneralSecurityException) {
            try {
                parseKeysetProto(keysetData)
            } catch (e2: IOException) {
                throw e
            }
        }
    }

    @Throws(KeyStoreException::class)
    fun loadMasterKey(): Aead? {
        // created records whether the key was newly made here, which decides below whether a
        // failure is fatal.
        val keystore = AndroidKeystoreKmsClient()
        // True when the master key was newly created by this call.
        val created: Boolean
        try {
            val androidKeyStore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            created = !androidKeyStore.containsAlias((masterKeyUri as String).removePrefix(AndroidKeystoreKmsClient.PREFIX))
            if (created) AndroidKeystoreKmsClient.generateNewAeadKey(masterKeyUri as String)
        } catch (e: GeneralSecurityException) {
            Log.w(
                "a",
                "cannot use Android Keystore, it'll be disabled",
                e,
            )
            return null
        } catch (e: ProviderException) {
            Log.w(
                "a",
                "cannot use Android Keystore, it'll be disabled",
                e,
            )
            return null
        }
        // If the key existed before, a failure to load it throws KeyStoreException instead of
        // quietly returning null; a key created in this call only logs and returns null.
        return try {
            keystore.getAead(masterKeyUri as String?)
        } catch (e: GeneralSecurityException) {
            if (!created) {
                throw KeyStoreException("the master key $masterKeyUri exists but is unusable", e)
            }
            Log.w(
                "a",
                "cannot use Android Keystore, it'll be disabled",
                e,
            )
            null
        } catch (e: ProviderException) {
            if (!created) {
                throw KeyStoreException("the master key $masterKeyUri exists but is unusable", e)
            }
            Log.w(
                "a",
                "cannot use Android Keystore, it'll be disabled",
                e,
            )
            null
        }
    }
}
