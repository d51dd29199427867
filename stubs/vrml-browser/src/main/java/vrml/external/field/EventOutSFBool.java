package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type SFBool. */
public class EventOutSFBool extends EventOut {
  EventOutSFBool(Slot slot) {
    super(slot);
  }

  public boolean getValue() {
    return (Boolean) slot.get();
  }
}
