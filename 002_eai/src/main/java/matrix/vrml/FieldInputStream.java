/*
 * Reads back one Field per call from what a FieldOutputStream wrote: an int type code, then a UTF
 * string for 7, three floats for 10 or four for 6; any other code raises IOException.
 */
package matrix.vrml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the fields that a FieldOutputStream writes. */
public class FieldInputStream extends DataInputStream {

  public FieldInputStream(InputStream in) {
    super(in);
  }

  public Field readField() throws IOException {
    int type = readInt();
    switch (type) {
      case 7: return new SFString(readUTF());
      case 10: return new SFVec3f(readFloat(), readFloat(), readFloat());
      case 6: return new SFRotation(new float[] {readFloat(), readFloat(), readFloat(), readFloat()});
      default: throw new IOException("unknown field type " + type);
    }
  }
}
