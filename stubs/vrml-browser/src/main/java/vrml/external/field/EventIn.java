package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventIn of a node. */
public class EventIn {
  protected final Slot slot;
  protected final String label;

  protected EventIn(Slot slot, String label) {
    this.slot = slot;
    this.label = label;
  }

  /** The typed view of the slot, named by the label in what the stand-in prints. */
  public static EventIn of(Slot slot, String label) {
    switch (slot.type) {
      case Slot.SFBOOL: return new EventInSFBool(slot, label);
      case Slot.SFINT32: return new EventInSFInt32(slot, label);
      case Slot.SFROTATION: return new EventInSFRotation(slot, label);
      case Slot.SFVEC3F: return new EventInSFVec3f(slot, label);
      case Slot.SFSTRING: return new EventInSFString(slot, label);
      case Slot.MFNODE: return new EventInMFNode(slot, label, 0);
      default: return new EventIn(slot, label);
    }
  }

  public int getType() {
    return slot.type;
  }

  /** Shows the value, as a renderer would, and sets it. */
  protected void send(Object value) {
    System.out.println("[vrml] " + label + " = " + Slot.format(value));
    slot.set(value);
  }
}
