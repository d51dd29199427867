package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type SFRotation. */
public class EventOutSFRotation extends EventOut {
  EventOutSFRotation(Slot slot) {
    super(slot);
  }

  public float[] getValue() {
    return ((float[]) slot.get()).clone();
  }
}
