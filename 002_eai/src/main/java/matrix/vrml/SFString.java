/*
 * Holds one string as a Field of type code 7, returned unchanged.
 */
package matrix.vrml;

/** A string (type 7). */
public class SFString extends Field {
  private final String value;

  public SFString(String value) {
    this.value = value;
  }

  public int getType() {
    return 7;
  }

  public String getValue() {
    return value;
  }
}
