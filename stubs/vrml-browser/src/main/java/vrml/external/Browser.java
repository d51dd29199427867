package vrml.external;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import vrml.external.field.Slot;

/**
 * Stand-in for the VRML browser plug-in's External Authoring Interface. No VRML browser runs
 * here: this one reads the small subset of VRML that the worlds, avatars and the applet's own
 * strings use, keeps the nodes' events, observers and routes, and prints one line for each value
 * the applet sets, as a renderer would show it.
 *
 * Since nobody walks through it, it reads lines such as "PROXY.position_changed 1 1.6 5" on
 * standard input (or from command): each sets an eventOut of a DEF'd node and tells its
 * observers, as the user's moves would.
 */
public class Browser {
  private static final Map<Applet, Browser> browsers = new HashMap<>();

  final Map<String, Node> defs = new HashMap<>();
  final Map<String, VrmlReader.Proto> protos = new HashMap<>();

  private Browser() {
    createVrmlFromString("DEF ROOT Group {}");
  }

  public static synchronized Browser getBrowser(Applet applet) {
    Browser b = browsers.get(applet);
    if (b == null) {
      b = new Browser();
      browsers.put(applet, b);
      if (browsers.size() == 1) {
        b.readUserMoves(System.in);
      }
    }
    return b;
  }

  public String getName() {
    return "VRML browser stand-in";
  }

  public Node getNode(String name) {
    return defs.get(name);
  }

  public synchronized Node[] createVrmlFromString(String vrml) {
    return new VrmlReader(this, vrml).scene();
  }

  /** Loads the first URL that can be read and sends its nodes to the eventIn of the node. */
  public void createVrmlFromURL(String[] urls, Node node, String event) {
    new Thread(() -> {
      Node[] nodes = new Node[0];
      for (String url : urls) {
        try (InputStream in = new URL(url).openStream()) {
          nodes = createVrmlFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
          System.out.println("[vrml] loaded " + url);
          break;
        } catch (Exception e) {
          System.out.println("[vrml] could not load " + url + ": " + e);
        }
      }
      ((vrml.external.field.EventInMFNode) node.getEventIn(event)).setValue(nodes);
    }, "load " + urls[0]).start();
  }

  public void addRoute(Node from, String eventOut, Node to, String eventIn) {
    from.field(eventOut).route(to.field(eventIn));
  }

  public void beginUpdate() {
    System.out.println("[vrml] beginUpdate");
  }

  public void endUpdate() {
    System.out.println("[vrml] endUpdate");
  }

  /** Sets an eventOut of a DEF'd node, "NAME.event value", as the user would. */
  public synchronized void command(String line) {
    String[] parts = line.trim().split("[.\\s]+", 3);
    Node node = defs.get(parts[0]);
    Slot field = node == null || parts.length < 2 ? null : node.field(parts[1]);
    if (field == null) {
      System.out.println("[vrml] no such eventOut: " + line);
      return;
    }
    String text = parts.length > 2 ? parts[2].trim() : "";
    Object value = field.type == Slot.SFSTRING ? text.replace("\"", "") : new VrmlReader(this, text).value(field.type);
    System.out.println("[vrml] user: " + node + "." + parts[1] + " = " + Slot.format(value));
    field.set(value);
  }

  private void readUserMoves(InputStream in) {
    Thread t = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
        for (String line = r.readLine(); line != null; line = r.readLine()) {
          if (!line.isBlank()) {
            command(line);
          }
        }
      } catch (Exception e) {
        System.out.println("[vrml] standard input: " + e);
      }
    }, "user moves");
    t.setDaemon(true);
    t.start();
  }
}
