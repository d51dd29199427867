/*
 * Callbacks for a SIP call party: an incoming call, negotiation progress with SDP and response
 * details, success or failure, and a boolean dialog-establishment request.
 */
package matrix.sip.client.sipinitiator;

import java.util.Vector;

import javax.sip.ResponseEvent;

import matrix.sip.client.sipagent.SIPUserAgent;

public interface SipInitiator {
    void callIncoming(String caller, String sdpParameters);
    void sipNegotiationSuccessHandling();
    void sipNegotiationFailureHandling();
    void negotiationInProgress(String sdpParameters, Vector authorizationToken, String callID, ResponseEvent responseEvent, SIPUserAgent sipUserAgent);
    boolean establishDialog();
}
