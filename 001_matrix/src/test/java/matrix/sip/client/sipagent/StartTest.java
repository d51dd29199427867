/*
 * Drives the SIP user agent's window through its main method end to end: it answers the port
 * prompts, finds the window among all open windows, then checks login validation, the SDP file
 * browser, the URI checks on Call and the clearing of the message logs. Each dialog is met through
 * Peers.answer, and its result is compared with the expected message. Each change the window makes
 * on its own threads is awaited with Peers.waitUntil rather than read at once.
 */
package matrix.sip.client.sipagent;

import static matrix.sip.client.sipagent.Peers.answer;
import static matrix.sip.client.sipagent.Peers.click;
import static matrix.sip.client.sipagent.Peers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.Socket;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The SIP user agent's window from its main: port prompt, login, browse, URL checks, logs. */
public class StartTest {

    @Test
    public void startLoginBrowseAndClear() throws Exception {
        // main runs on a separate thread so that the test thread stays free to answer the prompts
        // it opens.
        new Thread(() -> SIPUserAgentGUI.main(new String[0])).start();
        // 80 is below the 1025 limit, so the rejection comes back as a further dialog, which the
        // next answer call reads.
        assertEquals("Enter port number to listen for SIP messages!", answer("80"));
        assertEquals("Port number must be greater than 1025!", answer(null));
        // A port that is not a number fails with a different message than one out of range.
        answer("five");
        assertEquals("Invalid port number!", answer(null));
        answer("5087");
        SIPUserAgentGUI gui = null;
        // The frame is found by scanning every open window; if several SIPUserAgentGUI windows
        // exist, the last one found is kept.
        for (Window w : Window.getWindows()) {
            if (w instanceof SIPUserAgentGUI) {
                gui = (SIPUserAgentGUI) w;
            }
        }
        // Copied into an effectively final variable so that the lambdas below can use it.
        SIPUserAgentGUI frame = gui;
        waitUntil(() -> frame.sipUserAgent != null && frame.sipUserAgent.getSipProvider() != null, 10000);
        // Connecting to 5087 shows that the agent now accepts TCP on the port typed into the
        // prompt.
        new Socket("127.0.0.1", 5087).close();

        assertFalse(frame.callButton.isEnabled());
        // A login name containing "@" is refused, and the field is emptied afterwards.
        frame.loginTextField.setText("bob@host");
        click(frame.loginButton);
        assertEquals("Login name must not be empty and must not contain \"@\" or \":\"!", answer(null));
        waitUntil(() -> frame.loginTextField.getText().isEmpty(), 5000);
        frame.loginTextField.setText("bob");
        // This display name is exactly 26 characters long, which is more than the window allows.
        frame.displayNameTextField.setText("Bob with a name of 26 chrs");
        click(frame.loginButton);
        assertEquals("User name too long!", answer(null));
        waitUntil(() -> frame.displayNameTextField.getText().isEmpty(), 5000);
        frame.displayNameTextField.setText("Bob");
        click(frame.loginButton);
        assertEquals("Welcome Bob.", answer(null));
        waitUntil(() -> frame.callButton.isEnabled() && frame.sdpParBrowseBtn.isEnabled(), 5000);

        // The chooser opens as a dialog owned by the frame, so it is polled for; the one-element
        // array carries it out of the lambda.
        click(frame.sdpParBrowseBtn);
        JFileChooser[] chooser = new JFileChooser[1];
        waitUntil(() -> (chooser[0] = chooser(frame)) != null, 10000);
        // The chooser starts in SDPMessages under the working directory; canonical files make the
        // comparison independent of how the path is spelled.
        assertEquals(new File("SDPMessages").getCanonicalFile(), chooser[0].getCurrentDirectory().getCanonicalFile());
        // The selection and its approval run on the event thread, and the test waits for both.
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(new File("SDPMessages/offer.sdp").getAbsoluteFile());
            chooser[0].approveSelection();
        });
        waitUntil(() -> frame.sdpParTextField.getText().endsWith("offer.sdp"), 5000);

        frame.sipURLTextField.setText("");
        click(frame.callButton);
        assertEquals("SIP URI must not be empty!", answer(null));
        // A URI with a scheme other than sip is refused, the field is emptied, and Call stays
        // enabled.
        frame.sipURLTextField.setText("tel:+123");
        click(frame.callButton);
        assertEquals("URI scheme must be \"sip\" !", answer(null));
        waitUntil(() -> frame.sipURLTextField.getText().isEmpty(), 5000);
        assertTrue(frame.callButton.isEnabled());

        // Messages are posted straight into both logs so that the two clear buttons have something
        // to empty.
        frame.postReceivedMessage("INVITE");
        frame.postSentMessage("SIP/2.0 180 Ringing");
        click(frame.clearIncomingButton);
        click(frame.clearOutgoingButton);
        waitUntil(() -> frame.inMsgsTextArea.getText().isEmpty() && frame.outMsgsTextArea.getText().isEmpty(), 5000);
    }

    /**
     * Returns the JFileChooser that is the first component of a showing JDialog owned by the
     * frame, or null while none is showing, so that waitUntil keeps polling.
     */
    private static JFileChooser chooser(SIPUserAgentGUI frame) {
        for (Window w : frame.getOwnedWindows()) {
            if (w.isShowing() && w instanceof javax.swing.JDialog
                && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                return (JFileChooser) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
            }
        }
        return null;
    }
}
