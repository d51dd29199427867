/*
 * Reads a page, takes its first applet tag, builds the named class by reflection and runs it in an
 * AWT frame with this object as its AppletStub, matching parameter names without regard to case.
 */
package matrix.standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web browser's Java plug-in: a tiny applet viewer. It reads the page's
 * applet tag and its params, gives the applet a stub with the page's parameters, code base and
 * document base, puts it in a frame, and calls init() and start().
 *
 * Usage: AppletHost page (a URL, or a file path).
 */
public class AppletHost implements AppletStub {
  private static final Pattern APPLET = Pattern.compile("<applet([^>]*)>(.*?)</applet>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern PARAM = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE);

  private final URL page;
  private final URL codeBase;
  private final Map<String, String> params = new HashMap<>();
  public final Applet applet;
  public final Frame frame;

  public AppletHost(URL page) throws Exception {
    this.page = page;
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher tag = APPLET.matcher(html);
    if (!tag.find()) {
      throw new IllegalArgumentException("no applet tag in " + page);
    }
    Map<String, String> attributes = attributes(tag.group(1));
    codeBase = new URL(page, attributes.getOrDefault("codebase", "."));
    Matcher param = PARAM.matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      params.put(p.get("name").toLowerCase(), p.get("value"));
    }
    String code = attributes.get("code").replaceAll("\\.class$", "");
    applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    frame = new Frame(page.toString());
    frame.add(applet);
    frame.setSize(Integer.parseInt(attributes.getOrDefault("width", "640")),
        Integer.parseInt(attributes.getOrDefault("height", "480")) + 30);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        frame.dispose();
      }
    });
    applet.init();
    frame.setVisible(true);
    applet.start();
  }

  private static Map<String, String> attributes(String text) {
    Map<String, String> map = new HashMap<>();
    Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|(\\S+))").matcher(text);
    while (m.find()) {
      map.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4));
    }
    return map;
  }

  public static void main(String[] args) throws Exception {
    URL page = args[0].contains(":") ? new URL(args[0]) : new File(args[0]).toURI().toURL();
    new AppletHost(page).frame.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        System.exit(0);
      }
    });
  }

  public boolean isActive() {
    return frame.isShowing();
  }

  public URL getDocumentBase() {
    return page;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  /**
   * Gives null, whereas a browser's Java plug-in hands the applet a working AppletContext.
   */
  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
    frame.setSize(width, height + 30);
  }
}
