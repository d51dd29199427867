package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventIn of type SFString. */
public class EventInSFString extends EventIn {
  EventInSFString(Slot slot, String label) {
    super(slot, label);
  }

  public void setValue(String value) {
    send(value);
  }
}
