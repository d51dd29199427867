package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type MFString. */
public class EventOutMFString extends EventOut {
  EventOutMFString(Slot slot) {
    super(slot);
  }

  public String[] getValue() {
    return ((String[]) slot.get()).clone();
  }
}
