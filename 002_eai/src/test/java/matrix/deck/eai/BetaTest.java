/*
 * Runs the Beta applet end to end against a WorldServer and the vrml.external Browser. The tests
 * share static state: alice is created once, bob and carol join in later tests, and each test
 * relies on what the earlier ones left behind, which is why the name-ascending method order is
 * fixed. Users act through the Frontend's controls, by calling the applet directly, or through
 * Browser.command strings that fire events in a client's scene. Results are read from the
 * Frontend's components, the scene's nodes and the server's client table, through the Worlds
 * helpers that reach members by name. Every check polls with a time limit, because network threads
 * make the changes.
 */
package matrix.deck.eai;

import static matrix.deck.eai.Worlds.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Panel;
import java.util.Arrays;
import java.util.Map;

import matrix.deck.Frontend;
import matrix.standin.WorldServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutMFNode;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFVec3f;

/**
 * The shared-world applet as the sample page starts it on the applet host, with the world
 * server and the VRML browser stand-ins: alice, then bob, then carol, in one room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BetaTest {
    /**
     * Static because each test continues with the clients that the earlier tests connected.
     */
    static WorldServer server;
    static Beta alice;
    static Beta bob;
    static Beta carol;

    @BeforeClass
    public static void start() throws Exception {
        // One server serves the whole class and is closed only after the last test.
        server = server();
        alice = client();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Copies a Choice's entries in order, so they can be compared as an array.
     */
    static String[] items(Frontend gui, String choice) {
        Choice c = get(gui, choice);
        String[] items = new String[c.getItemCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = c.getItem(i);
        }
        return items;
    }

    /**
     * CardLayout makes only the shown card visible, and the login view is the first card in the
     * views panel.
     */
    static boolean loginView(Frontend gui) {
        return ((Panel) get(gui, "views")).getComponent(0).isVisible();
    }

    /** The SharedObject node of an avatar that the client shows. */
    static Node sharedObject(Beta client, String name) {
        // The avatar's group either holds the SharedObject node itself or a wrapper whose first
        // child is that node.
        Node group = object(client, name);
        Node first = children(group)[0];
        return first.getType().equals("SharedObject") ? first : children(first)[0];
    }

    /**
     * Reads the eventOut's current value; the cast fails if the field is not an SFVec3f.
     */
    static float[] vector(Node node, String field) {
        return ((EventOutSFVec3f) node.getEventOut(field)).getValue();
    }

    static boolean bool(Node node, String field) {
        return ((EventOutSFBool) node.getEventOut(field)).getValue();
    }

    @Test
    public void a_startShowsTheLoginViewAndConnectLoadsTheRoomAndTheOwnAvatar() throws Exception {
        Frontend gui = frontend(alice);
        assertTrue(loginView(gui));
        assertArrayEquals(new String[] {"Robot", "Ball"}, items(gui, "avatar"));
        // Connect with an empty user name only sets the status prompt and stays on the login view.
        press(gui, "connect");
        waitUntil(() -> text(gui, "status").equals("Please enter a user name !"), 5000);
        connect(alice, "alice", 0);
        assertFalse(loginView(gui));
        assertTrue(text(gui, "chat").contains("Matrix: connected to 127.0.0.1"));
        assertTrue(text(gui, "chat").contains("Matrix: world loaded !"));

        Browser browser = Browser.getBrowser(alice);
        // Connecting binds ENTRANCE but not CORNER.
        assertTrue(bool(browser.getNode("ENTRANCE"), "set_bind"));
        assertFalse(bool(browser.getNode("CORNER"), "set_bind"));
        assertTrue(bool(browser.getNode("MIST"), "set_bind") && bool(browser.getNode("SKY"), "set_bind")
            && bool(browser.getNode("NAV"), "set_bind"));
        // No printed line may report a Fog or Background set_bind.
        assertFalse(printed.stream().anyMatch(l -> l.startsWith("[vrml] Fog.set_bind") || l.startsWith("[vrml] Background.set_bind")));
        WorldObject world = get(alice, "world");
        assertEquals(1.7f, world.getOffset(), 0.001);
        assertEquals(1, ((java.util.Vector) get(world, "gates")).size());
        // The world registers a real-time consumer for world_lamp, which carries the LAMP values
        // in the shared-state test.
        assertTrue(((Map) get(get(alice, "network"), "consumers")).containsKey("world_lamp"));

        // The gestures arrive after the connect returns, so they are polled for with a longer
        // limit.
        waitUntil(() -> items(gui, "gestures").length == 3, 10000);
        assertArrayEquals(new String[] {"wave", "bow", "jump"}, items(gui, "gestures"));
        waitUntil(() -> {
            // The server's client table is read while holding the server's lock.
            synchronized (server) {
                return ((Map) get(((Map) get(server, "clients")).get("alice"), "objects")).containsKey("_alice");
            }
        }, 5000);
    }

    @Test
    public void b_otherUsersAppearAndMove() throws Exception {
        bob = client();
        connect(bob, "bob", 0);
        // Each user sees the other's avatar, and alice's receiver list gains bob.
        waitUntil(() -> object(alice, "_bob") != null && object(bob, "_alice") != null, 10000);
        waitUntil(() -> Arrays.asList(items(frontend(alice), "receiver")).contains("bob"), 5000);
        // bob's avatar has stood still after its first placing, which alice's update request got.
        waitUntil(() -> bool(sharedObject(bob, "_bob"), "stand")
            && vector(sharedObject(alice, "_bob"), "position")[1] == -1.6f, 5000);
        // The sent height 1.7 arrives at alice as 0, which is 1.7 minus the world offset of 1.7
        // asserted in the first test; x and z pass unchanged.
        Browser.getBrowser(bob).command("PROXY.position_changed 2 1.7 4");
        waitUntil(() -> Arrays.equals(new float[] {2, 0, 4}, vector(sharedObject(alice, "_bob"), "position")), 5000);
        // The motion behaviours: walk while moving, stand once still.
        waitUntil(() -> bool(sharedObject(alice, "_bob"), "walk") && bool(sharedObject(alice, "_bob"), "stand"), 5000);
        // Orientations arrive unchanged: 0 1 0 1.5 on both sides.
        Browser.getBrowser(bob).command("PROXY.orientation_changed 0 1 0 1.5");
        waitUntil(() -> Arrays.equals(new float[] {0, 1, 0, 1.5f},
            ((vrml.external.field.EventOutSFRotation) sharedObject(alice, "_bob").getEventOut("orientation")).getValue()), 5000);
    }

    @Test
    public void c_chatToEveryoneToOneUserAndTheServersError() throws Exception {
        Frontend gui = frontend(alice);
        ((java.awt.TextField) get(gui, "line")).setText("hello all");
        press(gui, "send");
        waitUntil(() -> text(frontend(bob), "chat").contains("alice: hello all"), 5000);
        // A message to everyone also appears in the sender's own chat.
        assertTrue(text(gui, "chat").contains("alice: hello all"));
        ((Choice) get(gui, "receiver")).select("bob");
        ((java.awt.TextField) get(gui, "line")).setText("just for bob");
        press(gui, "send");
        waitUntil(() -> text(frontend(bob), "chat").contains("alice: just for bob"), 5000);
        // Called on the applet directly with a user who does not exist; the server's refusal shows
        // as an "Error:" chat line.
        alice.handleChat("anyone there?", "nobody");
        waitUntil(() -> text(gui, "chat").contains("Error: Server no user nobody"), 5000);
    }

    @Test
    public void d_gesturePlaysOnBothSides() throws Exception {
        Frontend gui = frontend(alice);
        ((Choice) get(gui, "gestures")).select("bow");
        press(gui, "gesture");
        // The chosen gesture plays on the sender's own avatar and on bob's copy of it.
        waitUntil(() -> bool(sharedObject(alice, "_alice"), "bow") && bool(sharedObject(bob, "_alice"), "bow"), 5000);
    }

    @Test
    public void e_ghostShowsAndHidesTheOwnAvatar() throws Exception {
        // The node is taken once, and two presses turn its bind on and then off.
        Node avatar = children(object(alice, "_alice"))[0];
        press(frontend(alice), "ghost");
        waitUntil(() -> bool(avatar, "bind"), 5000);
        press(frontend(alice), "ghost");
        waitUntil(() -> !bool(avatar, "bind"), 5000);
    }

    @Test
    public void f_sharedStateReachesTheOthersAndANewcomer() throws Exception {
        // LAMP's outgoing value reaches bob's LAMP; carol, who connects only afterwards, still
        // receives 1 2 3.
        Browser.getBrowser(alice).command("LAMP.value_tonet 1 2 3");
        waitUntil(() -> Arrays.equals(new float[] {1, 2, 3}, vector(Browser.getBrowser(bob).getNode("LAMP"), "value_fromnet")), 5000);
        carol = client();
        connect(carol, "carol", 1);
        waitUntil(() -> Arrays.equals(new float[] {1, 2, 3}, vector(Browser.getBrowser(carol).getNode("LAMP"), "value_fromnet")), 5000);
        // carol's plain avatar is wrapped into a movable PROTO.
        waitUntil(() -> object(alice, "_carol") != null
            && children(object(alice, "_carol"))[0].getType().equals("Avatar"), 5000);
    }

    @Test
    public void g_gateSwitchesRoom() throws Exception {
        // Activating the gate with room2 reloads alice's world, and she drops out of bob's scene
        // and receiver list.
        Browser.getBrowser(alice).command("GATE.isActive room2");
        waitUntil(() -> text(frontend(alice), "chat").contains("loading room room2"), 5000);
        waitUntil(() -> Arrays.equals(new float[] {0, 1.7f, 20}, vector(Browser.getBrowser(alice).getNode("ENTRANCE"), "position")), 10000);
        waitUntil(() -> object(bob, "_alice") == null && !Arrays.asList(items(frontend(bob), "receiver")).contains("alice"), 5000);
    }

    @Test
    public void h_disconnectReturnsToTheLoginView() throws Exception {
        Frontend gui = frontend(bob);
        // Disconnect returns to the login view with the connect prompt, and carol no longer shows
        // bob.
        press(gui, "disconnect");
        waitUntil(() -> loginView(gui) && text(gui, "status").equals("Press CONNECT to login !"), 5000);
        waitUntil(() -> object(carol, "_bob") == null, 5000);
    }

    @Test
    public void i_aRefusedLoginShowsTheErrorAndLogsOut() throws Exception {
        // bob logs in under the name carol, which is still in use, so he sees the server's error
        // and is returned to the login view.
        Frontend gui = frontend(bob);
        ((java.awt.TextField) get(gui, "user")).setText("carol");
        press(gui, "connect");
        waitUntil(() -> text(gui, "chat").contains("Error: Server user carol is logged in already"), 5000);
        waitUntil(() -> loginView(gui) && text(gui, "status").equals("Press CONNECT to login !"), 5000);
    }
}
