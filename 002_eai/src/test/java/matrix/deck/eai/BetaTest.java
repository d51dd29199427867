package matrix.deck.eai;

import static matrix.deck.eai.Worlds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import matrix.deck.Frontend;
import matrix.standin.WorldServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import vrml.external.Browser;
import vrml.external.field.EventOutSFBool;

/** The shared-world applet on the applet host, with the world server and VRML stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BetaTest {
    static WorldServer server;
    static Beta alice;

    @BeforeClass
    public static void start() throws Exception {
        server = server();
        alice = client();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void a_connectLoadsTheRoom() throws Exception {
        Frontend gui = frontend(alice);
        press(gui, "connect");
        waitUntil(() -> text(gui, "status").equals("Please enter a user name !"), 5000);
        connect(alice, "alice", 0);
        assertTrue(text(gui, "chat").contains("Matrix: connected to 127.0.0.1"));
        assertTrue(text(gui, "chat").contains("Matrix: world loaded !"));
        Browser browser = Browser.getBrowser(alice);
        assertTrue(((EventOutSFBool) browser.getNode("ENTRANCE").getEventOut("set_bind")).getValue());
        waitUntil(() -> object(alice, "_alice") != null, 10000);
    }
}
