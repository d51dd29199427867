package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type SFVec3f. */
public class EventOutSFVec3f extends EventOut {
  EventOutSFVec3f(Slot slot) {
    super(slot);
  }

  public float[] getValue() {
    return ((float[]) slot.get()).clone();
  }
}
