package vrml.external.field;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vrml.external.Node;

/**
 * Stand-in for the VRML browser's EAI: the value of one field of a node, which its eventIn and
 * eventOut views share. Setting it tells the observers and sends the value along the routes.
 */
public class Slot {
  public static final int SFBOOL = 1, SFTIME = 3, SFCOLOR = 4, MFCOLOR = 5, SFFLOAT = 6,
      MFFLOAT = 7, SFINT32 = 8, MFINT32 = 9, SFNODE = 10, MFNODE = 11, SFROTATION = 12,
      SFSTRING = 14, MFSTRING = 15, SFVEC2F = 16, SFVEC3F = 18, MFVEC3F = 19;
  private static final List<String> NAMES = Arrays.asList(null, "SFBool", null, "SFTime",
      "SFColor", "MFColor", "SFFloat", "MFFloat", "SFInt32", "MFInt32", "SFNode", "MFNode",
      "SFRotation", null, "SFString", "MFString", "SFVec2f", null, "SFVec3f", "MFVec3f");

  public final int type;
  private volatile Object value;
  private final List<Object[]> observers = new CopyOnWriteArrayList<>();
  private final List<Slot> routes = new CopyOnWriteArrayList<>();

  public Slot(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  /** The type code of a VRML type name such as "SFVec3f", -1 for an unknown one. */
  public static int type(String name) {
    return NAMES.indexOf(name);
  }

  public Object get() {
    return value;
  }

  public void set(Object newValue) {
    value = newValue;
    double time = System.currentTimeMillis() / 1000.0;
    for (Object[] o : observers) {
      ((EventOutObserver) o[0]).callback(EventOut.of(this), time, o[1]);
    }
    for (Slot to : routes) {
      to.set(newValue);
    }
  }

  void advise(EventOutObserver observer, Object userData) {
    observers.add(new Object[] {observer, userData});
  }

  public void route(Slot to) {
    routes.add(to);
  }

  /** The value as a line of text shows it. */
  public static String format(Object v) {
    if (v instanceof float[]) {
      StringBuilder b = new StringBuilder();
      for (float f : (float[]) v) {
        b.append(b.length() > 0 ? " " : "").append(f);
      }
      return b.toString();
    }
    if (v instanceof Node[]) {
      StringBuilder b = new StringBuilder("[");
      for (Node n : (Node[]) v) {
        b.append(b.length() > 1 ? " " : "").append(n);
      }
      return b.append("]").toString();
    }
    if (v instanceof Object[]) {
      return Arrays.toString((Object[]) v);
    }
    return String.valueOf(v);
  }
}
