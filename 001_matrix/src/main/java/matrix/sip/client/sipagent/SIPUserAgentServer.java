/*
 * Handles the SIP traffic that the JAIN SIP stack delivers to one user agent. That agent keeps a
 * single current session as a SessionData object on sipUserAgent. Incoming requests go from
 * processRequest to a handler per method, which first matches the sender's user, host and Call-ID
 * against that session and drops or rejects anything else. Responses go to processResponse, which
 * acknowledges INVITE successes, sends PRACK or UPDATE requests and moves the session state
 * forward. Profile text from PRACK responses and UPDATE requests is parsed into finalProfile, and
 * its service version is read back later. Most messages are echoed to the GUI interface or, when
 * that is null, to standard output.
 */
package matrix.sip.client.sipagent;

import gov.nist.javax.sip.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ListIterator;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.RSeqHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import matrix.deck.eai.ServiceHandling;
import matrix.deck.eai.ServiceRequestInitiator;
import matrix.sip.client.sipinitiator.SipInitiator;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *
 * This class is the SIP listener acting as the
 * user agent server side of the SIP user agent.
 *
 */
public class SIPUserAgentServer implements SipListener {
    // The interface to the SIP user agent's GUI
    SIPUserAgentGuiInterface gui;

    // A reference to the SIP user agent
    SIPUserAgent sipUserAgent;

    /**
     * Body of the INVITE seen by the headless path, stored through setSdpParameters. processPRACK
     * hands it to callIncoming when a PRACK has no Content-Type or no body. It is null when that
     * INVITE had no body.
     */
    private String sdpParameters;

    /**
     * Built afresh and run each time a 2xx to INVITE calls for bindings, so only the latest
     * instance is held here.
     */
    private ServiceRequestInitiator serviceRequestInitiator;

    /**
     * W3C DOM form of the last profile text given to setFinalProfile. It is written from PRACK 2xx
     * bodies and UPDATE bodies, and read back for its General_Info/Service_Identification/version
     * text. A null profile sets it to null. Text that cannot be parsed leaves the previous
     * Document in place.
     */
    private Document finalProfile;

    /**
     * Stays null when the constructor gets null. processResponse checks for null before it flags
     * the final profile as received.
     */
    private ServiceHandling serviceHandling = null;

    /**
     * The SIPUserAgentServer constructor initializes the
     * user agent server portion of the SIP user agent with references
     * to the SIP user agent and the GUI interface.
     *
     * @param serviceHandling interface for talking to the service handling side of a deck
     * @param sipUserAgent the UA which we are serving
     * @param gui the user interface object used to communicate the states of the UA.
     * Can be null if no UI is required.
     */
    public SIPUserAgentServer(SipInitiator serviceHandling, SIPUserAgent sipUserAgent, SIPUserAgentGuiInterface gui) {
        // The SipInitiator argument is cast to ServiceHandling here. A null argument passes the
        // cast and only turns off the final-profile flag later. A non-null argument of another
        // type throws ClassCastException during construction.
        this.serviceHandling = (ServiceHandling) serviceHandling;
        this.sipUserAgent = sipUserAgent;
        this.gui = gui;
    }

    /**
     * This method dispatches incoming requests to the handler for their method.
     *
     */
    public void processRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        // Assume here that we are not using any extension methods for which
        // we would need to change behaviour !!
        if (gui != null) {
            // The whole request is echoed before dispatch, including methods that none of the
            // branches below handle.
            gui.postReceivedMessage(request.toString());
        } else {
            System.out.println("Received message:");
            System.out.println("-------------------------------------");
            System.out.println(request.toString());
            System.out.println("-------------------------------------");
        }
        // Only INVITE, ACK, BYE, CANCEL, PRACK and UPDATE are dispatched. Any other method falls
        // through every branch and gets no response from this listener.
        String method = request.getMethod();

        // processRequest itself takes no lock. Every handler it calls locks this object,
        // processINVITE through an inner synchronized block and the others as synchronized
        // methods. Requests are therefore serialized with each other and with processResponse.
        if (method.equals(Request.INVITE)) {
            this.processINVITE(requestEvent);
        } else if (method.equals(Request.ACK)) {
            this.processACK(requestEvent);
        } else if (method.equals(Request.BYE)) {
            this.processBYE(requestEvent);
        } else if (method.equals(Request.CANCEL)) {
            this.processCANCEL(requestEvent);
        } else if (method.equals(Request.PRACK)) {
            this.processPRACK(requestEvent);
        } else if (method.equals(Request.UPDATE)) {
            this.processUPDATE(requestEvent);
        }
    }

    /**
     * Process a response from the peer.
     *
     */
    public synchronized void processResponse(ResponseEvent responseEvent) {
        // Runs under this object's lock. tid is the client transaction the response matched. Only
        // the 2xx INVITE path and the 183 path use it, for createAck and getDialog.
        Response response = responseEvent.getResponse();
        ClientTransaction tid = responseEvent.getClientTransaction();
        if (gui != null) {
            gui.postReceivedMessage(response.toString());
        } else {
            System.out.println("Received message:");
            System.out.println("-------------------------------------");
            System.out.println(response.toString());
            System.out.println("-------------------------------------");
        }

        // Extract dialog information to make sure we're talking
        // to the correct party.

        // Get Call-Id header.
        CallIdHeader callIdHeader = (CallIdHeader)response.getHeader("Call-ID");
        // A response without Call-ID or To is ignored without output, because the session match
        // below needs both.
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Get To header.
        ToHeader toHeader = (ToHeader)response.getHeader("To");
        if (toHeader == null) {
            return;
        }
        Address address = toHeader.getAddress();
        SipURI toSipURI = (SipURI)address.getURI();
        // The display name is preferred for status text, with the URI user part as fallback. For
        // example, To "Desk" <sip:desk1@pbx> gives Desk, and <sip:desk1@pbx> gives desk1.
        String user = address.getDisplayName();
        if (user == null) {
            user = toSipURI.getUser();
        }

        try {
            // A 2xx to BYE does nothing here and does not clear the session. It passes the session
            // checks below and, matching no method branch, ends in the empty 2xx branch further
            // down.
            int statusCode = response.getStatusCode();
            CSeqHeader cseq = (CSeqHeader)response.getHeader("CSeq");
            if (statusCode > 199 && statusCode < 300) {
                if (cseq.getMethod().equals(Request.BYE)) {
                    // Successfully terminated the session
                }
            }
            // A response that arrives after the session was cleared, for example after a failure
            // or a cancel, is printed as an error and dropped.
            SessionData sessionData = sipUserAgent.getSessionData();
            // make sure we were actually waiting a session if we continue
            if (sipUserAgent.getSessionData() == null) {
                System.out.println("ERROR: There is no ongoing session.");
                return;
            }
            // Only responses whose To user, To host and Call-ID all equal the session's remote
            // user, remote host and Call-ID go further. A stray response from an earlier call is
            // dropped without output.
            if (!toSipURI.getUser().equals(sessionData.getRemoteUser())
                    || !toSipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
            // Only final INVITE responses enter this branch. Provisional 1xx responses to INVITE
            // match no method branch and reach the 1xx handling at the end.
            if (cseq.getMethod().equals(Request.INVITE) && statusCode > 199) {
                if (statusCode > 199 && statusCode < 300) {
                    // Save the route set for subsequent requests.
                    sessionData.setRouteSet(response);

                    // Acknowledge Response.
                    Request ack = tid.createAck();

                    // The transport parameter of the ACK request URI
                    // is always set to TCP.
                    try {
                        // Setting transport=TCP changes the ACK's request URI whatever transport
                        // the INVITE used. If it throws ParseException, the error is reported and
                        // the ACK still goes out unchanged.
                        SipURI requestURI = (SipURI)ack.getRequestURI();
                        requestURI.setTransportParam("TCP");
                    } catch (ParseException pe) {
                        if (gui != null) {
                            gui.showErrorMessage("Couldn't set the transport parameter to TCP in the ACK request!", "Couldn't set transport parameter", false);
                        } else {
                            System.out.println("Couldn't set the transport parameter to TCP in the ACK request!");
                            pe.printStackTrace();
                        }
                    }

                    // Record route case - more work required.
                    ((Message) ack).removeHeader("Route");
                    // Route headers that createAck put on the ACK were removed just above. They
                    // are rebuilt from the response's Record-Route headers in reverse order, so
                    // Record-Route P1, P2 becomes Route P2, P1 on the ACK.
                    ListIterator iterator = ((Message) response).getHeaders("Record-Route");
                    // A response without Record-Route leaves routeList empty, and the ACK then
                    // carries no Route header at all.
                    if (iterator != null) {
                        // Copy the record route headers into a list.
                        Vector routeList = new Vector();
                        while (iterator.hasNext()) {
                            RecordRouteHeader recordRouteHeader = (RecordRouteHeader)iterator.next();
                            routeList.addElement(recordRouteHeader);
                        }
                        // Put the Route headers in the ACK request
                        // in reverse order
                        int ix;
                        // The loop counts down from size minus one to zero to get the reversal.
                        // With three entries, ix takes 2, 1 and 0.
                        for (ix = routeList.size() - 1; ix >= 0; ix--) {
                            RouteHeader routeHeader =
                                sipUserAgent.getHeaderFactory().createRouteHeader(
                                ((RecordRouteHeader)routeList.elementAt(ix)).getAddress());
                            ((Message) ack).addHeader(routeHeader);
                        }
                    }

                    // The ACK for a 2xx is sent through the dialog. The dialog is stored only
                    // after the send returns, so a SipException here skips the dialog, the state
                    // change and the UPDATE steps below.
                    tid.getDialog().sendAck(ack);
                    if (gui != null) {
                        gui.postSentMessage(ack.toString());
                    } else {
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(ack.toString());
                        System.out.println("-------------------------------------");
                    }

                    // Storing the dialog lets processUPDATE later use its local tag as the To tag
                    // of its 200 responses.
                    sessionData.setDialog(tid.getDialog());

                    // Status text uses the ACK's To user and request-URI host, not the
                    // display-name-based user computed earlier.
                    SipURI uri = (SipURI)ack.getRequestURI();
                    ToHeader header = (ToHeader)ack.getHeader("To");
                    address = header.getAddress();
                    SipURI hangupURI = (SipURI)address.getURI();
                    if (gui != null) {
                        gui.updateStatus("Session successfully setup with " + hangupURI.getUser() + " at " + uri.getHost());
                        gui.cancelEnabled(false);
                        gui.hangupEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Session successfully setup with " + hangupURI.getUser() + " at " + uri.getHost());
                        System.out.println("-------------------------------------");
                    }

                    // State changes on a 2xx to INVITE. STARTING_NEGOTIATION moves to
                    // DOWNLOADING_SCENE. Each STEP_ONE state compares the stored service version
                    // with the version in finalProfile: on a match it moves to STREAMING or IDLE,
                    // otherwise to the matching STEP_TWO state. Any other state is left unchanged.
                    if (sipUserAgent.getSessionData().getState() == SessionData.STARTING_NEGOTIATION) {  //after we get an ok(invite) to our spontaneous call
                        sipUserAgent.getSessionData().setState(SessionData.DOWNLOADING_SCENE);
                    } else if (sipUserAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE) {
                        // get the version of the service from the final profile
                        Document d2 = getFinalProfile();
                        //convert from W3C DOM document to JDOM document
                        DOMBuilder jdom=new DOMBuilder();
                        // finalProfile must already hold a profile, normally set by an earlier
                        // PRACK 2xx or UPDATE. The chain General_Info, Service_Identification,
                        // version must exist under the root. getText returns the text untrimmed,
                        // so a stored "2" against " 2 " counts as a mismatch and leads to
                        // STEP_TWO.
                        org.jdom.Document jDoc=jdom.build(d2);
                        Element jroot = jDoc.getRootElement();
                        String version = jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText();
                        if (sipUserAgent.getSessionData().getServiceVersion().equals(version)) {
                            sipUserAgent.getSessionData().setState(SessionData.STREAMING);
                        } else {
                            sipUserAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO);
                        }
                    } else if (sipUserAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE) {
                            // get the version of the service from the final profile
                            Document d2 = getFinalProfile();
                            //convert from W3C DOM document to JDOM document
                            DOMBuilder jdom=new DOMBuilder();
                            // Same version extraction as the streaming branch. A match returns the
                            // session to IDLE without sending bindings.
                            org.jdom.Document jDoc=jdom.build(d2);
                            Element jroot = jDoc.getRootElement();
                            String version = jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText();
                            if (sipUserAgent.getSessionData().getServiceVersion().equals(version)) {
                                sipUserAgent.getSessionData().setState(SessionData.IDLE);
                            } else {
                                sipUserAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO);
                            }
                        }
                    // an initial final response to an invite so we just send bindings
                    if (sipUserAgent.si != null && (sessionData.isSessionActive() == false || sipUserAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO || sipUserAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO)) {
                        // run() is called directly, so the bindings complete on this thread, with
                        // this object's lock held, before the UPDATE body is read and sent.
                        serviceRequestInitiator = new ServiceRequestInitiator((ServiceHandling) sipUserAgent.si, sipUserAgent.getSdpParameters(), true); //initial response to a SIP message so create bindings
                        serviceRequestInitiator.run();
                        try {
                            StringBuffer content = new StringBuffer();
                            // The UPDATE body is read one char at a time from
                            // establishedupdatecontent.txt, relative to the working directory, in
                            // the platform default charset. A missing or unreadable file is
                            // reported, no UPDATE goes out, and the session still becomes active
                            // below.
                            String contentFile = "establishedupdatecontent.txt";
                            File f = new File(contentFile);
                            FileReader fr = new FileReader(f);
                            int c = fr.read();
                            while (c != -1) {
                                content.append((char) c);
                                c = fr.read();
                            }
                            fr.close();
                            // The 2xx to this UPDATE comes back through processResponse's UPDATE
                            // branch, which moves a STEP_TWO state to IDLE.
                            sipUserAgent.sendUPDATE(content.toString());
                        } catch (FileNotFoundException fnfe) {
                            if (gui != null) {
                                gui.showErrorMessage("Could not get SDP parameters for UPDATE request!", "Unable To Send message", false);
                            } else {
                                System.out.println("Could not get SDP parameters for UPDATE request!");
                            }
                            fnfe.printStackTrace();
                        } catch (IOException ioe) {
                            if (gui != null) {
                                gui.showErrorMessage("Could not get SDP parameters for UPDATE request!", "Unable To Send message", false);
                            } else {
                                System.out.println("Could not get SDP parameters for UPDATE request!");
                            }
                            ioe.printStackTrace();
                        }  catch (SipException se) {
                            if (gui != null) {
                                gui.showErrorMessage("Could not send the UPDATE request!", "Unable To Send message", false);
                            } else {
                                System.out.println("Could not send the UPDATE request!");
                            }
                            se.printStackTrace();
                        }
                    }

                    // The session is marked active only after the bindings check, so that check
                    // still sees whether this is the first successful INVITE. If sendAck throws,
                    // control goes to the outer catch and the session stays inactive.
                    sessionData.setActive(true);
                } else if (statusCode > 299) {
                    // For a final status of 300 or more the stack itself sends the ACK. The session
                    // is then dropped, so a repeat of this response stops at the no-session check
                    // above.
                    if (gui != null) {
                        // The setup failed
                        gui.updateStatus("Failed to setup a session with " + user + " at " + sessionData.getRemoteAddress());
                        gui.cancelEnabled(false);
                        gui.callEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Failed to setup a session with " + user + " at " + sessionData.getRemoteAddress());
                        System.out.println("-------------------------------------");
                    }
                    // Clearing the session lets a new call start. processINVITE accepts a new peer
                    // only when no session exists, and a later response for this call stops at the
                    // no-session check.
                    sipUserAgent.setSessionData(null);
                }
            } else if (cseq.getMethod().equals(Request.CANCEL)) {
                // A 2xx or a 481 to our CANCEL drops the session, with the same status text for
                // both. The INVITE's own final response, if it still arrives, then finds no
                // session and is printed as an error. Other CANCEL responses leave the session in
                // place.
                if (statusCode > 199 && statusCode < 300) {
                    // Cancel succeeded - forget the call

                    if (gui != null) {
                        gui.updateStatus("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        gui.callEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        System.out.println("-------------------------------------");
                    }
                    sipUserAgent.setSessionData(null);
                } else if (statusCode == 481) {
                    // Call or transaction does not exist - forget the call
                    if (gui != null) {
                        gui.updateStatus("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        gui.callEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        System.out.println("-------------------------------------");
                    }
                    sipUserAgent.setSessionData(null);
                }
            } else if (cseq.getMethod().equals(Request.PRACK) && statusCode > 199 && statusCode < 300) {

                    // we create an UPDATE request and send it to the other party
                    try {
                        // The 2xx to our PRACK carries the profile as its body. The raw bytes are
                        // decoded in the default charset and parsed into finalProfile.
                        byte[] content = response.getRawContent();
                        String sdpData = new String(content);
                        // set the finalProfile obj
                        setFinalProfile(sdpData);
                        // Null only when the constructor received null. Otherwise the service
                        // handling side is told that the final profile has arrived.
                        if (serviceHandling != null) {
                            serviceHandling.setFinalProfileReceived(true);
                        }
                        // if we didn't just send bindings for a re-INVITE, pick up the server version of the service
                        if ((sipUserAgent.getSessionData().getState() != SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE) && (sipUserAgent.getSessionData().getState() != SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE)) {
                            // In the two STEP_ONE states the stored version is kept, so that the
                            // 2xx to the re-INVITE can compare it with this new profile. In every
                            // other state it is overwritten with this profile's version.
                            Document d = getFinalProfile();
                            //convert from W3C DOM document to JDOM document
                            DOMBuilder jdom = new DOMBuilder();
                            org.jdom.Document jDoc = jdom.build(d);
                            Element jroot = jDoc.getRootElement();
                            // The version text is stored verbatim, and the STEP_ONE checks compare
                            // against it with equals.
                            sipUserAgent.getSessionData().setServiceVersion(jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText());
                        }
                        // in this case the state will be picked up by the state handling of the UPDATE response
                        sipUserAgent.sendUPDATE(sdpData);
                    } catch (SipException se) {
                        // Parse failures are caught inside setFinalProfile, which keeps the older
                        // Document. This catch therefore covers only sendUPDATE failures, and in
                        // that case the state does not move until another UPDATE 2xx arrives.
                        if (gui != null) {
                            gui.showErrorMessage("Could not send the UPDATE request!", "Unable To Send message", false);
                        } else {
                            System.out.println("Could not send the UPDATE request!");
                        }
                        se.printStackTrace();
                    }
            } else if (cseq.getMethod().equals(Request.UPDATE) && statusCode > 199 && statusCode < 300) {

                    // State changes on a 2xx to UPDATE. DOWNLOADING_SCENE and both STEP_TWO states
                    // go to IDLE, and CHANGING_SERVICE and CHANGING_RESOURCE go to STREAMING. Any
                    // other state is left as is. Non-2xx UPDATE responses match none of the later
                    // status branches and get no handling.
                    if (sipUserAgent.getSessionData().getState() == SessionData.DOWNLOADING_SCENE) {
                        sipUserAgent.getSessionData().setState(SessionData.IDLE);
                    } else if (sipUserAgent.getSessionData().getState() == SessionData.CHANGING_SERVICE) {
                        sipUserAgent.getSessionData().setState(SessionData.STREAMING);
                    } else if (sipUserAgent.getSessionData().getState() == SessionData.CHANGING_RESOURCE) {
                        sipUserAgent.getSessionData().setState(SessionData.STREAMING);
                    } else if (sipUserAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO) {
                        sipUserAgent.getSessionData().setState(SessionData.IDLE);
                    } else if (sipUserAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO) {
                        sipUserAgent.getSessionData().setState(SessionData.IDLE);
                    }

            } else if (statusCode > 199 && statusCode < 300) {
                // Got a response that we were not waiting for
            } else if (statusCode > 299 && statusCode < 400) {
                // Redirection not supported
            } else if (statusCode > 99 && statusCode < 200) {

                // Only 180 and 183 are acted on. Other provisional codes, such as 100 Trying, are
                // echoed above and otherwise ignored.
                if (statusCode == Response.RINGING) {
                    // Call is ringing
                    if (gui != null) {
                        gui.updateStatus("Ringing...");
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Ringing...");
                        System.out.println("-------------------------------------");
                    }
                } else if (statusCode == Response.SESSION_PROGRESS) {
                    // Save the route set for subsequent requests.
                    sessionData.setRouteSet(response);

                    // The 183 body is passed on as text without parsing, either to sendPRACK or to
                    // negotiationInProgress.
                    byte[] content = response.getRawContent();
                    String sdpData = new String(content);

                    // Save the dialog for later.
                    sessionData.setDialog(tid.getDialog());


                    // A PRACK is sent only for an active session that is outside states 6 and 8. A
                    // first call, or a session in state 6 or 8, passes the 183 body and the event
                    // to negotiationInProgress instead.
                    if (sessionData.isSessionActive()== true && (sipUserAgent.getSessionData().getState() != SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE && sipUserAgent.getSessionData().getState() != SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE)) { // send a PRACK in order to update the session
                        sipUserAgent.sendPRACK(sdpData, responseEvent);
                    } else if (sipUserAgent.si != null) {
                        // negotiationInProgress gets the body and the event, with the other three
                        // arguments null. When sipUserAgent.si is null, nothing follows the 183
                        // beyond storing the route set and the dialog.
                        sipUserAgent.si.negotiationInProgress(sdpData, null, null, responseEvent, null);
                    }
                }
            }
        } catch (TransactionDoesNotExistException tdne) {
            // TransactionDoesNotExistException extends SipException, so it has to be caught first
            // to get its own message. Both handlers only report the error and leave the session as
            // it is.
            if (gui != null) {
                gui.showErrorMessage("Couldn't send the bye message after the unsuccesful final response!", "Unable to send BYE", false);
            } else {
                System.out.println("Couldn't send the bye message after the unsuccesful final response!");
                tdne.printStackTrace();
            }
        } catch (SipException se) {
            if (gui != null) {
                gui.showErrorMessage("Response received, but could not send ACK or BYE!", "Unable To Send message", false);
            } else {
                System.out.println("Response received, but could not send ACK or BYE!");
                se.printStackTrace();
            }
        }
    }

    /**
     * This method processes timeouts from the stack.
     *
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        Transaction transaction;
        // The transaction is taken from whichever side the event names, so the check below works
        // for client and server transactions alike.
        if (timeoutEvent.isServerTransaction()) {
            transaction = (Transaction) timeoutEvent.getServerTransaction();
        } else {
            transaction = (Transaction) timeoutEvent.getClientTransaction();
        }
        // Only a timeout on the session's last transaction matters, and a timeout with no session
        // is ignored. For an incoming call that transaction is the INVITE's, from SessionData
        // creation or a re-INVITE, until processACK replaces it.
        if (sipUserAgent.getSessionData() == null || !transaction.equals(sipUserAgent.getSessionData().getLastTransaction())) {
            // The timeout belongs to a transaction that is not the
            // last one of the current session.
            return;
        }
        // An active session survives a timeout. The timeout is reported, and the session, state
        // and dialog are kept.
        if (sipUserAgent.getSessionData().isSessionActive()) {
            if (gui != null) {
                gui.showErrorMessage("A timeout has occured on a transaction belonging to the current session!", "Transaction Timeout", false);
            } else {
                System.out.println("-------------------------------------");
                System.out.println("A timeout has occured on a transaction belonging to the current session!");
                System.out.println("-------------------------------------");
            }
            return;
        }
        // A session was established but not active
        String user = sipUserAgent.getSessionData().getRemoteUserDisplayName();
        if (user == null) {
            user = sipUserAgent.getSessionData().getRemoteUser();
        }
        if (gui != null) {
            // The setup failed
            gui.updateStatus("Failed to set up a session with " + user + " at " + sipUserAgent.getSessionData().getRemoteAddress());
            gui.callEnabled(true);
            gui.cancelEnabled(false);
        } else {
            System.out.println("-------------------------------------");
            System.out.println("Failed to set up a session with " + user + " at " + sipUserAgent.getSessionData().getRemoteAddress());
            System.out.println("-------------------------------------");
        }
        // Clearing the session lets the next incoming or outgoing call start.
        sipUserAgent.setSessionData(null);
        return;
    }

    /**
     * Process an incoming INVITE request.
     * This either creates a new session or sends a busy response if
     * a session with another peer is already under way.
     *
     */
    private void processINVITE(RequestEvent inviteEvent) {
        // The body is locked on this object, the same lock as processResponse and the other
        // handlers. A ParseException or send failure leaves the block before the catch clauses
        // below run.
        try {
            synchronized (this) {
                Request invite = inviteEvent.getRequest();
                ServerTransaction inviteTransaction = null;
                inviteTransaction = inviteEvent.getServerTransaction();
                // The stack may deliver the INVITE without a server transaction, so one is created
                // here to send responses on. If none can be made, or one already exists for it, the
                // INVITE is dropped without a response.
                if (inviteTransaction == null) {
                    try {
                        inviteTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(invite);
                    } catch (TransactionAlreadyExistsException taee) {
                        taee.printStackTrace();
                        return;
                    } catch (TransactionUnavailableException tue) {
                        tue.printStackTrace();
                        return;
                    }
                }

                // Get Call-Id header.
                CallIdHeader callIdHeader = (CallIdHeader) ((Message) invite).getHeader("Call-ID");
                // An INVITE without Call-ID, From or To is dropped with no response, even though a
                // server transaction may already exist for it.
                if (callIdHeader == null) {
                    return;
                }
                String callId = callIdHeader.getCallId();

                // Get From header.
                FromHeader fromHeader = (FromHeader)((Message) invite).getHeader("From");
                if (fromHeader == null) {
                    return;
                }
                Address fromAddress = fromHeader.getAddress();
                SipURI fromSipURI = (SipURI) fromAddress.getURI();
                String user = fromAddress.getDisplayName();
                if (user == null) {
                    user = fromSipURI.getUser();
                }

                // Get To header.
                ToHeader toHeader = (ToHeader)((Message) invite).getHeader("To");
                if (toHeader == null) {
                    return;
                }
                Address toAddress = toHeader.getAddress();
                SipURI toSipURI = (SipURI) toAddress.getURI();

                SessionData sessionData = sipUserAgent.getSessionData();
                // With a session present, the INVITE has to come from the same remote user, host
                // and Call-ID, as a re-INVITE does. Anything else gets 486 Busy Here and leaves
                // the session untouched.
                if (sipUserAgent.getSessionData() != null) {
                    // Make sure this invite is from the same peer.
                    if (!fromSipURI.getUser().equals(sessionData.getRemoteUser())
                            || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
                            || !callId.equals(sessionData.getCallId())) {
                        Response busy = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, invite);
                        inviteTransaction.sendResponse(busy);
                        if (gui != null) {
                            gui.postSentMessage(busy.toString());
                        } else {
                            System.out.println("Sent message:");
                            System.out.println("-------------------------------------");
                            System.out.println(busy.toString());
                            System.out.println("-------------------------------------");
                        }
                        return;
                    }
                    // A matching re-INVITE becomes the last transaction, so later timeouts and
                    // CANCELs refer to it. The session's active flag and state stay as they were.
                    sipUserAgent.getSessionData().setLastTransaction(inviteTransaction);
                } else {
                    // This connects our UAC to a specific UAS.
                    if (sipUserAgent.getUser() != null && !sipUserAgent.getUser().equals(toSipURI.getUser())) {
                        // Reached when there is no session, a local user is set and it differs
                        // from the To user. For example, local user desk1 answers an INVITE to
                        // sip:desk2@pbx with 403 Forbidden. A null local user accepts any To user.
                        Response forbidden = sipUserAgent.getMessageFactory().createResponse(Response.FORBIDDEN, invite);
                        inviteTransaction.sendResponse(forbidden);
                        if (gui != null) {
                            gui.postSentMessage(forbidden.toString());
                        } else {
                            System.out.println("Sent message:");
                            System.out.println("-------------------------------------");
                            System.out.println(forbidden.toString());
                            System.out.println("-------------------------------------");
                        }
                        return;
                    }
                    // Create and save a session for this incoming call.
                    sipUserAgent.setSessionData(new SessionData(
                        toAddress, fromAddress, callIdHeader, inviteTransaction, false));
                }

                // If I'm a "headless" UA, then send ringing and return.
                if (gui == null) {
                    // Headless mode: when sipUserAgent.si is null, the INVITE gets no response at
                    // all. Otherwise the body is kept for processPRACK, the session is handed over
                    // and a 180 is sent, without echoing it.
                    if (sipUserAgent.si != null) {
                        byte[] content = invite.getRawContent();

                        // A bodiless INVITE stores null, which processPRACK may later pass to
                        // callIncoming unchanged.
                        String sdpData = content == null ? null : new String(content);

                        setSdpParameters(sdpData);

                        // Hand the invite session data to the service handling side.
                        ((ServiceHandling)sipUserAgent.si).setInviteSessionData(sipUserAgent.getSessionData());

                        // The 180 goes out only after the service side has been given the session.
                        Response ringing = sipUserAgent.getMessageFactory().createResponse(Response.RINGING, invite);
                        inviteTransaction.sendResponse(ringing);
                    }
                    return;
                }

                // From here on gui is known to be non-null, so the echoes below call it without
                // the console fallback.
                gui.updateStatus("Incoming call from " + user + " at " + fromSipURI.getHost());

                // Any Require header, whatever option tags it lists, selects the reliable 183
                // path. Without one, a plain 180 is sent.
                RequireHeader reqHeader = (RequireHeader)invite.getHeader("Require");
                if (reqHeader != null) {
                    ContentTypeHeader contType =
                        sipUserAgent.getHeaderFactory().createContentTypeHeader("application", "sdp");
                    try {
                        StringBuffer content = new StringBuffer();
                        // The path is relative to the working directory. Read errors are only
                        // printed, so no 183 is sent, yet the answer and hangup buttons are still
                        // enabled below.
                        String contentFile = "SDPMessages/sdpcontent.txt";
                        File f = new File(contentFile);
                        FileReader fr = new FileReader(f);
                        int c = fr.read();
                        while (c != -1) {
                            content.append((char)c);
                            c = fr.read();
                        }
                        fr.close();
                        Response sessionProgress =
                            sipUserAgent.getMessageFactory().createResponse(Response.SESSION_PROGRESS, invite, contType, content.toString());
                        // RSeq is fixed at 1, since each INVITE handled here sends at most one
                        // reliable provisional response.
                        RSeqHeader rseqHeader =
                            sipUserAgent.getHeaderFactory().createRSeqHeader(1);
                        sessionProgress.addHeader(rseqHeader);
                        ToHeader toHeaderSessionProgress = (ToHeader) sessionProgress.getHeader("To");
                        // The To copied from an initial INVITE has no tag, so one is generated for
                        // the 183. On a re-INVITE, setTag replaces the tag that is already there.
                        toHeaderSessionProgress.setTag(Utils.generateTag());
                        inviteTransaction.sendResponse(sessionProgress);
                        // Only the GUI echo is needed, because this branch runs only with a GUI.
                        gui.postSentMessage(sessionProgress.toString());
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (InvalidArgumentException iae) {
                        iae.printStackTrace();
                    }
                } else {
                    Response ringing = sipUserAgent.getMessageFactory().createResponse(Response.RINGING, invite);
                    inviteTransaction.sendResponse(ringing);
                    gui.postSentMessage(ringing.toString());
                }

                // Answer and hangup are enabled even when the 183 could not be built or sent, so
                // the user can still act on the call.
                gui.answerEnabled(true);
                gui.hangupEnabled(true);
            }
        } catch (ParseException pe) {
            // A ParseException from building a response leaves the INVITE unanswered. Any session
            // created above stays in place.
            if (gui != null) {
                gui.showErrorMessage("Invite received, but could not send response! Status code not supported!", "Unable To Send Response", false);
                pe.printStackTrace();
            } else {
                System.out.println("Invite received, but could not send response! Status code not supported!");
                pe.printStackTrace();
            }
        } catch (SipException | InvalidArgumentException se) {
            if (gui != null) {
                gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
                se.printStackTrace();
            } else {
                System.out.println("Invite received, but could not send response!");
                se.printStackTrace();
            }
        }
    }

    /**
     * This handles the ACK request and marks the session as active
     * once the dialog is confirmed.
     *
     */
    private synchronized void processACK(RequestEvent ackEvent) {
        // ackTransaction may be null, and it is stored as the last transaction as it is.
        Request ack = ackEvent.getRequest();
        ServerTransaction ackTransaction = ackEvent.getServerTransaction();

        // Get CallId header.
        CallIdHeader callIdHeader = (CallIdHeader)ack.getHeader("Call-ID");
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Getting FROM header.
        FromHeader fromHeader = (FromHeader)ack.getHeader("From");
        if (fromHeader == null) {
            return;
        }
        Address from = fromHeader.getAddress();
        SipURI sipURI = (SipURI) from.getURI();
        String user = from.getDisplayName();
        if (user == null) {
            user = sipURI.getUser();
        }

        SessionData sessionData = sipUserAgent.getSessionData();
        if (sipUserAgent.getSessionData() != null) {
            if (!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
        } else {
            // No current session for the ACK.
            return;
        }
        // The ACK transaction becomes the session's last transaction even when the dialog is not
        // confirmed. A later CANCEL then finds an ACK there and skips its 487. The stack may deliver
        // the ACK without a server transaction, so the dialog is taken from the event.
        sipUserAgent.getSessionData().setLastTransaction(ackTransaction);
        // getValue is compared with the int constant _CONFIRMED, so the check does not depend on
        // DialogState object identity. An unconfirmed dialog only records the ACK transaction.
        DialogState dialogState = ackEvent.getDialog().getState();
        if (dialogState.getValue() == DialogState._CONFIRMED) {
            if (gui != null) {
                gui.updateStatus("Session successfully set up with " + user + " at " + sipURI.getHost());
            } else {
                System.out.println("-------------------------------------");
                System.out.println("Session successfully set up with " + user + " at " + sipURI.getHost());
                System.out.println("-------------------------------------");
            }
            // Once the session is active, a CANCEL from this peer is answered with 481 and a
            // timeout no longer discards the session.
            sipUserAgent.getSessionData().setActive(true);
        }
    }

    /**
     * Answers a BYE from the current peer with 200 OK and then drops the session. A BYE with no
     * session, or from another user, host or Call-ID, gets no response here.
     */
    private synchronized void processBYE(RequestEvent byeEvent) {
        Request bye = byeEvent.getRequest();
        ServerTransaction byeTransaction = null;
        byeTransaction = byeEvent.getServerTransaction();

        // Get CallId header.
        CallIdHeader callIdHeader = (CallIdHeader)bye.getHeader("Call-ID");
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();

        // Get From entry.
        FromHeader fromHeader = (FromHeader)bye.getHeader("From");
        if (fromHeader == null) {
            return;
        }
        Address from = fromHeader.getAddress();
        SipURI sipURI = (SipURI) from.getURI();
        String user = from.getDisplayName();
        if (user == null) {
            user = sipURI.getUser();
        }

        SessionData sessionData = sipUserAgent.getSessionData();
        if (sipUserAgent.getSessionData() != null) {
            if (!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
        } else {
            // No current session for the BYE.
            return;
        }
        // If the 200 cannot be sent, the error is reported and the session is still cleared below,
        // because the peer has ended the call either way.
        try {
            Response response = sipUserAgent.getMessageFactory().createResponse(Response.OK, bye);
            byeTransaction.sendResponse(response);
            if (gui != null) {
                gui.postSentMessage(response.toString());
            } else {
                System.out.println("Sent message:");
                System.out.println("-------------------------------------");
                System.out.println(response.toString());
                System.out.println("-------------------------------------");
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (SipException | InvalidArgumentException se) {
            se.printStackTrace();
            if (gui != null) {
                gui.showErrorMessage("Bye received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Bye received, but could not send response!");
            }
        }

        if (gui != null) {
            // sessionData was read before the teardown, so the remote address is still available
            // for the status text even though setSessionData(null) follows.
            gui.updateStatus("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been terminated");
            gui.hangupEnabled(false);
            gui.callEnabled(true);
        } else {
            System.out.println("-------------------------------------");
            System.out.println("Call to " + user + " at " + sessionData.getRemoteAddress() + " has been terminated");
            System.out.println("-------------------------------------");
        }
        // After clearing, a retransmitted BYE finds no session and gets no response from this
        // handler.
        sipUserAgent.setSessionData(null);
    }

    /**
     * This handles the CANCEL request.
     *
     */
    private synchronized void processCANCEL(RequestEvent cancelEvent) {
        // Unlike the other request handlers, this one answers a CANCEL with no session with 481
        // before any headers are checked.
        ServerTransaction cancelTransaction = cancelEvent.getServerTransaction();
        Request cancel = cancelEvent.getRequest();
        try {
            SessionData sessionData = sipUserAgent.getSessionData();
            if (sessionData == null) {
                // No session to cancel. Sending error response.
                Response response =
                    sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
                return;
            }

            // Get the call-id header
            CallIdHeader callIdHeader = (CallIdHeader)cancel.getHeader("Call-ID");
            // A CANCEL without Call-ID or From is dropped with no response.
            if (callIdHeader == null) {
                return;
            }
            String callId = callIdHeader.getCallId();

            // Get the from header
            FromHeader fromHeader = (FromHeader)cancel.getHeader("From");
            if (fromHeader == null) {
                return;
            }
            Address from = fromHeader.getAddress();
            SipURI sipURI = (SipURI) from.getURI();
            String user = from.getDisplayName();
            if (user == null) {
                user = sipURI.getUser();
            }
            // A CANCEL for another user, host or Call-ID gets 481, and the current session is
            // untouched.
            if (!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                Response response =
                    sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
                return;
            }

            // Once the session is active, the CANCEL gets 481 and the call is kept.
            if (sessionData.isSessionActive()) {
                // Session already set up (cancel is too late).
                Response response =
                    sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, cancel);
                cancelTransaction.sendResponse(response);
                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
            } else {
                // found the session that was going to be set up but it has been
                // cancelled.

                // first, send a 487 INVITE response
                ServerTransaction inviteTransaction = (ServerTransaction)sessionData.getLastTransaction();
                // The last transaction is cast to ServerTransaction. If it is a client
                // transaction, the ClassCastException is caught at the end and no response is
                // sent. If it is the ACK's transaction, the method check skips the 487.
                Request origRequest = inviteTransaction.getRequest();
                if (origRequest.getMethod().equals(Request.INVITE)) {
                    // The original INVITE is answered with 487 before the CANCEL gets its 200, so
                    // the INVITE transaction is ended first.
                    Response requestTerminated =
                        sipUserAgent.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, origRequest);
                    requestTerminated.setReasonPhrase("Request Terminated");
                    inviteTransaction.sendResponse(requestTerminated);
                    if (gui != null) {
                        gui.postSentMessage(requestTerminated.toString());
                    } else {
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(requestTerminated.toString());
                        System.out.println("-------------------------------------");
                    }
                }

                // now send the cancel response
                Response response = sipUserAgent.getMessageFactory().createResponse(Response.OK, cancel);
                // The CANCEL gets its 200 even when the last transaction was not the INVITE, and
                // the session is cleared afterwards.
                cancelTransaction.sendResponse(response);
                if (gui != null) {
                    gui.postSentMessage(response.toString());
                    gui.updateStatus("Incoming call from " + user + " at " + sipURI.getHost() + " has been cancelled");
                    gui.callEnabled(true);
                    gui.hangupEnabled(false);
                    gui.answerEnabled(false);
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
                sipUserAgent.setSessionData(null);
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
            if (gui != null) {
                gui.showErrorMessage("Cancel received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Cancel received, but could not send response!");
            }
        } catch (SipException | InvalidArgumentException se) {
            // A send failure leaves the session in place, because clearing it is the last step of
            // the try block.
            se.printStackTrace();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    /**
     * Passes a PRACK from the current peer on to the service or answer logic. No response to the
     * PRACK is built in this method.
     */
    private synchronized void processPRACK(RequestEvent prackEvent) {
        Request prack = prackEvent.getRequest();
        // Get CallId header.
        CallIdHeader callIdHeader = (CallIdHeader)prack.getHeader(CallIdHeader.NAME);
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();
        // Get From header.
        FromHeader fromHeader = (FromHeader)prack.getHeader(FromHeader.NAME);
        if (fromHeader == null) {
            return;
        }
        Address address = fromHeader.getAddress();
        SipURI fromSipURI = (SipURI) address.getURI();
        String user = address.getDisplayName();
        if (user == null) {
            user = fromSipURI.getUser();
        }

        SessionData sessionData  = sipUserAgent.getSessionData();
        if (sipUserAgent.getSessionData() != null) {
            if (!fromSipURI.getUser().equals(sessionData.getRemoteUser())
                    || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId())) {
                return;
            }
        } else {
            // No current session for the PRACK.
            return;
        }

        // Content-Type and body decide the path. If either is missing, callIncoming gets user@host
        // and the stored INVITE body; otherwise answerCall gets the PRACK body. For example, From
        // "Desk" <sip:desk1@pbx> gives Desk@pbx, because the display name wins.
        ContentTypeHeader contType = (ContentTypeHeader) prack.getHeader("Content-Type");
        byte[] prackByteInBytes = prack.getRawContent();
        String prackBody = prackByteInBytes == null ? null : new String(prackByteInBytes);

        try {
            if (contType == null || prackBody == null) {
                sipUserAgent.si.callIncoming(user + "@" + fromSipURI.getHost(), sdpParameters);
            } else {
                sipUserAgent.answerCall(prackBody);

                // re-send the call in the case that call proceeding is waiting for updates from a server
                SessionData inviteSessionData = ((ServiceHandling)sipUserAgent.si).getInviteSessionData();
                if (inviteSessionData != null) {
                        sipUserAgent.setSessionData(inviteSessionData);
                        sipUserAgent.answerCall(prackBody);
                    }
            }
        } catch (TransactionDoesNotExistException tdne) {
            // Every exception is only reported. Whatever session the try block had set, including
            // a swapped-in invite session, stays in place.
            if (gui != null) {
                gui.showErrorMessage("UPDATE received, but could not send response! Status code not supported!", "Unable To Send Response", false);
                tdne.printStackTrace();
            } else {
                System.out.println("PRACK received, but could not send response!");
                tdne.printStackTrace();
            }
        }  catch (ParseException pe) {
            if (gui != null) {
                gui.showErrorMessage("UPDATE received, but could not send response! Status code not supported!", "Unable To Send Response", false);
                pe.printStackTrace();
            } else {
                System.out.println("PRACK received, but could not send response!");
                pe.printStackTrace();
            }
        }  catch (SipException se) {
            if (gui != null) {
                gui.showErrorMessage("UPDATE received, but could not send response!", "Unable To Send Response", false);
                se.printStackTrace();
            } else {
                System.out.println("PRACK received, but could not send response!");
                se.printStackTrace();
            }
        } catch (InvalidArgumentException iae) {
            if (gui != null) {
                gui.showErrorMessage("UPDATE received, but could not send response!", "Unable To Send Response", false);
                iae.printStackTrace();
            } else {
                System.out.println("PRACK received, but could not send response!");
                iae.printStackTrace();
            }
        }
    }

    /**
     * Answers an UPDATE from the current peer with 200 OK carrying a To tag and a Contact. For an
     * UPDATE with a body, it then drives the session state and sends the body back in an UPDATE of
     * its own.
     */
    private synchronized void processUPDATE(RequestEvent updateEvent) {
        Request update = updateEvent.getRequest();
        ServerTransaction updateTransaction = null;
        updateTransaction = updateEvent.getServerTransaction();
        // Get CallId header.
        CallIdHeader callIdHeader = (CallIdHeader)update.getHeader(CallIdHeader.NAME);
        if (callIdHeader == null) {
            return;
        }
        String callId = callIdHeader.getCallId();
        // Get From header.
        FromHeader fromHeader = (FromHeader)update.getHeader(FromHeader.NAME);
        if (fromHeader == null) {
            return;
        }
        Address address = fromHeader.getAddress();
        SipURI fromSipURI = (SipURI) address.getURI();
        String user = address.getDisplayName();
        if (user == null) {
            user = fromSipURI.getUser();
        }

        SessionData sessionData  = sipUserAgent.getSessionData();
        if (sipUserAgent.getSessionData() != null) {
            if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost()) || !callId.equals(sessionData.getCallId())) {
                return;
            }
        } else {
            // No current session for the UPDATE.
            return;
        }
        Response response;

        ContentTypeHeader contType = (ContentTypeHeader) update.getHeader("Content-Type");
        byte[] updateByteInBytes = update.getRawContent();
        String updateBody = updateByteInBytes == null ? null : new String(updateByteInBytes);

        try {

            // Without Content-Type, the 200 carries the To tag (as below) and a Contact header, but
            // no body.
            if (contType == null || updateBody == null) {
                response = sipUserAgent.getMessageFactory().createResponse(Response.OK, update);
                ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
                // The To tag is the stored dialog's local tag. Without a stored dialog a new tag
                // is generated, so repeated bodiless UPDATEs then get a different tag each time.
                toHeader.setTag(sessionData.getDialog() != null ? sessionData.getDialog().getLocalTag() : Utils.generateTag());
                // Contact is built from the agent's user, the stack's IP address and the listening
                // point's port, with the user also as display name. For example, user desk1 on
                // port 5060 gives "desk1" <sip:desk1@stack-ip:5060>.
                SipURI contactURI =
                    sipUserAgent.getAddressFactory().createSipURI(sipUserAgent.getUser(), sipUserAgent.getSipStack().getIPAddress());
                contactURI.setPort(sipUserAgent.getSipProvider().getListeningPoint().getPort());
                Address contactAddress = sipUserAgent.getAddressFactory().createAddress(sipUserAgent.getUser(), contactURI);
                ContactHeader contactHeader = sipUserAgent.getHeaderFactory().createContactHeader(contactAddress);
                response.addHeader(contactHeader);
                updateTransaction.sendResponse(response);
            } else {
                // answer the UPDATE, reflecting its body
                response = sipUserAgent.getMessageFactory().createResponse(Response.OK, update, contType, updateBody);
                ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);

                // sessionData cannot be null here, because the method returned earlier if it was.
                // Only the stored dialog decides which tag is used.
                if (sessionData != null && sessionData.getDialog() != null) {
                    // reuse the local tag of the existing dialog
                    toHeader.setTag(sessionData.getDialog().getLocalTag());
                } else {
                    toHeader.setTag(Utils.generateTag());
                }
                SipURI contactURI =
                    sipUserAgent.getAddressFactory().createSipURI(sipUserAgent.getUser(), sipUserAgent.getSipStack().getIPAddress());
                contactURI.setPort(sipUserAgent.getSipProvider().getListeningPoint().getPort());
                Address contactAddress = sipUserAgent.getAddressFactory().createAddress(sipUserAgent.getUser(), contactURI);
                ContactHeader contactHeader = sipUserAgent.getHeaderFactory().createContactHeader(contactAddress);
                response.addHeader(contactHeader);
                updateTransaction.sendResponse(response);

                // State handling runs only after the 200 has been sent. In IDLE the body becomes
                // finalProfile and its version is stored, and the body is sent back in an UPDATE.
                // The resulting CHANGING_SERVICE becomes STREAMING when that UPDATE gets its 2xx.
                if (sipUserAgent.getSessionData().getState() == SessionData.IDLE) {  // save finalProfile and send bindings

                    setFinalProfile(updateBody);
                    // get the version of the service from the UPDATE's SDP
                    Document d2 = getFinalProfile();
                    //convert from W3C DOM document to JDOM document
                    DOMBuilder jdom=new DOMBuilder();
                    org.jdom.Document jDoc=jdom.build(d2);
                    Element jroot = jDoc.getRootElement();
                    sipUserAgent.getSessionData().setServiceVersion(jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText());

                    // send bindings in UPDATE
                    try {
                        sipUserAgent.sendUPDATE(updateBody);
                    } catch (SipException se) {
                        if (gui != null) {
                            gui.showErrorMessage("Could not send the UPDATE request!", "Unable To Send message", false);
                        } else {
                            System.out.println("Could not send the UPDATE request!");
                        }
                        se.printStackTrace();
                    }

                    // The state is set whether sendUPDATE succeeded or failed, so a failed send
                    // still leaves CHANGING_SERVICE.
                    sipUserAgent.getSessionData().setState(SessionData.CHANGING_SERVICE);
                } else if (sipUserAgent.getSessionData().getState() == SessionData.STREAMING) {

                    // In STREAMING, a body containing "m=" anywhere, such as an m=audio line, is
                    // parsed, its version stored and the state set to CHANGING_RESOURCE. Any other
                    // body sends the state to IDLE. In both cases the body is sent back in an
                    // UPDATE. States other than IDLE and STREAMING only get the 200.
                    if (updateBody.contains("m=")) {
                        // the body contains a media description
                        setFinalProfile(updateBody);

                        // get the version of the service from the UPDATE's SDP
                        Document d2 = getFinalProfile();
                        //convert from W3C DOM document to JDOM document
                        DOMBuilder jdom=new DOMBuilder();
                        org.jdom.Document jDoc=jdom.build(d2);
                        Element jroot = jDoc.getRootElement();
                        sipUserAgent.getSessionData().setServiceVersion(jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText());

                        sipUserAgent.getSessionData().setState(SessionData.CHANGING_RESOURCE);
                    } else {
                        // An UPDATE with a body but no media description ends streaming directly,
                        // without touching finalProfile or the stored version.
                        sipUserAgent.getSessionData().setState(SessionData.IDLE);
                    }
                    // send bindings in UPDATE
                    try {
                        sipUserAgent.sendUPDATE(updateBody);
                    } catch (SipException se) {
                        if (gui != null) {
                            gui.showErrorMessage("Could not send the UPDATE request!", "Unable To Send message", false);
                        } else {
                            System.out.println("Could not send the UPDATE request!");
                        }
                        se.printStackTrace();
                    }
                }
            }
            // Both branches assign response before this point. The echo is skipped only when an
            // exception ends the try block first.
            if (response != null) {
                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
            }
        } catch (ParseException pe) {
            if (gui != null) {
                gui.showErrorMessage("UPDATE received, but could not send response!Status code not supported!", "Unable To Send Response", false);
                pe.printStackTrace();
            } else {
                System.out.println("UPDATE received, but could not send response! Status code not supported!");
                pe.printStackTrace();
            }
        } catch (SipException | InvalidArgumentException se) {
            if (gui != null) {
                gui.showErrorMessage("UPDATE received, but could not send response!", "Unable To Send Response", false);
                se.printStackTrace();
            } else {
                System.out.println("UPDATE received, but could not send response!");
                se.printStackTrace();
            }
        }
    }

    /**
     * IO errors are only printed with the peer's host and port. The session is not touched.
     */
    public void processIOException(IOExceptionEvent exceptionEvent) {
        System.out.println("IO error towards " + exceptionEvent.getHost() + ":" + exceptionEvent.getPort());
    }

    /**
     * Nothing is done on transaction or dialog termination. This listener clears the session only
     * in its BYE, CANCEL, failure and timeout paths.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    /**
     * Called only from the headless INVITE path in this class, and read back by processPRACK.
     */
    protected void setSdpParameters(String incomingSdpParameters) {
        sdpParameters = incomingSdpParameters;
    }

    /**
     * get profile processed by the bindings
     * @return Document the profile chained through SI after the bindings have occurred
     */
    public Document getFinalProfile() {
        // Returns the field itself, so every caller shares the same Document rather than a copy.
        return finalProfile;
    }

    /**
     * set the profile
     * @param profile updated profile for offering to sip ua
     */
    void setFinalProfile(String profile) {
        // A null profile clears finalProfile. Text that ProfileManager cannot parse leaves the
        // previous Document in place, so a later version lookup reads the older profile.
        if (profile == null) {
            finalProfile = null;
        } else {
            try {
                // A new ProfileManager is made for each call, and stringToDocument's result
                // replaces the stored Document only when no exception is thrown.
                finalProfile = (new ProfileManager()).stringToDocument(profile);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (SAXException saxe) {
                saxe.printStackTrace();
            }
        }
    }
}
