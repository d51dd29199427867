package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventIn of type SFRotation. */
public class EventInSFRotation extends EventIn {
  EventInSFRotation(Slot slot, String label) {
    super(slot, label);
  }

  public void setValue(float[] value) {
    send(value.clone());
  }
}
