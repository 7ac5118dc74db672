/*
 * The charset of text that the app stores or exchanges as bytes.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {
    public static final Charset TEXT_CHARSET = StandardCharsets.UTF_8;

    private Encodings() {
    }
}
