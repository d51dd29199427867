package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type SFString. */
public class EventOutSFString extends EventOut {
  EventOutSFString(Slot slot) {
    super(slot);
  }

  public String getValue() {
    return (String) slot.get();
  }
}
