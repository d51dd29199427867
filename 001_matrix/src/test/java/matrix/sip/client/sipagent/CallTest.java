/*
 * Drives a SIP user agent window on port 5081, logged in as alice, as the caller. Each test starts
 * sipp as a one-call callee on a port of its own (5091 to 5093), then checks the window's status
 * and message logs. The window is shared, so each test ends its call before the next one places
 * another.
 */
package matrix.sip.client.sipagent;

import static matrix.sip.client.sipagent.Peers.agent;
import static matrix.sip.client.sipagent.Peers.click;
import static matrix.sip.client.sipagent.Peers.passed;
import static matrix.sip.client.sipagent.Peers.sipp;
import static matrix.sip.client.sipagent.Peers.waitUntil;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SIP user agent's window as the caller, with sipp as the callee. */
public class CallTest {
    static final int PORT = 5081;
    static SIPUserAgentGUI gui;

    @BeforeClass
    public static void start() throws Exception {
        gui = agent(PORT, "alice", "Alice");
    }

    /** Starts sipp as the callee and calls it from the window with the SDP file ("" for none). */
    static Process call(String scenario, int port, String sdpFile) throws Exception {
        // sipp is started first, and Peers.sipp waits until it listens, so the INVITE has
        // somewhere to go.
        Process callee = sipp(scenario, port);
        gui.sdpParTextField.setText(sdpFile);
        gui.sipURLTextField.setText("sip:service@127.0.0.1:" + port);
        click(gui.callButton);
        return callee;
    }

    @Test
    public void callAnsweredBySippIsAckedAndHungUpWithBye() throws Exception {
        Process callee = call("callee_answers.xml", 5091, "SDPMessages/offer.sdp");
        waitUntil(() -> gui.currentStatusTextArea.getText().contains("Session successfully setup with service"), 10000);
        // The outgoing log must show the 100rel requirement and the media line the offer file
        // describes, followed by the ACK to the 200.
        assertTrue(gui.outMsgsTextArea.getText().contains("Require: 100rel"));
        assertTrue(gui.outMsgsTextArea.getText().contains("m=application 9001"));
        assertTrue(gui.outMsgsTextArea.getText().contains("ACK sip:"));
        waitUntil(() -> gui.sipUserAgent.getSessionData().isSessionActive(), 5000);
        assertTrue(gui.hangupButton.isEnabled());
        click(gui.hangupButton);
        waitUntil(() -> gui.currentStatusTextArea.getText().contains("terminated"), 5000);
        passed(callee);
    }

    @Test
    public void reliable183IsLoggedAndDeclineFailsTheCall() throws Exception {
        Process callee = call("callee_declines.xml", 5092, "");
        // A declined call counts as over only when the status reports failure and the session data
        // is gone.
        waitUntil(() -> gui.currentStatusTextArea.getText().contains("Failed to setup a session with service")
            && gui.sipUserAgent.getSessionData() == null, 10000);
        assertTrue(gui.inMsgsTextArea.getText().contains("SIP/2.0 183 Session Progress"));
        // With no SDP file, the window sends at least one message without a body.
        assertTrue(gui.outMsgsTextArea.getText().contains("Content-Length: 0"));
        assertTrue(gui.callButton.isEnabled());
        passed(callee);
    }

    @Test
    public void cancelEndsTheUnansweredCall() throws Exception {
        Process callee = call("callee_cancelled.xml", 5093, "");
        waitUntil(() -> gui.currentStatusTextArea.getText().contains("Ringing..."), 10000);
        // Cancel is pressed only after the callee has rung, so it ends a call that is still
        // pending rather than one that is set up.
        click(gui.cancelButton);
        waitUntil(() -> gui.sipUserAgent.getSessionData() == null, 10000);
        assertTrue(gui.outMsgsTextArea.getText().contains("CANCEL sip:service@127.0.0.1:5093"));
        assertTrue(gui.currentStatusTextArea.getText().contains("Cancelling call to service"));
        assertTrue(gui.callButton.isEnabled());
        passed(callee);
    }
}
