package vrml.external.field;

/** Stand-in for the VRML browser's EAI: an eventOut of type MFNode. */
public class EventOutMFNode extends EventOut {
  EventOutMFNode(Slot slot) {
    super(slot);
  }

  public vrml.external.Node[] getValue() {
    return ((vrml.external.Node[]) slot.get()).clone();
  }
}
