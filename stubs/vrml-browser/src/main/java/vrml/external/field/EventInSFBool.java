package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventIn of type SFBool. */
public class EventInSFBool extends EventIn {
  EventInSFBool(Slot slot, String label) {
    super(slot, label);
  }

  public void setValue(boolean value) {
    send(value);
  }
}
