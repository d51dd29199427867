package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type MFFloat. */
public class EventOutMFFloat extends EventOut {
  EventOutMFFloat(Slot slot) {
    super(slot);
  }

  public float[] getValue() {
    return ((float[]) slot.get()).clone();
  }
}
