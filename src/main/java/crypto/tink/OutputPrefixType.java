/*
 * Defines six named prefix-type constants that print as their name; equals is not overridden, so
 * instances compare by identity.
 */
package crypto.tink;

public final class OutputPrefixType {
    public static final OutputPrefixType UNKNOWN_PREFIX = new OutputPrefixType("UNKNOWN_PREFIX");
    public static final OutputPrefixType TINK = new OutputPrefixType("TINK");
    public static final OutputPrefixType LEGACY = new OutputPrefixType("LEGACY");
    public static final OutputPrefixType RAW = new OutputPrefixType("RAW");
    public static final OutputPrefixType CRUNCHY = new OutputPrefixType("CRUNCHY");
    public static final OutputPrefixType WITH_ID_REQUIREMENT = new OutputPrefixType("WITH_ID_REQUIREMENT");
    public final String prefixName;

    /**
     * The constructor is public, so a new instance built from an existing name is a separate
     * object and is not == to that constant.
     */
    public OutputPrefixType(String prefixName) {
        this.prefixName = prefixName;
    }

    @Override
    public final String toString() {
        return this.prefixName;
    }
}
