/*
 * Starts a WorldServer on port 6667 from a rooms file, then connects two Backends, ann and ben, to
 * room1. Each backend's listener, consumer and viewer is one Client, and the Client records every
 * callback as a line of text. The tests send through one backend and wait for the expected line at
 * the other, covering chat, shared objects, real-time values with their update batches, UPDATE
 * requests, room switches, server errors and logout. Because the reader threads add lines at any
 * time, checks are done by polling.
 */
package matrix.deck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import matrix.standin.WorldServer;
import matrix.vrml.Field;
import matrix.vrml.SFString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two Backends against the world server stand-in. */
public class BackendTest {
    /**
     * Recreated for each test by start and closed by stop, together with both backends.
     */
    WorldServer server;
    Client ann;
    Client ben;

    /** A user of a Backend: what its listener and its consumer are told, one line each. */
    static class Client implements NetworkListener, RealTimeConsumer, Viewer {
        /**
         * Written by the backend's reader thread while the test thread reads it, hence a
         * copy-on-write list.
         */
        final List<String> told = new CopyOnWriteArrayList<>();
        final Backend backend;
        /**
         * The key under which addConsumer registers this client; changing it and adding the client
         * again registers it under the new name.
         */
        String name = "door";

        Client(String user) throws Exception {
            backend = new Backend(this);
            backend.setViewer(this);
            // connect sends LOGIN and starts the reader thread, so callbacks may arrive before the
            // constructor returns.
            backend.connect("127.0.0.1", 6667, user, "secret", "room1");
        }

        public void handleERROR(String sender, String code) { told.add("ERROR " + sender + " " + code); }
        public void handleLOGOUT() { told.add("LOGOUT"); }
        public void handleMSG(String sender, String text) { told.add("MSG " + sender + " " + text); }
        public void handleOBJADD(String name, String url) { told.add("OBJADD " + name + " " + url); }
        public void handleOBJDEL(String name) { told.add("OBJDEL " + name); }
        public void handleROOM(String name, String url) { told.add("ROOM " + name + " " + url); }
        public void handleWHOIS(String[] users) { told.add("WHOIS " + String.join(" ", users)); }
        public String getName() { return name; }
        /**
         * Casts to SFString because strings are the only values these tests send.
         */
        public void handleMessage(String name, Field value) { told.add("RT " + name + " " + ((SFString) value).getValue()); }
        public void update() { told.add("UPDATE"); }
        public void delete() { told.add("DELETE"); }
        /**
         * begin and end are recorded too, so that their order relative to the values can be
         * checked.
         */
        public void beginUpdate() { told.add("begin"); }
        public void endUpdate() { told.add("end"); }

        void await(String line) throws InterruptedException {
            waitUntil(() -> told.contains(line));
        }
    }

    /**
     * Polls every 20 ms and fails through the assertion once 5 seconds have passed.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TimeUnit.MILLISECONDS.sleep(20);
        }
    }

    @Before
    public void start() throws Exception {
        // Same port as the clients use; the rooms file path is resolved against the working
        // directory.
        server = new WorldServer(6667, "../stubs/content/world/rooms.txt");
        ann = new Client("ann");
        // ann waits for its room before ben logs in, so the WHOIS sent after ben's login names
        // both users.
        ann.await("ROOM room1 room1.wrl");
        ben = new Client("ben");
        ben.await("WHOIS ann ben");
        ann.await("WHOIS ann ben");
    }

    @After
    public void stop() throws Exception {
        server.close();
        ann.backend.close();
        ben.backend.close();
    }

    @Test
    public void chatObjectsRealTimeValuesAndUpdates() throws Exception {
        ann.backend.sendChatMessage(null, "hi all");
        ben.await("MSG ann hi all");
        ben.backend.sendChatMessage("ann", "hi ann");
        ann.await("MSG ben hi ann");
        // A private message reaches only its receiver, not the sender.
        assertFalse(ben.told.contains("MSG ben hi ann"));

        ann.backend.addSharedObject("_ann", "robot.wrl");
        ben.await("OBJADD _ann robot.wrl");
        ann.backend.addConsumer(ann);
        ben.backend.addConsumer(ben);
        // With echo false, the value goes to ben but not back to ann.
        ann.backend.sendRealTime("door", new SFString("open"), false);
        ben.await("RT door open");
        // Backend calls beginUpdate before it hands over the first value of a batch.
        assertTrue(ben.told.indexOf("begin") < ben.told.indexOf("RT door open"));
        // The batch ends once no more bytes are waiting or a command other than RT arrives.
        ben.await("end");
        ann.backend.sendRealTime("door", new SFString("shut"), true);
        ann.await("RT door shut");
        // Checked only after the echoed shut has come back, so that a wrongly echoed open would
        // have had time to arrive.
        assertFalse(ann.told.contains("RT door open"));

        // The holder of _ann is asked for its state; a name nobody holds goes to the others.
        ann.backend.removeConsumer("door");
        ann.await("DELETE");
        ann.name = "_ann";
        // Registered again under "_ann", so that ben's UPDATE for _ann reaches ann's update
        // method.
        ann.backend.addConsumer(ann);
        ben.backend.update("_ann");
        ann.await("UPDATE");
        ann.backend.deleteSharedObject("_ann");
        ben.await("OBJDEL _ann");
    }

    @Test
    public void roomsErrorsAndLogout() throws Exception {
        ann.backend.addSharedObject("_ann", "robot.wrl");
        ben.await("OBJADD _ann robot.wrl");
        // Leaving room1 deletes ann's object for ben and leaves ben alone in the room's user list.
        ann.backend.switchRoom("room2");
        ann.await("ROOM room2 room2.wrl");
        ben.await("OBJDEL _ann");
        ben.await("WHOIS ben");
        // Refusals come back as ERROR lines whose sender is "Server".
        ann.backend.switchRoom("attic");
        ann.await("ERROR Server unknown room attic");
        ann.backend.sendChatMessage("nobody", "hello?");
        ann.await("ERROR Server no user nobody");

        // Backend's reader closes the socket before it calls handleLOGOUT, so isConnected is
        // already false once LOGOUT has been recorded.
        ben.backend.disconnect();
        ben.await("LOGOUT");
        assertFalse(ben.backend.isConnected());
        // A second login under a name already in use gets an ERROR, followed by LOGOUT.
        Client again = new Client("ann");
        again.await("ERROR Server user ann is logged in already");
        again.await("LOGOUT");
    }
}
