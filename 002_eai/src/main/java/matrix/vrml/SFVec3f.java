package matrix.vrml;

/** A 3-D vector (type 10). */
public class SFVec3f extends Field {
  private final float[] value;

  public SFVec3f(float x, float y, float z) {
    value = new float[] {x, y, z};
  }

  public SFVec3f(float[] value) {
    this(value[0], value[1], value[2]);
  }

  public int getType() {
    return 10;
  }

  public float[] getValue() {
    return value.clone();
  }

  /** The component sum of the two vectors. */
  public SFVec3f plus(SFVec3f other) {
    return new SFVec3f(value[0] + other.value[0], value[1] + other.value[1], value[2] + other.value[2]);
  }
}
