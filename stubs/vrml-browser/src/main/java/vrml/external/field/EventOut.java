package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of a node. */
public class EventOut {
  protected final Slot slot;

  EventOut(Slot slot) {
    this.slot = slot;
  }

  /** The typed view of the slot. */
  public static EventOut of(Slot slot) {
    switch (slot.type) {
      case Slot.SFBOOL: return new EventOutSFBool(slot);
      case Slot.SFROTATION: return new EventOutSFRotation(slot);
      case Slot.SFVEC3F: return new EventOutSFVec3f(slot);
      case Slot.SFSTRING: return new EventOutSFString(slot);
      case Slot.MFSTRING: return new EventOutMFString(slot);
      case Slot.MFFLOAT: return new EventOutMFFloat(slot);
      case Slot.MFNODE: return new EventOutMFNode(slot);
      default: return new EventOut(slot);
    }
  }

  public int getType() {
    return slot.type;
  }

  public void advise(EventOutObserver observer, Object userData) {
    slot.advise(observer, userData);
  }
}
