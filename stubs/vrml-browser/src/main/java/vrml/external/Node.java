package vrml.external;

import java.util.LinkedHashMap;
import java.util.Map;

import vrml.external.exception.InvalidEventInException;
import vrml.external.exception.InvalidEventOutException;
import vrml.external.field.EventIn;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventOut;
import vrml.external.field.Slot;

/**
 * Stand-in for the VRML browser's EAI: a node of the scene, with the fields of its type (or of
 * its PROTO's interface). An exposed field X answers to X, set_X and X_changed.
 */
public class Node {
  final String type;
  String name;
  final Map<String, Slot> fields = new LinkedHashMap<>();

  Node(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  Slot field(String event) {
    return fields.get(key(event));
  }

  /** The name under which the field that the event names is kept. */
  String key(String event) {
    if (!fields.containsKey(event) && event.startsWith("set_") && fields.containsKey(event.substring(4))) {
      return event.substring(4);
    }
    String exposed = event.endsWith("_changed") ? event.substring(0, event.length() - 8) : event;
    return fields.containsKey(event) || !fields.containsKey(exposed) ? event : exposed;
  }

  public EventIn getEventIn(String event) {
    Slot children = fields.get("children");
    if (children != null && event.equals("addChildren")) {
      return new EventInMFNode(children, this + ".addChildren", 1);
    }
    if (children != null && event.equals("removeChildren")) {
      return new EventInMFNode(children, this + ".removeChildren", -1);
    }
    Slot s = field(event);
    if (s == null) {
      throw new InvalidEventInException(type + "." + event);
    }
    return EventIn.of(s, this + "." + event);
  }

  public EventOut getEventOut(String event) {
    Slot s = field(event);
    if (s == null) {
      throw new InvalidEventOutException(type + "." + event);
    }
    return EventOut.of(s);
  }

  public String toString() {
    return name != null ? name : type;
  }
}
