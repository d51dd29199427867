package matrix.deck.eai;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import matrix.deck.Frontend;
import matrix.standin.AppletHost;
import matrix.standin.WorldServer;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutMFNode;

/**
 * What the tests of the shared world run on: the world server stand-in, applet hosts on the
 * sample page with the VRML browser stand-in, and the lines that the stand-in prints.
 */
public class Worlds {
    static final String WORLD = "../stubs/content/world/";
    static final List<String> printed = new CopyOnWriteArrayList<>();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            public synchronized void flush() {
                String text = toString();
                reset();
                console.print(text);
                for (String line : text.split("\n")) {
                    printed.add(line);
                }
            }
        }, true));
    }

    public static WorldServer server() throws Exception {
        return new WorldServer(6666, WORLD + "rooms.txt");
    }

    /** An applet host on the sample page. */
    public static Beta client() throws Exception {
        return (Beta) new AppletHost(new File(WORLD + "beta.html").toURI().toURL()).applet;
    }

    public static Frontend frontend(Beta beta) {
        return (Frontend) beta.getComponent(0);
    }

    /** A field of the object, by reflection. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the button (or toggles the checkbox) of the Frontend. */
    public static void press(Frontend gui, String name) throws Exception {
        java.awt.Component c = get(gui, name);
        java.awt.EventQueue.invokeAndWait(() -> {
            if (c instanceof java.awt.Checkbox) {
                java.awt.Checkbox box = (java.awt.Checkbox) c;
                box.setState(!box.getState());
                c.dispatchEvent(new java.awt.event.ItemEvent(box, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, box,
                    box.getState() ? java.awt.event.ItemEvent.SELECTED : java.awt.event.ItemEvent.DESELECTED));
            } else {
                c.dispatchEvent(new java.awt.event.ActionEvent(c, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
            }
        });
    }

    public static String text(Frontend gui, String name) {
        Object c = get(gui, name);
        return c instanceof java.awt.TextComponent ? ((java.awt.TextComponent) c).getText() : ((java.awt.Label) c).getText();
    }

    /** Connects with the name and the avatar of that index, and waits for the world. */
    public static Frontend connect(Beta beta, String name, int avatar) throws Exception {
        Frontend gui = frontend(beta);
        ((java.awt.TextField) get(gui, "user")).setText(name);
        ((java.awt.Choice) get(gui, "avatar")).select(avatar);
        press(gui, "connect");
        waitUntil(() -> text(gui, "chat").contains("loaded shared objects."), 15000);
        return gui;
    }

    public static Node[] children(Node node) {
        return ((EventOutMFNode) node.getEventOut("children")).getValue();
    }

    /** The group in which the viewer loaded the named object, null if there is none. */
    public static Node object(Beta beta, String name) {
        SO so = (SO) ((java.util.Hashtable) get(get(beta, "viewer"), "objects")).get(name);
        return so == null ? null : so.getTransform();
    }

    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TimeUnit.MILLISECONDS.sleep(50);
        }
    }

    /** A condition on what is not there yet (a null node) does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
}
