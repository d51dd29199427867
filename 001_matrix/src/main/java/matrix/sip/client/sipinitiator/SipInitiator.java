package matrix.sip.client.sipinitiator;

import java.util.Vector;

import javax.sip.ResponseEvent;

import matrix.sip.client.sipagent.SIPUserAgent;

public interface SipInitiator {
    void callIncoming(String from, String to);
    void sipNegotiationSuccessHandling();
    void sipNegotiationFailureHandling();
    /**
     * Implementations must keep this capitalised method name exactly, since Java matches names
     * case-sensitively.
     */
    void NegotiationInProgress(String cid, Vector mediaOffers, String sdp, ResponseEvent response, SIPUserAgent suac);
    boolean establishDialog();
}
