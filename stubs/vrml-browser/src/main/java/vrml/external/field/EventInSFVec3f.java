package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventIn of type SFVec3f. */
public class EventInSFVec3f extends EventIn {
  EventInSFVec3f(Slot slot, String label) {
    super(slot, label);
  }

  public void setValue(float[] value) {
    send(value.clone());
  }
}
