package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventIn of type SFInt32. */
public class EventInSFInt32 extends EventIn {
  EventInSFInt32(Slot slot, String label) {
    super(slot, label);
  }

  public void setValue(int value) {
    send(value);
  }
}
