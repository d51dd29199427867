/*
 * Drives a SIP user agent window on port 5084, logged in as alice with an empty display name, as
 * the callee. Each test starts sipp as a one-call caller on its own port (5094 to 5098) and aims
 * it at alice on the window's port. Before each test the status area is cleared, so status() only
 * matches text from the current test. The tests then check the buttons and the messages the window
 * sent.
 */
package matrix.sip.client.sipagent;

import static matrix.sip.client.sipagent.Peers.agent;
import static matrix.sip.client.sipagent.Peers.click;
import static matrix.sip.client.sipagent.Peers.passed;
import static matrix.sip.client.sipagent.Peers.sipp;
import static matrix.sip.client.sipagent.Peers.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SIP user agent's window as the callee, with sipp as the caller. */
public class CalleeTest {
    static final int PORT = 5084;
    static SIPUserAgentGUI gui;

    @BeforeClass
    public static void start() throws Exception {
        gui = agent(PORT, "alice", "");
    }

    @Before
    public void clearStatus() {
        gui.currentStatusTextArea.setText("");
    }

    /**
     * sipp's -s gives the user part to call, and the last argument is the window's address.
     */
    static Process call(String scenario, int sippPort) throws Exception {
        return sipp(scenario, sippPort, "-s", "alice", "127.0.0.1:" + PORT);
    }

    static boolean status(String text) {
        return gui.currentStatusTextArea.getText().contains(text);
    }

    @Test
    public void inviteWithRequireGets183AnswerAnother183AndHangupDeclines() throws Exception {
        // This caller requires reliable provisional responses. Before anyone answers, the window
        // sends a 183 with RSeq 1 and an SDP body.
        Process caller = call("caller_requires.xml", 5094);
        waitUntil(() -> gui.answerButton.isEnabled(), 10000);
        assertTrue(status("Incoming call from sipp at 127.0.0.1"));
        assertTrue(gui.outMsgsTextArea.getText().contains("RSeq: 1"));
        assertTrue(gui.outMsgsTextArea.getText().contains("m=application 9000 tcp vrml"));
        click(gui.answerButton);
        // After answering, the answer button is disabled; pressing hangup then declines with 603
        // rather than sending a BYE.
        waitUntil(() -> !gui.answerButton.isEnabled(), 5000);
        click(gui.hangupButton);
        waitUntil(() -> status("has been rejected"), 5000);
        assertTrue(gui.outMsgsTextArea.getText().contains("SIP/2.0 603 Decline"));
        passed(caller);
    }

    @Test
    public void answeredCallTakesUpdateAndBye() throws Exception {
        // In this scenario the caller sends an UPDATE (CSeq 2) after the answer, then a BYE.
        Process caller = call("caller_bye.xml", 5095);
        waitUntil(() -> gui.answerButton.isEnabled(), 10000);
        assertTrue(gui.outMsgsTextArea.getText().contains("SIP/2.0 180 Ringing"));
        click(gui.answerButton);
        waitUntil(() -> status("Session successfully set up with sipp"), 5000);
        waitUntil(() -> status("has been terminated"), 10000);
        String sent = gui.outMsgsTextArea.getText();
        assertTrue(sent.contains("CSeq: 2 UPDATE"));
        // Only text from the UPDATE's CSeq onward is searched, so the media line found there
        // belongs to the UPDATE exchange, not to the earlier 200.
        assertTrue(sent.substring(sent.indexOf("CSeq: 2 UPDATE")).contains("m=application 9002 tcp vrml"));
        waitUntil(() -> gui.sipUserAgent.getSessionData() == null, 5000);
        passed(caller);
    }

    @Test
    public void answerMirrorsTheOfferBusyForAnotherCallerAndHangupSendsBye() throws Exception {
        Process caller = call("caller_hungup.xml", 5096);
        waitUntil(() -> gui.answerButton.isEnabled(), 10000);
        click(gui.answerButton);
        waitUntil(() -> gui.sipUserAgent.getSessionData() != null
            && gui.sipUserAgent.getSessionData().isSessionActive(), 10000);
        String sent = gui.outMsgsTextArea.getText();
        // The last 200 OK sent must carry media port 9002, the same port the offer carries.
        assertTrue(sent.substring(sent.lastIndexOf("SIP/2.0 200 OK")).contains("m=application 9002 tcp vrml"));
        // An UPDATE without a body is answered too.
        waitUntil(() -> gui.outMsgsTextArea.getText().substring(sent.length()).contains("CSeq: 2 UPDATE"), 5000);

        // A second caller during the active session gets 486 Busy, and the first session stays
        // active.
        Process second = call("caller_busy.xml", 5097);
        passed(second);
        waitUntil(() -> gui.outMsgsTextArea.getText().contains("SIP/2.0 486 Busy"), 5000);
        assertTrue(gui.sipUserAgent.getSessionData().isSessionActive());

        click(gui.hangupButton);
        waitUntil(() -> status("Session to sipp at"), 5000);
        // The BYE goes to the first caller's contact on port 5096.
        assertTrue(gui.outMsgsTextArea.getText().contains("BYE sip:sipp@127.0.0.1:5096"));
        passed(caller);
    }

    @Test
    public void cancelFromTheCallerEndsTheIncomingCall() throws Exception {
        // The caller cancels before anyone answers. The window replies 487, drops the session and
        // disables the answer button again.
        Process caller = call("caller_cancels.xml", 5098);
        passed(caller);
        waitUntil(() -> gui.sipUserAgent.getSessionData() == null, 5000);
        assertTrue(status("has been cancelled"));
        assertTrue(gui.outMsgsTextArea.getText().contains("SIP/2.0 487 Request Terminated"));
        assertFalse(gui.answerButton.isEnabled());
    }
}
