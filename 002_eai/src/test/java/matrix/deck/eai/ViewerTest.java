package matrix.deck.eai;

import static matrix.deck.eai.Worlds.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import matrix.deck.ConsumerException;
import matrix.deck.Network;
import matrix.deck.RealTimeConsumer;
import matrix.deck.SharedObject;
import matrix.deck.ViewerListener;
import matrix.vrml.Field;
import matrix.vrml.FieldInputStream;
import matrix.vrml.FieldOutputStream;
import matrix.vrml.InvalidFieldException;
import matrix.vrml.SFRotation;
import matrix.vrml.SFString;
import matrix.vrml.SFVec3f;

import org.junit.Test;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFVec3f;

/** The viewer side on the VRML browser stand-in: EAIViewer, WorldObject, Route, Field. */
public class ViewerTest implements ViewerListener, Network {
    final List<Object[]> loaded = new ArrayList<>();
    /**
     * Copy-on-write, because a continuous route appends from its own thread while the test thread
     * polls the size.
     */
    final List<Object[]> sent = new CopyOnWriteArrayList<>();
    /** Runs once during the next send, as if a value arrived meanwhile. */
    volatile Runnable duringSend;

    public void onObjectLoaded(String name, SharedObject object) {
        loaded.add(new Object[] {name, object});
    }

    public void onWorldLoaded(String name, SharedObject world) {
        loaded.add(new Object[] {name, world});
    }

    /**
     * The hook is taken and cleared before it runs. It therefore fires once only, and a send that
     * the hook itself causes, which re-enters here, finds it null.
     */
    public void sendRealTime(String name, Field value, boolean echo) {
        sent.add(new Object[] {name, value, echo});
        Runnable r = duringSend;
        duringSend = null;
        if (r != null) {
            r.run();
        }
    }

    /**
     * Left empty: no assertion in these tests looks at registered consumers.
     */
    public void addConsumer(RealTimeConsumer consumer) {
    }

    public void removeConsumer(String name) {
    }

    /**
     * WORLD is a relative path, so File resolves it against the working directory, and the tests
     * must run from the module directory.
     */
    static String url(String file) throws Exception {
        return new File(WORLD + file).toURI().toString();
    }

    @Test
    public void viewerLoadsTheWorldAndObjectsAndReportsAFailedLoad() throws Exception {
        EAIViewer viewer = new EAIViewer(new Applet());
        viewer.addViewerListener(this);
        viewer.start();
        viewer.loadWorld("world", url("room1.wrl"));
        // Loads report asynchronously. Waiting for each count before the next load keeps the order
        // in loaded fixed for the index checks below.
        waitUntil(() -> loaded.size() == 1, 5000);
        viewer.addSharedObject("ball", url("ball.wrl"));
        waitUntil(() -> loaded.size() == 2, 5000);
        // No such file exists, so this load fails and the listener gets a null object, checked
        // below.
        viewer.addSharedObject("lost", url("missing.wrl"));
        waitUntil(() -> loaded.size() == 3, 5000);
        viewer.stop();
        assertEquals("world", loaded.get(0)[0]);
        assertEquals("Group", ((SO) loaded.get(0)[1]).getTransform().getType());
        assertEquals("ball", loaded.get(1)[0]);
        assertTrue(loaded.get(1)[1] != null);
        assertArrayEquals(new Object[] {"lost", null}, loaded.get(2));
        // Three loads but only two children under ROOT: the failed load leaves nothing there.
        Node[] root = children(viewer.getBrowser().getNode("ROOT"));
        assertEquals(2, root.length);

        // The world is the Group whose first child Group holds the nodes that WorldObject reads;
        // preferred viewpoint 0 is the second one.
        WorldObject world = new WorldObject((SO) loaded.get(0)[1], viewer.getBrowser(), this, null, 0);
        assertTrue(((EventOutSFBool) viewer.getBrowser().getNode("CORNER").getEventOut("set_bind")).getValue());
        assertFalse(((EventOutSFBool) viewer.getBrowser().getNode("ENTRANCE").getEventOut("set_bind")).getValue());
        assertEquals("ProximitySensor", world.getProxy().getType());
        try {
            // A world refuses every message with ConsumerException, whatever its name or value.
            world.handleMessage("world", new SFString("x"));
            throw new AssertionError("a world takes no messages");
        } catch (ConsumerException expected) {
        }
    }

    @Test
    public void routeSendsChangesAndAppliesIncomingValues() throws Exception {
        Browser browser = Browser.getBrowser(new Applet());
        // Two instances of one PROTO: NOW keeps the default cont FALSE, LATER sets cont TRUE, and
        // both keep echo TRUE.
        browser.createVrmlFromString("PROTO NetworkSFVec3f [ exposedField SFString tag \"door\""
            + " exposedField SFBool cont FALSE exposedField SFBool echo TRUE"
            + " eventIn SFVec3f value_fromnet eventOut SFVec3f value_tonet ] { Group {} }"
            + " DEF NOW NetworkSFVec3f { tag \"now\" } DEF LATER NetworkSFVec3f { tag \"later\" cont TRUE }");
        Route now = new Route(browser.getNode("NOW"), this);
        Route later = new Route(browser.getNode("LATER"), this);
        // A route that is not continuous sends at once on the calling thread, so exactly one entry
        // exists right after. Its echo flag true matches the PROTO default.
        browser.command("NOW.value_tonet 1 2 3");
        assertEquals(1, sent.size());
        assertEquals("now", sent.get(0)[0]);
        assertArrayEquals(new float[] {1, 2, 3}, ((SFVec3f) sent.get(0)[1]).getValue(), 0);
        assertEquals(true, sent.get(0)[2]);
        // A continuous route sends from its own thread, about every 100 ms; a value that arrives
        // while it sends is sent next.
        duringSend = () -> browser.command("LATER.value_tonet 7 8 9");
        // The continuous route does not send inside this call, so the count stays 1. Its thread
        // sends 4 5 6, and the hook sets 7 8 9 during that send, which is then sent next, making 3
        // entries.
        browser.command("LATER.value_tonet 4 5 6");
        assertEquals(1, sent.size());
        waitUntil(() -> sent.size() == 3, 2000);
        assertArrayEquals(new float[] {4, 5, 6}, ((SFVec3f) sent.get(1)[1]).getValue(), 0);
        assertArrayEquals(new float[] {7, 8, 9}, ((SFVec3f) sent.get(2)[1]).getValue(), 0);
        // The continuous route is deleted before the checks below, which take the next entry of
        // sent, at index 3, to come from now.
        later.delete();

        // A value addressed to the route's own tag is written to the node's value_fromnet.
        now.handleMessage("now", new SFVec3f(4, 4, 4));
        assertArrayEquals(new float[] {4, 4, 4},
            ((EventOutSFVec3f) browser.getNode("NOW").getEventOut("value_fromnet")).getValue(), 0);
        try {
            now.handleMessage("later", new SFVec3f(0, 0, 0));
            throw new AssertionError("a route takes only its own name");
        } catch (ConsumerException expected) {
        }
        // update sends the route's current value, here the 4 4 4 just received and not the 1 2 3
        // sent earlier, with echo false.
        now.update();
        assertArrayEquals(new float[] {4, 4, 4}, ((SFVec3f) sent.get(3)[1]).getValue(), 0);
        assertEquals(false, sent.get(3)[2]);
    }

    @Test
    public void fieldsTravelThroughTheStreamsAndMakeFieldRefusesOtherTypes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FieldOutputStream out = new FieldOutputStream(bytes);
        // plus adds componentwise: (1, 2, 3) + (0, -1.5, 0) = (1, 0.5, 3), as checked below.
        out.writeField(new SFVec3f(1, 2, 3).plus(new SFVec3f(0, -1.5f, 0)));
        out.writeField(new SFRotation(new float[] {0, 1, 0, 3.14f}));
        out.writeField(new SFString("wave"));
        // Fields come back in the order they were written.
        FieldInputStream in = new FieldInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new float[] {1, 0.5f, 3}, ((SFVec3f) in.readField()).getValue(), 0);
        assertArrayEquals(new float[] {0, 1, 0, 3.14f}, ((SFRotation) in.readField()).getValue(), 0);
        assertEquals("wave", ((SFString) in.readField()).getValue());

        Node[] sensor = Browser.getBrowser(new Applet()).createVrmlFromString("ProximitySensor {}");
        try {
            // isActive is SFBool, a type makeField refuses with InvalidFieldException.
            Field.makeField(sensor[0].getEventOut("isActive"));
            throw new AssertionError("SFBool is not carried");
        } catch (InvalidFieldException expected) {
        }
        try {
            // A stream whose first field claims type 1, which is not carried, fails with
            // IOException.
            new FieldInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 1})).readField();
            throw new AssertionError("type 1 is not carried");
        } catch (IOException expected) {
        }
    }
}
