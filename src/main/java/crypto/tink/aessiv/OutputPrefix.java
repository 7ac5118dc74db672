/*
 * Named output prefix variants. Parameters compare them by reference, so only these three
 * constants match one another.
 */
package crypto.tink.aessiv;

/**
 * Output prefix variant of an AES-SIV key.
 */
public final class OutputPrefix {
	public static final OutputPrefix TINK = new OutputPrefix("TINK");

	public static final OutputPrefix CRUNCHY = new OutputPrefix("CRUNCHY");
  /**
   * The variant of parameters that have no id requirement.
   */
  public static final OutputPrefix NO_PREFIX = new OutputPrefix("NO_PREFIX");

  public final String variant;

  /**
   * A new instance with an existing name still differs from the matching constant.
   */
  public OutputPrefix(String variant) {
    this.variant = variant;
  }

  @Override
  public String toString() {
    return variant;
  }
}
