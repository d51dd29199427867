package matrix.vrml;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes fields: the type code, then the value (floats, or the string in UTF). */
public class FieldOutputStream extends DataOutputStream {

  public FieldOutputStream(OutputStream out) {
    super(out);
  }

  public void writeField(Field field) throws IOException {
    writeInt(field.getType());
    if (field instanceof SFString) {
      writeUTF(((SFString) field).getValue());
    } else {
      float[] v = field instanceof SFVec3f ? ((SFVec3f) field).getValue() : ((SFRotation) field).getValue();
      for (float f : v) {
        writeFloat(f);
      }
    }
  }
}
