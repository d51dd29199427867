package vrml.external.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vrml.external.Node;

/**
 * Stand-in for the VRML browser's EAI: an eventIn of type MFNode. Mode 0 sets the nodes; the
 * addChildren (1) and removeChildren (-1) eventIns of a grouping node change its children.
 */
public class EventInMFNode extends EventIn {
  private final int mode;

  public EventInMFNode(Slot slot, String label, int mode) {
    super(slot, label);
    this.mode = mode;
  }

  public void setValue(Node[] value) {
    if (mode == 0) {
      send(value.clone());
      return;
    }
    List<Node> nodes = new ArrayList<>(Arrays.asList((Node[]) slot.get()));
    for (Node n : value) {
      nodes.remove(n);
      if (mode > 0) {
        nodes.add(n);
      }
    }
    System.out.println("[vrml] " + label + " " + Slot.format(value));
    slot.set(nodes.toArray(new Node[0]));
  }
}
