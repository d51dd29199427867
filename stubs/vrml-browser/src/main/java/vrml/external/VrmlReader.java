/*
 * Tokenizes VRML text, then parses it recursively into Nodes. scene() loops over statements, and
 * node() gives a node the default fields of its type or PROTO, then fills them from its braces. A
 * PROTO body is reparsed for each instance, with IS joining the body's fields to the instance's
 * slots. DEF names go into this reader's map and, outside PROTO bodies, into the browser's map.
 */
package vrml.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vrml.external.field.Slot;

/**
 * Stand-in part: reads the subset of VRML97 that the worlds, the avatars and the applet's own
 * strings use: nodes with DEF/USE and fields, nested children, PROTO declarations and their
 * instances (IS joins a body's field to the instance's interface), and ROUTE statements.
 */
class VrmlReader {
  /** A PROTO: its interface declarations (kind, type, name, default) and its body. */
  static class Proto {
    final String name;
    final List<Object[]> decls = new ArrayList<>();
    List<String> body;

    Proto(String name) {
      this.name = name;
    }
  }

  /** The fields of the standard nodes that the scenes use: "name Type [default]". */
  private static final Map<String, String[]> NODES = new HashMap<>();
  static {
    String grouping = "children MFNode,bboxCenter SFVec3f,bboxSize SFVec3f";
    String[] specs = {
      "Group:" + grouping,
      "Transform:" + grouping + ",translation SFVec3f,rotation SFRotation 0 0 1 0,scale SFVec3f 1 1 1,"
          + "center SFVec3f,scaleOrientation SFRotation 0 0 1 0",
      "Billboard:" + grouping + ",axisOfRotation SFVec3f 0 1 0",
      "Collision:" + grouping + ",collide SFBool TRUE",
      "Switch:choice MFNode,whichChoice SFInt32 -1",
      "Viewpoint:position SFVec3f 0 0 10,orientation SFRotation 0 0 1 0,fieldOfView SFFloat 0.785398,"
          + "description SFString,jump SFBool TRUE,set_bind SFBool,isBound SFBool",
      "Fog:color SFColor 1 1 1,visibilityRange SFFloat,fogType SFString \"LINEAR\",set_bind SFBool,isBound SFBool",
      "Background:skyColor MFColor,groundColor MFColor,skyAngle MFFloat,groundAngle MFFloat,"
          + "set_bind SFBool,isBound SFBool",
      "NavigationInfo:avatarSize MFFloat [0.25 1.6 0.75],speed SFFloat 1,type MFString [\"WALK\"],"
          + "headlight SFBool TRUE,visibilityLimit SFFloat,set_bind SFBool,isBound SFBool",
      "ProximitySensor:center SFVec3f,size SFVec3f,enabled SFBool TRUE,position_changed SFVec3f,"
          + "orientation_changed SFRotation 0 0 1 0,isActive SFBool",
      "Shape:appearance SFNode,geometry SFNode",
      "Appearance:material SFNode",
      "Material:diffuseColor SFColor 0.8 0.8 0.8,emissiveColor SFColor,transparency SFFloat",
      "Box:size SFVec3f 2 2 2",
      "Sphere:radius SFFloat 1",
      "Cylinder:radius SFFloat 1,height SFFloat 2",
      "Text:string MFString,fontStyle SFNode,maxExtent SFFloat,length MFFloat",
      "FontStyle:family MFString,justify MFString,size SFFloat 1,style SFString",
      "WorldInfo:title SFString,info MFString",
    };
    for (String s : specs) {
      NODES.put(s.substring(0, s.indexOf(':')), s.substring(s.indexOf(':') + 1).split(","));
    }
  }

  private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

  private final Browser browser;
  private final List<String> tokens;
  private int pos;
  /** The interface of the PROTO instance whose body this reads; null elsewhere. */
  private final Map<String, Slot> is;
  private final Map<String, Node> defs = new HashMap<>();

  VrmlReader(Browser browser, String text) {
    this(browser, tokenize(text), null);
  }

  private VrmlReader(Browser browser, List<String> tokens, Map<String, Slot> is) {
    this.browser = browser;
    this.tokens = tokens;
    this.is = is;
  }

  /** Strings are kept with their opening quote, so that they differ from names. */
  static List<String> tokenize(String s) {
    List<String> out = new ArrayList<>();
    Matcher number = NUMBER.matcher(s);
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == ',') {
        i++;
      } else if (c == '#') {
        while (i < s.length() && s.charAt(i) != '\n') {
          i++;
        }
      } else if ("{}[].".indexOf(c) >= 0 && !(c == '.' && number.find(i) && number.start() == i)) {
        out.add(String.valueOf(c));
        i++;
      } else if (c == '"') {
        StringBuilder b = new StringBuilder("\"");
        for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
          if (s.charAt(i) == '\\' && i + 1 < s.length()) {
            i++;
          }
          b.append(s.charAt(i));
        }
        out.add(b.toString());
        i++;
      } else if (number.find(i) && number.start() == i) {
        out.add(number.group());
        i = number.end();
      } else {
        int start = i;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "{}[].\",#".indexOf(s.charAt(i)) < 0) {
          i++;
        }
        out.add(s.substring(start, i));
      }
    }
    return out;
  }

  private String peek() {
    return pos < tokens.size() ? tokens.get(pos) : "";
  }

  private String next() {
    if (pos >= tokens.size()) {
      throw new IllegalArgumentException("VRML ends too early");
    }
    return tokens.get(pos++);
  }

  private void expect(String token) {
    String t = next();
    if (!t.equals(token)) {
      throw new IllegalArgumentException("VRML: " + token + " expected, not " + t);
    }
  }

  /** The nodes of a scene; PROTO and ROUTE statements are carried out. */
  Node[] scene() {
    List<Node> nodes = new ArrayList<>();
    while (pos < tokens.size()) {
      if (peek().equals("PROTO")) {
        proto();
      } else if (peek().equals("ROUTE")) {
        route();
      } else {
        nodes.add(node());
      }
    }
    return nodes.toArray(new Node[0]);
  }

  private void proto() {
    expect("PROTO");
    Proto p = new Proto(next());
    expect("[");
    while (!peek().equals("]")) {
      String kind = next();
      String type = next();
      String name = next();
      List<String> value = null;
      if (kind.endsWith("ield")) {
        int start = pos;
        value(Slot.type(type));
        value = tokens.subList(start, pos);
      }
      p.decls.add(new Object[] {kind, type, name, value});
    }
    expect("]");
    expect("{");
    int start = pos;
    for (int depth = 1; depth > 0; ) {
      String t = next();
      depth += t.equals("{") ? 1 : t.equals("}") ? -1 : 0;
    }
    p.body = tokens.subList(start, pos - 1);
    browser.protos.put(p.name, p);
  }

  private void route() {
    expect("ROUTE");
    Node from = lookup(next());
    expect(".");
    String out = next();
    expect("TO");
    Node to = lookup(next());
    expect(".");
    from.field(out).route(to.field(next()));
  }

  private Node lookup(String name) {
    Node n = defs.containsKey(name) ? defs.get(name) : browser.defs.get(name);
    if (n == null) {
      throw new IllegalArgumentException("VRML: no node named " + name);
    }
    return n;
  }

  private Node node() {
    String t = next();
    if (t.equals("USE")) {
      return lookup(next());
    }
    String name = null;
    if (t.equals("DEF")) {
      name = next();
      t = next();
    }
    Node node = new Node(t);
    Proto proto = browser.protos.get(t);
    if (proto != null) {
      for (Object[] d : proto.decls) {
        int type = Slot.type((String) d[1]);
        Object value = d[3] == null ? zero(type) : new VrmlReader(browser, (List<String>) d[3], null).value(type);
        node.fields.put((String) d[2], new Slot(type, value));
      }
    } else {
      // A type that is neither listed here nor a PROTO gets no declared fields but is still built,
      // whereas VRML97 rejects an unknown node type.
      for (String f : NODES.getOrDefault(t, new String[0])) {
        String[] parts = f.split(" ", 3);
        int type = Slot.type(parts[1]);
        Object value = parts.length < 3 ? zero(type) : new VrmlReader(browser, parts[2]).value(type);
        node.fields.put(parts[0], new Slot(type, value));
      }
    }
    fields(node);
    if (proto != null) {
      new VrmlReader(browser, proto.body, node.fields).scene();
    }
    if (name != null) {
      node.name = name;
      defs.put(name, node);
      if (is == null) {
        browser.defs.put(name, node);
      }
    }
    return node;
  }

  /** The "{ name value ... }" of a node. */
  private void fields(Node node) {
    expect("{");
    while (!peek().equals("}")) {
      if (peek().equals("ROUTE")) {
        route();
        continue;
      }
      if (peek().equals("PROTO")) {
        proto();
        continue;
      }
      String name = next();
      Slot field = node.field(name);
      if (peek().equals("IS")) {
        next();
        node.fields.put(node.key(name), is.get(next()));
      } else if (field != null) {
        field.set(value(field.type));
      } else {
        // An undeclared field name is kept, with a type guessed from its value, whereas VRML97
        // treats such a field as an error.
        node.fields.put(name, guess());
      }
    }
    expect("}");
  }

  private static Object zero(int type) {
    switch (type) {
      case Slot.SFBOOL: return false;
      case Slot.SFINT32: return 0;
      case Slot.SFFLOAT: case Slot.SFTIME: return 0f;
      case Slot.SFSTRING: return "";
      case Slot.SFVEC2F: return new float[2];
      case Slot.SFVEC3F: case Slot.SFCOLOR: return new float[3];
      case Slot.SFROTATION: return new float[] {0, 0, 1, 0};
      case Slot.MFNODE: return new Node[0];
      case Slot.MFSTRING: return new String[0];
      case Slot.SFNODE: return null;
      default: return new float[0];
    }
  }

  /** A value of the type: one element or, for an MF type, a bracketed list or one element. */
  Object value(int type) {
    switch (type) {
      // Any token other than TRUE gives false, whereas VRML97 allows only TRUE or FALSE here.
      case Slot.SFBOOL: return next().equals("TRUE");
      // The token is parsed as a float and truncated, so 2.7 gives 2; VRML97 requires an integer
      // here.
      case Slot.SFINT32: return (int) Float.parseFloat(next());
      case Slot.SFFLOAT: case Slot.SFTIME: return Float.parseFloat(next());
      case Slot.SFSTRING: return next().substring(1);
      case Slot.SFVEC2F: return floats(2);
      case Slot.SFVEC3F: case Slot.SFCOLOR: return floats(3);
      case Slot.SFROTATION: return floats(4);
      case Slot.SFNODE:
        if (peek().equals("NULL")) {
          next();
          return null;
        }
        return node();
      default:
    }
    List<Object> items = new ArrayList<>();
    boolean list = peek().equals("[");
    if (list) {
      next();
    }
    while (list ? !peek().equals("]") : items.isEmpty()) {
      items.add(type == Slot.MFNODE ? node() : type == Slot.MFSTRING ? next().substring(1) : Float.parseFloat(next()));
    }
    if (list) {
      next();
    }
    if (type == Slot.MFNODE) {
      return items.toArray(new Node[0]);
    }
    if (type == Slot.MFSTRING) {
      return items.toArray(new String[0]);
    }
    float[] f = new float[items.size()];
    for (int i = 0; i < f.length; i++) {
      f[i] = (Float) items.get(i);
    }
    return f;
  }

  private float[] floats(int n) {
    float[] f = new float[n];
    for (int i = 0; i < n; i++) {
      f[i] = Float.parseFloat(next());
    }
    return f;
  }

  private boolean isNumber(String t) {
    return NUMBER.matcher(t).matches();
  }

  /** A field that the node's type does not declare: its type follows from its value. */
  private Slot guess() {
    String t = peek();
    int type;
    if (t.equals("[")) {
      String first = pos + 1 < tokens.size() ? tokens.get(pos + 1) : "]";
      type = first.startsWith("\"") ? Slot.MFSTRING : isNumber(first) ? Slot.MFFLOAT : Slot.MFNODE;
    } else if (t.startsWith("\"")) {
      type = Slot.SFSTRING;
    } else if (t.equals("TRUE") || t.equals("FALSE")) {
      type = Slot.SFBOOL;
    } else if (isNumber(t)) {
      int n = 0;
      while (pos + n < tokens.size() && isNumber(tokens.get(pos + n))) {
        n++;
      }
      type = n == 1 ? Slot.SFFLOAT : n == 2 ? Slot.SFVEC2F : n == 3 ? Slot.SFVEC3F : n == 4 ? Slot.SFROTATION : Slot.MFFLOAT;
      if (type == Slot.MFFLOAT) {
        float[] f = floats(n);
        return new Slot(type, f);
      }
    } else {
      type = Slot.SFNODE;
    }
    return new Slot(type, value(type));
  }
}
