package matrix.sip.client.guiSipClient;

import static matrix.sip.client.sipagent.Peers.answer;
import static matrix.sip.client.sipagent.Peers.click;
import static matrix.sip.client.sipagent.Peers.passed;
import static matrix.sip.client.sipagent.Peers.sipp;
import static matrix.sip.client.sipagent.Peers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import matrix.deck.eai.ServiceHandling;
import matrix.deck.eai.SipNegotiationDialog;
import matrix.deck.eai.StartClient;
import matrix.sip.client.sipagent.SIPUserAgent;
import matrix.sip.client.sipagent.SessionData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The service negotiation client from its start, with sipp as the SIP service, python3's
 * http.server as the content server and the browser stand-in on the PATH.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceClientTest {
    static ClientFrame frame;
    static ServiceHandling serviceHandling;
    static Process content;
    static Process service;
    /**
     * The path comes from BROWSER_HISTORY; if that variable is unset, new File(null) throws a
     * NullPointerException when the class loads.
     */
    static File history = new File(System.getenv("BROWSER_HISTORY"));

    @BeforeClass
    public static void start() throws Exception {
        // Deleting the file first keeps one left over from an earlier run from satisfying the
        // history.exists() waits.
        history.delete();
        content = contentServer("../stubs/content");
        // main returns once the engine thread has started; the loop then finds that thread among
        // all live threads and waits up to 10 s for it to have a frame.
        StartClient.main(new String[0]);
        waitUntil(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof ServiceHandling) {
                    serviceHandling = (ServiceHandling) t;
                }
            }
            return serviceHandling != null && (frame = serviceHandling.getFrame()) != null;
        }, 10000);
    }

    @AfterClass
    public static void stop() {
        content.destroy();
        // The applet host that the browser stand-in opened.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    /**
     * Only one server can bind port 8080, so callers that swap content (tests e, g and h) destroy
     * the old process and wait for it to exit first. The method returns once a TCP connect
     * succeeds, or fails the test after 10 s.
     */
    static Process contentServer(String folder) throws Exception {
        Process p = new ProcessBuilder("python3", "-m", "http.server", "8080", "--bind", "127.0.0.1",
            "--directory", folder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitUntil(() -> {
            try {
                new Socket("127.0.0.1", 8080).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        return p;
    }

    /**
     * Returns the first showing window of the given type, or null if none is showing.
     */
    static <T extends Window> T window(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    static SessionData session() throws Exception {
        // Reads the private sipUserAgent field by reflection; a null SessionData is what the tests
        // treat as "no session".
        Field agent = ServiceHandling.class.getDeclaredField("sipUserAgent");
        agent.setAccessible(true);
        return ((SIPUserAgent) agent.get(serviceHandling)).getSessionData();
    }

    /** Confirms the negotiation dialog, which shows the service's SDP, and returns that SDP. */
    static String confirmNegotiation() throws Exception {
        // A one-element array lets the lambda store the dialog it finds, because the lambda can
        // only capture effectively final locals.
        SipNegotiationDialog[] dialog = new SipNegotiationDialog[1];
        waitUntil(() -> (dialog[0] = window(SipNegotiationDialog.class)) != null, 10000);
        // This is the same 300 ms pause Peers.answer takes, so the dialog is ready before its
        // button is clicked.
        Thread.sleep(300);
        String sdp = ((JTextArea) find(dialog[0], "")).getText();
        // invokeAndWait runs the click on the event thread and waits for it to finish. The click
        // disposes the dialog and continues the negotiation before this method returns the SDP.
        SwingUtilities.invokeAndWait(() -> ((JButton) find(dialog[0], "OK")).doClick());
        return sdp;
    }

    /** The text area (text "") or the button with that text in the container. */
    static Component find(Container c, String text) {
        for (Component k : c.getComponents()) {
            // An empty text matches the first JTextArea; any other text matches a JButton with
            // exactly that label. Nested containers are searched depth first.
            if (text.isEmpty() ? k instanceof JTextArea : k instanceof JButton && text.equals(((JButton) k).getText())) {
                return k;
            }
            if (k instanceof Container && find((Container) k, text) != null) {
                return find((Container) k, text);
            }
        }
        return null;
    }

    @Test
    public void a_windowHasItsMenusAndAboutBox() throws Exception {
        assertEquals("DeepMatrix SIP negotiation module", frame.getTitle());
        assertEquals(3, frame.jMenuBar1.getMenuCount());
        assertEquals(4, frame.jMenuMatrix.getItemCount());
        click(frame.jMenuHelpAbout);
        ClientFrame_AboutBox[] about = new ClientFrame_AboutBox[1];
        waitUntil(() -> (about[0] = window(ClientFrame_AboutBox.class)) != null, 5000);
        assertTrue(about[0].isModal());
        click(about[0].okButton);
        waitUntil(() -> !about[0].isShowing(), 5000);
    }

    @Test
    public void d_missingProfileFileIsReported() throws Exception {
        // The profile file is moved away so the request cannot find it. The finally block moves it
        // back even if an assertion fails.
        File profile = new File(ServiceHandling.MatrixWithoutTexturesLQ);
        File away = new File("away.txt");
        assertTrue(profile.renameTo(away));
        try {
            click(frame.jMenuRequestMatrixWithoutTexturesLQ);
            answer("sip:gallery@127.0.0.1:5072");
            assertEquals("Could not find the request file!", answer(null));
        } finally {
            away.renameTo(profile);
        }
        waitUntil(() -> frame.jMenuMatrix.isEnabled(), 5000);
        // The failed request does not disturb the session that test c set up, which stays in state
        // 2.
        assertEquals(2, state());
    }

    @Test
    public void b_incomingCallRingsAndIsCancelled() throws Exception {
        // sipp calls the client's agent on port 5070 and then cancels. Afterwards no session
        // remains, but the INVITE's session data is still recorded.
        Process caller = sipp("caller_cancels.xml", 5073, "-s", "matrixClient", "127.0.0.1:5070");
        passed(caller);
        waitUntil(() -> {
            try {
                return session() == null;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        assertTrue(serviceHandling.getInviteSessionData() != null);
    }

    @Test
    public void c_serviceIsNegotiatedAndItsContentOpened() throws Exception {
        service = sipp("service.xml", 5072, "-s", "gallery");
        click(frame.jMenuRequestMatrixWithoutTexturesHQ);
        // An address without the sip: scheme is rejected with a message, and the prompt is shown
        // again for the correct URI.
        answer("gallery@127.0.0.1");
        assertEquals("URI scheme must be \"sip\" !", answer(null));
        answer("sip:gallery@127.0.0.1:5072");
        assertTrue(confirmNegotiation().contains("s=DeepMatrix service"));
        waitUntil(() -> history.exists(), 15000);
        assertEquals("http://127.0.0.1:8080/world/beta.html", Files.readString(history.toPath()).trim());
        assertTrue(Files.readString(new File(ServiceHandling.receiveFile).toPath()).startsWith("<HTML>"));
        waitUntil(() -> state() == 2, 10000);
        assertTrue(session().isSessionActive());
    }

    @Test
    public void e_requestInTheSessionReInvitesAndShowsTheServersError() throws Exception {
        // The content server is replaced by one serving an empty folder, so the fetch within the
        // session gets a 404 from the server.
        content.destroy();
        content.waitFor();
        content = contentServer(Files.createTempDirectory("empty").toString());
        click(frame.jMenuRequestMatrixWithTexturesHQ);
        answer("sip:gallery@127.0.0.1:5072");
        // The request within the active session reaches state 8 before the negotiation dialog
        // appears.
        waitUntil(() -> state() == 8, 5000);
        confirmNegotiation();
        // The final profile's version has changed: state 9, the content is fetched again.
        String error = answer(null);
        assertTrue(error, error.startsWith("The server has indicated an error!\nHTTP/1.0 404"));
        waitUntil(() -> state() == 2, 10000);
    }

    @Test
    public void f_updatesFromTheServiceChangeTheState() throws Exception {
        // The service's scenario sends its own updates; the session moves to state 4 and then back
        // to 2.
        waitUntil(() -> state() == 4, 10000);
        waitUntil(() -> state() == 2, 10000);
    }

    @Test
    public void g_terminateSessionSendsByeAndTheNextRequestCallsAgain() throws Exception {
        // Terminating sends BYE, which completes the sipp scenario; state() then reports -1
        // because no session is left.
        click(frame.jMenuFileTerminateSession);
        passed(service);
        waitUntil(() -> state() == -1, 5000);
        content.destroy();
        content.waitFor();
        content = contentServer("../stubs/content");
        history.delete();
        service = sipp("service.xml", 5072, "-s", "gallery");
        click(frame.jMenuRequestMatrixWithTexturesLQ);
        answer("sip:gallery@127.0.0.1:5072");
        assertTrue(confirmNegotiation().contains("s=DeepMatrix service"));
        waitUntil(() -> history.exists(), 15000);
        assertTrue(Files.readString(new File(ServiceHandling.receiveFile).toPath()).contains("matrix_textures_lq"));
        waitUntil(() -> state() == 2, 10000);
    }

    @Test
    public void h_contentWithoutTheHtmlLineIsReported() throws Exception {
        try {
            content.destroy();
            content.waitFor();
            File folder = Files.createTempDirectory("nohtml").toFile();
            // The page has no line the client can take an address from, so opening it fails with
            // "Unable to execute command!".
            Files.writeString(new File(folder, "gallery.html").toPath(), "<P>no address here</P>\n");
            content = contentServer(folder.toString());
            click(frame.jMenuRequestMatrixWithTexturesHQ);
            answer("sip:gallery@127.0.0.1:5072");
            confirmNegotiation();
            assertTrue(answer(null).startsWith("Unable to execute command!"));
            waitUntil(() -> state() == 2, 10000);
        } finally {
            // Its scenario goes on with UPDATEs of its own.
            service.destroy();
        }
    }

    /**
     * Returns -1 both when there is no session and when the reflective read fails; otherwise it
     * returns the session's own state.
     */
    static int state() {
        try {
            return session() == null ? -1 : session().getState();
        } catch (Exception e) {
            return -1;
        }
    }
}
