/*
 * Converts the AES-SIV parameters and keys of crypto.tink.aessiv to and from Tink's protobuf
 * serialization (AesSivKeyFormat and AesSivKey under the AES-SIV type URL), and gives the output
 * prefix of a variant and key id.
 */
package siv;

import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.OutputPrefixUtil;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.AesSivKey;
import com.google.crypto.tink.proto.AesSivKeyFormat;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

import java.security.GeneralSecurityException;

import crypto.tink.aessiv.AesSivParameters;
import crypto.tink.aessiv.KeyEntry;
import crypto.tink.aessiv.OutputPrefix;

/**
 * The four static converters are built from the private methods: parameters to and from
 * AesSivKeyFormat, and KeyEntry to and from AesSivKey, with both parsers matched on the AES-SIV
 * type URL. The variant travels as the proto's output prefix type: TINK as TINK, CRUNCHY as
 * CRUNCHY and NO_PREFIX as RAW, and parsing also takes LEGACY as CRUNCHY. Parsing accepts only
 * version 0 messages and takes the key size from the format, or from the length of the key bytes.
 * Key material is read or written only through SecretKeyAccess.requireAccess.
 */
public final class AesSivSerialization {
    public static final String TYPE_URL = "type.googleapis.com/google.crypto.tink.AesSivKey";
    /**
     * Byte form of the type URL that the parsers match incoming serializations against.
     */
    private static final Bytes TYPE_URL_BYTES = Util.toBytesFromPrintableAscii(TYPE_URL);

    public static final ParametersSerializer<AesSivParameters, ProtoParametersSerialization> PARAMETERS_SERIALIZER =
            ParametersSerializer.create(AesSivSerialization::serializeParameters, AesSivParameters.class, ProtoParametersSerialization.class);
    public static final ParametersParser<ProtoParametersSerialization> PARAMETERS_PARSER =
            ParametersParser.create(AesSivSerialization::parseParameters, TYPE_URL_BYTES, ProtoParametersSerialization.class);
    public static final KeySerializer<KeyEntry, ProtoKeySerialization> KEY_SERIALIZER =
            KeySerializer.create(AesSivSerialization::serializeKey, KeyEntry.class, ProtoKeySerialization.class);
    public static final KeyParser<ProtoKeySerialization> KEY_PARSER =
            KeyParser.create(AesSivSerialization::parseKey, TYPE_URL_BYTES, ProtoKeySerialization.class);

    private AesSivSerialization() {
    }

    /** TINK: 0x01 and the id; CRUNCHY: 0x00 and the id; NO_PREFIX: nothing. */
    public static Bytes outputPrefix(OutputPrefix variant, Integer idRequirement) {
        if (variant == OutputPrefix.TINK) return OutputPrefixUtil.getTinkOutputPrefix(idRequirement);
        if (variant == OutputPrefix.CRUNCHY) return OutputPrefixUtil.getLegacyOutputPrefix(idRequirement);
        // Any other variant, null included, gets the empty prefix, whereas toProto rejects it.
        return OutputPrefixUtil.EMPTY_PREFIX;
    }

    private static OutputPrefixType toProto(OutputPrefix variant) throws GeneralSecurityException {
        if (variant == OutputPrefix.TINK) return OutputPrefixType.TINK;
        if (variant == OutputPrefix.CRUNCHY) return OutputPrefixType.CRUNCHY;
        if (variant == OutputPrefix.NO_PREFIX) return OutputPrefixType.RAW;
        // Reached for a variant outside the three, such as null.
        throw new GeneralSecurityException("Unable to serialize variant: " + variant);
    }

    private static OutputPrefix fromProto(OutputPrefixType type) throws GeneralSecurityException {
        switch (type) {
            case TINK:
                return OutputPrefix.TINK;
            case CRUNCHY:
            // LEGACY is read as CRUNCHY, so a LEGACY key serialized again comes out as CRUNCHY.
            case LEGACY:
                return OutputPrefix.CRUNCHY;
            case RAW:
                return OutputPrefix.NO_PREFIX;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + type);
        }
    }

    private static ProtoParametersSerialization serializeParameters(AesSivParameters parameters) throws GeneralSecurityException {
        // Only the key size and variant are written, so the version stays at its default of 0.
        return ProtoParametersSerialization.create(TYPE_URL, toProto(parameters.variant),
                AesSivKeyFormat.newBuilder().setKeySize(parameters.keySize).build());
    }

    private static AesSivParameters parseParameters(ProtoParametersSerialization serialization) throws GeneralSecurityException {
        try {
            // The key template's value holds the serialized AesSivKeyFormat.
            AesSivKeyFormat format = AesSivKeyFormat.parseFrom(serialization.getKeyTemplate().getValue(), ExtensionRegistryLite.getEmptyRegistry());
            if (format.getVersion() != 0) throw new GeneralSecurityException("Only version 0 parameters are accepted");
            AesSivParameters.Builder builder = AesSivParameters.builder().setKeySizeBytes(format.getKeySize());
            builder.variant = fromProto(serialization.getKeyTemplate().getOutputPrefixType());
            return builder.build();
        } catch (com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException e) {
            // The protobuf error is kept as the cause.
            throw new GeneralSecurityException("Parsing AesSivParameters failed: ", e);
        }
    }

    private static ProtoKeySerialization serializeKey(KeyEntry key, SecretKeyAccess access) throws GeneralSecurityException {
        // requireAccess rejects a null access, so the key bytes can only be serialized with a real
        // SecretKeyAccess.
        return ProtoKeySerialization.create(TYPE_URL,
                AesSivKey.newBuilder().setKeyValue(ByteString.copyFrom(key.key.toByteArray(SecretKeyAccess.requireAccess(access)))).build().toByteString(),
                KeyData.KeyMaterialType.SYMMETRIC, toProto(key.parameters.variant), key.idRequirement);
    }

    private static KeyEntry parseKey(ProtoKeySerialization serialization, SecretKeyAccess access) throws GeneralSecurityException {
        try {
            // The serialization's value holds the serialized AesSivKey.
            AesSivKey protoKey = AesSivKey.parseFrom(serialization.getValue(), ExtensionRegistryLite.getEmptyRegistry());
            if (protoKey.getVersion() != 0) throw new GeneralSecurityException("Only version 0 keys are accepted");
            // The key size is the length of the stored key, so a 64-byte key gives key size 64.
            AesSivParameters.Builder builder = AesSivParameters.builder().setKeySizeBytes(protoKey.getKeyValue().size());
            builder.variant = fromProto(serialization.getOutputPrefixType());
            AesSivParameters parameters = builder.build();
            // Null when the key has no id requirement, which then yields no id in the prefix.
            Integer id = serialization.getIdRequirementOrNull();
            // The output prefix is computed here from the variant and id, which is what
            // WrappedAead matches ciphertext prefixes against when decrypting.
            return new KeyEntry(parameters, SecretBytes.copyFrom(protoKey.getKeyValue().toByteArray(), SecretKeyAccess.requireAccess(access)),
                    outputPrefix(parameters.variant, id), id);
        } catch (com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("Parsing AesSivKey failed");
        }
    }
}
