package matrix.vrml;

/** A rotation (type 6): axis x, y, z and the angle. */
public class SFRotation extends Field {
  private final float[] value;

  public SFRotation(float[] value) {
    this.value = new float[] {value[0], value[1], value[2], value[3]};
  }

  public int getType() {
    return 6;
  }

  public float[] getValue() {
    return value.clone();
  }
}
