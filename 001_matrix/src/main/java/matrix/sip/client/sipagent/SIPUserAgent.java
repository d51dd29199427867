package matrix.sip.client.sipagent;

import gov.nist.javax.sip.Utils;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RAckHeader;
import javax.sip.header.RSeqHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.JOptionPane;

import matrix.sip.client.sipinitiator.SipInitiator;

/**
 * The SIPUserAgent handles establishing, modifying and ending a session.
 * Note that a SIPUserAgent needs to support both UAC and UAS functionality since
 * the endpoint can either call or receive calls.
 **/
public class SIPUserAgent {
/**
 * Static, so it is shared by every SIPUserAgent. Each constructor call replaces it, and start()
 * uses whatever the most recent constructor loaded.
 */
private static String stackPropertiesFile = "configuration.properties";
private static Properties stackProperties;

SIPUserAgentGuiInterface 			gui;
private SipProvider 				sipProvider;
private SipStack 						sipStack;      			// JAIN-SIP
private AddressFactory 	addressFactory;			// JAIN-SIP
private HeaderFactory 	headerFactory;          // JAIN-SIP
private MessageFactory 	messageFactory;			// JAIN-SIP
SIPUserAgentServer 		sipUserAgentServer;				// JAIN-SIP
private SessionData 							sessionData;
/**
 * Default SDP body. It is used by placeCall, answerCall and sendReInvite when their own SDP
 * argument is null.
 */
private String 														sdpParameters;
private String 														localUserName;
private String 														localUserDisplayName;

public SipInitiator si;

/**
 * Loads the stack configuration and adapts it to the local host and the given port.
 */
public SIPUserAgent(SipInitiator si, SIPUserAgentGuiInterface gui, int portNumber) 
	throws FileNotFoundException, IOException, NullPointerException {

	this.gui = gui;
  this.si = si;
  
  //Extract the canonical name of the client host and its IP address:
  InetAddress  address          = InetAddress.getLocalHost();
  String       localCanonicalName = null;
  String       localIpAddress     = null;

  localCanonicalName = address.getCanonicalHostName();
  localIpAddress = address.getHostAddress();

  //Load the stack configuration:
	stackProperties = new Properties();
	try (FileInputStream stackPropertiesStream = new FileInputStream(stackPropertiesFile)) {
		stackProperties.load(stackPropertiesStream);
	}
 
 	// We set the port and the IP address of the host
	if (portNumber > 0)
		stackProperties.setProperty("matrix.sip.qnc.sipagent.PORT", String.valueOf(portNumber));

	stackProperties.setProperty("javax.sip.IP_ADDRESS", localIpAddress);
	if (localCanonicalName != null)
		stackProperties.setProperty("javax.sip.STACK_NAME", localCanonicalName);

	// set debugLog and serverLog
	String logName;
	if ((logName = stackProperties.getProperty("gov.nist.javax.sip.DEBUG_LOG")) != null) {
		if (logName.indexOf(".") != -1) {
		  // The port is inserted before the last dot. With port 5060, "debug.log" becomes
		  // "debug-5060.log" and "a.b.log" becomes "a.b-5060.log". Names without a dot get the
		  // port appended with no hyphen. A port of 0 or below is still inserted, for example
		  // "debug-0.log".
		  logName = logName.substring(0, logName.lastIndexOf(".")) + "-" + String.valueOf(portNumber)
			  	      + logName.substring(logName.lastIndexOf("."), logName.length());
		} else {
		  logName = logName + String.valueOf(portNumber);
		}
		stackProperties.setProperty("gov.nist.javax.sip.DEBUG_LOG", logName);
	}
	if ((logName = stackProperties.getProperty("gov.nist.javax.sip.SERVER_LOG")) != null) {
		if (logName.indexOf(".") != -1) {
		  logName = logName.substring(0, logName.lastIndexOf(".")) + "-" + String.valueOf(portNumber)
			  	      + logName.substring(logName.lastIndexOf("."), logName.length());
		} else {
		  logName = logName + String.valueOf(portNumber);
		}
		stackProperties.setProperty("gov.nist.javax.sip.SERVER_LOG", logName);
	}
  
	}

/** 
 * Creates the factories, the stack, the listening point and the provider,
 * and registers the SIPUserAgentServer as listener.
 */
public void start() throws PeerUnavailableException, SipException, 
                                       	   ObjectInUseException {
	
  SipFactory sipFactory;
	
	sipFactory = SipFactory.getInstance();
  // The path name must be set before any factory or stack is created, because it selects the
  // gov.nist implementation classes they are built from.
  sipFactory.setPathName("gov.nist");
  
  //Create all the factories:
  addressFactory = sipFactory.createAddressFactory();
  headerFactory  = sipFactory.createHeaderFactory();
  messageFactory = sipFactory.createMessageFactory();
	 
  //Create the stack
	if (stackProperties != null) {
		// The stack is built from the properties as adjusted by the constructor, including the
		// local IP address and the per-port log names.
		sipStack = sipFactory.createSipStack(stackProperties);
 		System.out.println("Point 2");
  } else 
    throw new SipException("Stack configuration not loaded or invalid!");

  //Create one listening point on one single transport protocol ... 
	ListeningPoint ls = null;
	// Failures while creating the listening point or provider are reported as SipException.
	// ObjectInUseException is the exception that passes through unchanged.
	try {
		// The listening point uses the "matrix.sip.qnc.sipagent.PORT" and "...TRANSPORT" keys. A
		// port of 0 or a missing transport is rejected with SipException.
		int port = (Integer.valueOf(stackProperties.getProperty("matrix.sip.qnc.sipagent.PORT"))).intValue();
  	System.out.println("Point 2a " + port);
  	String transport = stackProperties.getProperty("matrix.sip.qnc.sipagent.TRANSPORT");
  	System.out.println("Point 2b " + transport);
  	if (port != 0 && transport != null) {
  	  ls = sipStack.createListeningPoint(port, transport);
    	sipProvider = sipStack.createSipProvider(ls);
  	} else
    	throw new SipException("Stack configuration not loaded or invalid!");
	} catch (NullPointerException npe) { 											throw new SipException("Couldn't get listening point!");
	} catch (ObjectInUseException oiue) { 										throw(oiue);
	} catch (InvalidArgumentException iae) { 									throw new SipException("Stack configuration not loaded or invalid!");
	}
    
  //Create a new SipAgentServer to handle all received requests/responses and register it with the SipProvider:
  sipUserAgentServer = new SIPUserAgentServer(si, this, gui);
  System.out.println("Point 3");
  //Only one SipListener can be registered with each SipProvider:
  try {
    // A SipProvider accepts a single SipListener, so TooManyListenersException is turned into
    // SipException.
    sipProvider.addSipListener(sipUserAgentServer);
  } catch (TooManyListenersException e) {
    throw new SipException("Error registering SipListener - SipListener already registered!");
  }

  System.out.println("Point 4");
  } 
  
/**
 * The local user can only change while no session exists. Otherwise nothing is changed and false
 * is returned.
 */
protected boolean     setUser(String localUserName, String localUserDisplayName) {
  if (sessionData == null) {
    this.localUserName = localUserName;
    this.localUserDisplayName = localUserDisplayName;
    return true;
  } else {
    return false;
  }
}

protected String        getUser() {
  return localUserName;
}

/**
 * Places an INVITE request from the local user to user.
 * @param sipURI user represents sipURI of the requested user.                                     </br>
 * @param user represents local user (caller tag).                                                 </br>
 * @param displayName represents local user's display name (caller tag).                           </br>
 * @param sdpParameters represents sdpParameters (caller tag); if it is null then:                 </br>
 *  1. If one has been set via setSdpParameters(String) then this one will be used,               </br>
 *  2. If none has been set, no content will be sent.                                                
 */
public void placeCall(String sipURI, String user, String displayName, String sdpParameters)
  throws NullPointerException, InvalidArgumentException, ParseException, SipException, ClassCastException {

  // These catch clauses rethrow unchanged, and SipException is not caught. Every failure therefore
  // reaches the caller, and any session recorded before the failure stays set.
  try {
    // The from header consists of:
    // 1. the local display name and:
    // 2. a fromSipURI with a reference to the local user, stackAddress
    // 3. a fromTag (locally generated)
    SipURI     fromSipURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
    fromSipURI.setPort(sipProvider.getListeningPoint().getPort());
    Address    fromAddress = addressFactory.createAddress(displayName, fromSipURI);
    // The From tag is generated locally for each call. The To tag stays null until the callee
    // answers with its own tag.
    FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Utils.generateTag());

    // The to header consists of:
    // 1. a toSipURI with a reference to the remote user, SipURI
    // 2. a null toTag (since it has not been locally generated)
    SipURI     toSipURI = (SipURI) addressFactory.createURI(sipURI);
    Address    toAddress = addressFactory.createAddress((URI)toSipURI);
    ToHeader toHeader = headerFactory.createToHeader(toAddress, null);

    // The request URI consists of the "sipURI" ... but without the "To tag"
    SipURI     requestURI = (SipURI) ((URI)toSipURI).clone();
    // Only the request URI copy is forced to transport=tcp. The To header keeps the URI exactly as
    // given.
    requestURI.setTransportParam(ListeningPoint.TCP);
    
    // The Via-header:
    String     transport = sipProvider.getListeningPoint().getTransport();
    ViaHeader  viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
                                                         sipProvider.getListeningPoint().getPort(),
                                                         transport, Utils.generateBranchId());

    // The call-id header (uniquely identifies the whole call):
    CallIdHeader callIdHeader = sipProvider.getNewCallId();

    // The cseq header:
    CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1l, Request.INVITE);
    
    // Creating the INVITE request message:
    ArrayList viaHeaders = new ArrayList();
    viaHeaders.add(viaHeader);
    
    Request invite = messageFactory.createRequest(requestURI,
                                            Request.INVITE,
                                            callIdHeader,
                                            cSeqHeader,
                                            fromHeader,
                                            toHeader,
                                            viaHeaders,
                                            headerFactory.createMaxForwardsHeader(70));
    
    
    // The SDP argument takes precedence over the stored default, and without either the INVITE has
    // no body. Content-Length is the character count of the string, which equals the byte count
    // only when every character encodes to one byte.
    if (sdpParameters != null) {
      ContentLengthHeader    contentLengthHeader =
                                headerFactory.createContentLengthHeader(
                                              sdpParameters.length());
      ContentTypeHeader      contentTypeHeader =
                                headerFactory.createContentTypeHeader( "application",
                                                                       "sdp");
      invite.setContentLength( contentLengthHeader );
      invite.setContent( sdpParameters, contentTypeHeader );
    } else if (this.sdpParameters != null) {
      ContentLengthHeader    contentLengthHeader =
                                headerFactory.createContentLengthHeader(
                                              this.sdpParameters.length());
      ContentTypeHeader      contentTypeHeader =
                                headerFactory.createContentTypeHeader( "application",
                                                                       "sdp");
      invite.setContentLength( contentLengthHeader );
      invite.setContent( this.sdpParameters, contentTypeHeader );
    }
        
    // Now we need to add the contact header ... 
    // Once we send an InitInvite we need to create a contact URI in order to be able
    // to send futures requests like ACK or BYE.
    SipURI     contactURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
    // The Contact carries TCP and the local listening port so that later in-dialog requests such
    // as ACK or BYE reach this agent.
    contactURI.setTransportParam(ListeningPoint.TCP);
    Address    contactAddress = addressFactory.createAddress(displayName, contactURI);

    // Here we need to specify the local port.
    contactURI.setPort(sipProvider.getListeningPoint().getPort());
    ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);

    invite.addHeader(contactHeader);

    // We add a Require-Header since we support the PRACK method
    RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
    // We add an Allow-Header for the UPDATE method
    AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
    // Require: 100rel obliges the callee to send provisional responses reliably, each acknowledged
    // by sendPRACK. Allow advertises UPDATE so the session can be modified before the final
    // answer.
    invite.addHeader(requireHeader);
    invite.addHeader(allowHeader);

    // Sending the request:
    ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(invite);
    
    // Setting the session data
    sessionData = new SessionData(  fromAddress, toAddress, callIdHeader,
                                    clientTransaction, true);
    // The session is recorded before the INVITE is sent, so it already exists when the listener
    // handles the first response. A previous session is replaced without any check.
    clientTransaction.sendRequest();

    if (gui != null) {
    	gui.postSentMessage(invite.toString());
     gui.updateStatus("Calling " + toSipURI.getUser() + " at "
                        + toSipURI.getHost());
    } else {
			System.out.println("Sent message:");
      System.out.println("-------------------------------------");
      System.out.println(invite.toString());
      System.out.println("-------------------------------------");
         
      }

			} catch (NullPointerException npe) { 		throw(npe);
			} catch (InvalidArgumentException iae) { 	throw(iae);
      } catch (ParseException pe) {				 	   throw(pe);
      } catch (ClassCastException cce) {			     	throw(cce);
			}
		}

/**
 * Answers the received INVITE. If the INVITE carries a Require header, a reliable
 * 183 response is sent, otherwise a 200 OK.
 * @param sdpParameters represents sdpParameters (called party tag); if it is null then:           </br>
 * 1. If an SDP offer was received it will be mirrored,                                             </br>
 * 2. Otherwise, if one has been set via setSdpParameters(String) then this one will be used,       </br>
 * 3. Otherwise the response will be sent without content.                                          
 */
public boolean answerCall(String sdpParameters)
  throws TransactionDoesNotExistException, ParseException, SipException, InvalidArgumentException {

  // We synchronize on sipUserAgentServer
  synchronized (sipUserAgentServer) {

    // Runs under the sipUserAgentServer lock, the same lock cancelCall and the decline branch of
    // hangupCall use.
    try {
      // With no pending session there is nothing to answer, so false is returned without sending
      // anything.
      if (sessionData == null) {
        return false;
      }
      // The last transaction must be the server transaction of an incoming INVITE. A
      // ClientTransaction here throws ClassCastException, which this method does not catch.
      ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();
      Request invite = lastTransaction.getRequest();
      ContentTypeHeader    contentType = (ContentTypeHeader) invite.getHeader( "Content-Type" );
      byte[]               bodyInBytes = invite.getRawContent();
      String   body = bodyInBytes == null ? null : new String(bodyInBytes);
      RequireHeader requireHeader = (RequireHeader) invite.getHeader( "Require" );
      // An answer keeps the To tag of the dialog that an earlier provisional response opened.
      String toTag = lastTransaction.getDialog() != null && lastTransaction.getDialog().getLocalTag() != null
                     ? lastTransaction.getDialog().getLocalTag() : Utils.generateTag();
      Response response;
      ContentTypeHeader responseCTypeHeader;
      SipURI responseContactURI;
      Address responseContactAddress;
      ContactHeader responseContactHeader;
      ToHeader responseToHeader;
      AllowHeader allowHeader;
      RSeqHeader rseqHeader;
      // The presence of any Require header selects a reliable 183; its absence selects a 200 OK.
      // The header's contents are not checked because 100rel is the only extension supported.
      if (requireHeader == null) {
        // We support only 100rel so we do not need to check the contents ...
        if (sdpParameters != null) {
          // We construct the response ourselves
          responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
          // Body precedence in all four branches: the SDP argument, then a mirror of the received
          // offer when it had a Content-Type, then the stored default, then no body.
          response = messageFactory.createResponse(200, invite, responseCTypeHeader, sdpParameters);
          responseToHeader = (ToHeader) response.getHeader("To");
          // The To tag (see toTag above) becomes the local tag of the dialog.
          responseToHeader.setTag(toTag);
          // The Contact uses the user set via setUser, with TCP and the local listening port.
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add an Allow-Header for the UPDATE method
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          // We send the response
          lastTransaction.sendResponse(response);
        } else if (contentType != null && body != null) {
          response = messageFactory.createResponse(200, invite, contentType, body);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add an Allow-Header for the UPDATE method and send the response
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          lastTransaction.sendResponse(response);
        } else if (this.sdpParameters != null) {
          // We construct the response ourselves
          responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
          response = messageFactory.createResponse(200, invite, responseCTypeHeader, this.sdpParameters);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add an Allow-Header for the UPDATE method
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          // We send the response
          lastTransaction.sendResponse(response);
        } else {
          response = messageFactory.createResponse(200, invite);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add an Allow-Header for the UPDATE method
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          // We send the response
          lastTransaction.sendResponse(response);
        }
        // The dialog is stored once the 200 is sent, so that a later BYE, UPDATE or re-INVITE can
        // build in-dialog requests from it.
        sessionData.setDialog(lastTransaction.getDialog());
      } else {
        if (sdpParameters != null) {
          // We construct the response ourselves
          responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
          response = messageFactory.createResponse(183, invite, responseCTypeHeader, sdpParameters);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add a Require header and an RSeq header
          response.addHeader(requireHeader);
          // RSeq is always 1, the value for the first reliable provisional response to this
          // INVITE. The INVITE's own Require header is echoed back alongside it.
          rseqHeader = headerFactory.createRSeqHeader(1);
          response.addHeader(rseqHeader);
          // We add an Allow-Header for the UPDATE method and send the response
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          lastTransaction.sendResponse(response);
        } else if (contentType != null && body != null) {
          response = messageFactory.createResponse(183, invite, contentType, body);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add a Require header and an RSeq header
          response.addHeader(requireHeader);
          rseqHeader = headerFactory.createRSeqHeader(1);
          response.addHeader(rseqHeader);
          // We add an Allow-Header for the UPDATE method and send the response
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          lastTransaction.sendResponse(response);
        } else if (this.sdpParameters != null) {
          // We construct the response ourselves
          responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
          response = messageFactory.createResponse(183, invite, responseCTypeHeader, this.sdpParameters);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add a Require header and an RSeq header
          response.addHeader(requireHeader);
          rseqHeader = headerFactory.createRSeqHeader(1);
          response.addHeader(rseqHeader);
          // We add an Allow-Header for the UPDATE method and send the response
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          lastTransaction.sendResponse(response);
        } else {
          response = messageFactory.createResponse(183, invite);
          responseToHeader = (ToHeader) response.getHeader("To");
          responseToHeader.setTag(toTag);
          responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
          responseContactURI.setTransportParam(ListeningPoint.TCP);
          responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
          responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
          responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
          response.addHeader(responseContactHeader);
          // We add a Require header and an RSeq header
          response.addHeader(requireHeader);
          rseqHeader = headerFactory.createRSeqHeader(1);
          response.addHeader(rseqHeader);
          // We add an Allow-Header for the UPDATE method and send the response
          allowHeader = headerFactory.createAllowHeader("UPDATE");
          response.addHeader(allowHeader);
          lastTransaction.sendResponse(response);
        }
        // The dialog is stored already after the 183, which lets UPDATE run before the call is
        // finally answered.
        sessionData.setDialog(lastTransaction.getDialog());
      }
      // Check up if a response actually has been sent and issue a message in relevant text area ...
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
      return true;

    } catch (TransactionDoesNotExistException tdne) {
      // With a GUI the exception propagates. Without one it is printed and the method returns
      // false.
      if (gui != null) {
        throw(tdne);
      } else {
        System.out.println("Couldn't determine the invite request from the transactionId (or the corresponding response)!");
        tdne.printStackTrace();
      }
    } catch (ParseException pe) {
      if (gui != null) {
        throw(pe);
      } else {
        pe.printStackTrace();
      }
    } catch (SipException se) {
      // SipException is always printed, and it is rethrown only when a GUI is present.
      se.printStackTrace();
      if (gui != null) {
        throw(se);
      }
    }
    return false;
  }
}

/**
 * Sends a BYE for an active session, or a 603 Decline response for an incoming
 * call that has not been answered yet.
 */
public boolean hangupCall() throws SipException, ParseException, InvalidArgumentException, ClassCastException {

  Request bye;
  Response decline;

  // Three outcomes: an active session is ended with BYE; an unanswered outgoing call returns false
  // and must go through cancelCall; an unanswered incoming call is refused with 603 Decline.
  try {
    if (sessionData == null) {
      return false;
    } else if (sessionData.isSessionActive()) {
      // Set the Request-URI:
      URI        requestURI = sessionData.getRemoteAddress().getURI();

      // To and From carry the dialog's remote and local tags, and CSeq is one above the dialog's
      // local sequence number. An active session without a dialog throws NullPointerException
      // here.
      ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(), sessionData.getDialog().getRemoteTag());

      // We need to hold the fromTag to make this a dialog request
      FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(), sessionData.getDialog().getLocalTag());

      // The Via-header:
      String transport = sipProvider.getListeningPoint().getTransport();
      ViaHeader  viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
                                                           sipProvider.getListeningPoint().getPort(),
                                                           transport, Utils.generateBranchId());

      // The call-id header (uniquely identifies the whole call):
      CallIdHeader callIdHeader = sessionData.getCallIdHeader();

      // The cseq header:
      CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, Request.BYE);

      // Creating the BYE request message:
      ArrayList      viaHeaders = new ArrayList();
      viaHeaders.add(viaHeader);
      bye = messageFactory.createRequest(requestURI,
                                         Request.BYE,
                                         callIdHeader,
                                         cSeqHeader,
                                         fromHeader,
                                         toHeader,
                                         viaHeaders,
                                         headerFactory.createMaxForwardsHeader(70));
      ContentLengthHeader    contentLengthHeader =
                                headerFactory.createContentLengthHeader(0);
      bye.setContentLength( contentLengthHeader );
      ClientTransaction byeTransaction = sipProvider.getNewClientTransaction(bye);
      // The BYE is sent through the dialog rather than directly on the transaction.
      sessionData.getDialog().sendRequest(byeTransaction);

      if (gui != null) {
        gui.postSentMessage(byeTransaction.getRequest().toString());
      } else {
        System.out.println("Sent message:");
        System.out.println("-------------------------------------");
        System.out.println(byeTransaction.getRequest().toString());
        System.out.println("-------------------------------------");
      }

      String user = sessionData.getRemoteUserDisplayName();
      if (user == null) {
        user = sessionData.getRemoteUser();
      }
      if (gui != null) {
        gui.updateStatus("Session to " + user + " at "
                         + sessionData.getRemoteAddress() + " terminated");
        // The session is cleared as soon as the BYE is sent, without waiting for its response.
        sessionData = null;
      } else {
        System.out.println("-------------------------------------");
        System.out.println("Session to " + user + " at "
                           + sessionData.getRemoteAddress() + " terminated");
        System.out.println("-------------------------------------");
        sessionData = null;
      }
      return true;
    } else if (sessionData.isLocallyInitiated()) {
			// The call has not been answered yet; it must be cancelled instead
      return false;
    } else {
      // We synchronize on sipUserAgentServer
      synchronized (sipUserAgentServer) {
        // Checked again inside the lock, because the session may have been cleared between the
        // first check and acquiring the lock.
        if (sessionData == null) {
          return false;
        } else {
          // Must be the server transaction of the incoming INVITE, otherwise ClassCastException is
          // raised.
          ServerTransaction serverTransaction = (ServerTransaction) sessionData.getLastTransaction();
          Request invite = serverTransaction.getRequest();
					// 603 Decline
					decline = messageFactory.createResponse(603, invite);
          serverTransaction.sendResponse(decline);
          String user = sessionData.getRemoteUserDisplayName();
          if (user == null) {
            user = sessionData.getRemoteUser();
          }
          if (gui != null) {
            gui.postSentMessage(decline.toString());
            gui.updateStatus("Call from " + user + " at "
                             + sessionData.getRemoteAddress() + " has been rejected");
          } else {
            System.out.println("Sent message:");
            System.out.println("-------------------------------------");
            System.out.println(decline.toString());
            System.out.println("-------------------------------------");
            System.out.println("-------------------------------------");
            System.out.println("Call from " + user + " at "
                               + sessionData.getRemoteAddress() + " has been rejected");
            System.out.println("-------------------------------------");
          }
          sessionData = null;
          return true;
        }
      }
    }
  } catch (NullPointerException npe) {
    // A NullPointerException, for example from a missing dialog, is printed and yields false. The
    // session is then left as it was.
    npe.printStackTrace();
    System.out.println(npe.getMessage());
  } catch (ParseException pe) {
    // For the remaining exceptions, a GUI receives the exception, while console mode prints it and
    // returns false with the session unchanged.
    if (gui != null) {
      throw(pe);
    } else {
      System.out.println("Error creating message! Session not terminated!");
      pe.printStackTrace();
    }
  } catch (InvalidArgumentException iae) {
    if (gui != null) {
      throw(iae);
    } else {
      System.out.println("Error creating message! Session not terminated!");
      iae.printStackTrace();
    }
  } catch (SipException se) {
    if (gui != null) {
      throw(se);
    } else {
      System.out.println("Could not send message! Session not terminated!");
      se.printStackTrace();
    }
  } catch (ClassCastException cce) {
    if (gui != null) {
      throw(cce);
    } else {
      System.out.println("Could not send message! Session not terminated!");
      cce.printStackTrace();
    }
  }
  return false;
}

/**
 * Sends a CANCEL for a locally initiated call that has not been answered yet.
 */
public boolean cancelCall() throws SipException, ClassCastException {

  // We synchronize on sipUserAgentServer
  synchronized (sipUserAgentServer) {

    // Same lock as answerCall. CANCEL is only possible for an outgoing call that has not been
    // answered yet.
    if (sessionData == null) {
      return false;
    } else if (sessionData.isSessionActive()) {
      return false;
    } else if (!sessionData.isLocallyInitiated()) {
      return false;
    } else {
      try {
        String user = sessionData.getRemoteUserDisplayName();
        if (user == null) {
          user = sessionData.getRemoteUser();
        }
        ClientTransaction inviteTransaction = (ClientTransaction) sessionData.getLastTransaction();
        // The CANCEL is derived from the pending INVITE client transaction, which must be the
        // session's last transaction.
        Request cancel = inviteTransaction.createCancel();
        ClientTransaction cancelTransaction = sipProvider.getNewClientTransaction(cancel);
        cancelTransaction.sendRequest();

        if (gui != null) {
          gui.postSentMessage(cancel.toString());
          gui.updateStatus("Cancelling call to " + user + " at "
                         + sessionData.getRemoteAddress());
        } else {
          System.out.println("Sent message:");
          System.out.println("-------------------------------------");
          System.out.println(cancel.toString());
          System.out.println("-------------------------------------");
          System.out.println("-------------------------------------");
          System.out.println("Cancelling call to " + user + " at "
                            + sessionData.getRemoteAddress());
          System.out.println("-------------------------------------");
        }
        // The session is not cleared here.
        return true;
      } catch (ClassCastException cce) {
        if (gui != null) {
          throw(cce);
        } else {
          System.out.println("Could not send message! Session not canceled!");
          cce.printStackTrace();
          return false;
        }
      } catch (SipException se) {
        if (gui != null) {
          throw(se);
        } else {
          System.out.println("Could not send message! Session not canceled!");
          se.printStackTrace();
          return false;
          }
        }
      }
    }
  }

/**
 * A PRACK will be send in order to acknowledge a reliable provisional response.
 * PRACK, like all other requests, are sent inside the newly created dialog.
 * @param sdpContent a string containing this request's SDP content; if null then no
 * content will be sent.
 */
 public void sendPRACK(String sdpContent, ResponseEvent responseEvent) throws SipException {

  // THE RESPONSE:
  Response response = responseEvent.getResponse();

  // THE DIALOG:
  if (sessionData == null) {
    // Both the session and its dialog must exist, otherwise SipException is thrown before anything
    // is built.
    throw new SipException("PRACK can only be sent after an initial request!");
  }
  if (sessionData.getDialog() == null) {
    throw new SipException("PRACK can only be sent after a reliable"
                              + "provisional response has been received!");
  }

   try {
     // THE REQUEST-URI: the remote URI with TCP transport
     SipURI     requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
     requestURI.setTransportParam(ListeningPoint.TCP);
     // removeParameter acts on the URI object that the stored remote address returns.
     SipURI remoteSipURI = (SipURI) sessionData.getRemoteAddress().getURI();
     remoteSipURI.removeParameter("transport");
     Address remoteAddress = addressFactory.createAddress ((URI)remoteSipURI);

     // THE TO-HEADER: the remote address and the remote tag
     ToHeader toHeader = headerFactory.createToHeader(remoteAddress, sessionData.getDialog().getRemoteTag());

     // THE FROM-HEADER: the local address and the local tag
     // We need to hold the fromTag to make this a dialog request
    FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(),
                                                            sessionData.getDialog().getLocalTag());

     // THE VIA-HEADER:
     String transport = sipProvider.getListeningPoint().getTransport();
     ViaHeader  viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
                                                          sipProvider.getListeningPoint().getPort(),
                                                          transport, Utils.generateBranchId());

     // THE CALL-ID HEADER (uniquely identifies the whole call):
     CallIdHeader callIdHeader = sessionData.getCallIdHeader();

     // THE CSEQ-HEADER: the number is incremented for every new method
     // but not for re-transmissions.
     // Its method is PRACK:
     CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, Request.PRACK);

		 // THE RACK-HEADER:
		 CSeqHeader cseqHeader = (CSeqHeader) response.getHeader("CSeq");
		 String method = cseqHeader.getMethod();
		 int sequence = cseqHeader.getSequenceNumber();

		 // The provisional response must carry an RSeq header, otherwise reading its sequence
		 // number throws NullPointerException, which is not caught here.
		 RSeqHeader rseqHeader = (RSeqHeader) response.getHeader("RSeq");
		 int RSequence = rseqHeader.getSequenceNumber();

		 // RAck repeats the provisional response's RSeq, then its CSeq number and method. A 183
		 // carrying "RSeq: 1" and "CSeq: 1 INVITE" yields "RAck: 1 1 INVITE".
		 RAckHeader rackHeader = headerFactory.createRAckHeader(RSequence, sequence, method);

		 ArrayList viaHeaders = new ArrayList();
     viaHeaders.add(viaHeader);

     // THE MAX-FORWARDS HEADER is created inline
     Request prack = messageFactory.createRequest(requestURI,
                                              Request.PRACK,
                                              callIdHeader,
                                              cSeqHeader,
                                              fromHeader,
                                              toHeader,
                                              viaHeaders,
                                              headerFactory.createMaxForwardsHeader(70));


     // With SDP, the length and type follow the content. Without SDP, Content-Length is set to 0
     // so the PRACK is explicitly empty.
     ContentLengthHeader    contentLengthHeader = null;
     if (sdpContent != null) {
       contentLengthHeader =
                                headerFactory.createContentLengthHeader(
                                              sdpContent.length());
       ContentTypeHeader      contentTypeHeader =
                                headerFactory.createContentTypeHeader( "application",
                                                                       "sdp");
       prack.setContentLength( contentLengthHeader );
       prack.setContent( sdpContent, contentTypeHeader );
     }
		 prack.addHeader(rackHeader);
		 if (contentLengthHeader != null) {
       prack.setContentLength(contentLengthHeader);
     } else {
       // As the PRACK does not have to be sent with SDP I set the Content-Length to 0
       contentLengthHeader = headerFactory.createContentLengthHeader(0);
       prack.setContentLength(contentLengthHeader);
     }
     prack.addHeader(contentLengthHeader);

     ClientTransaction prackTransaction = sipProvider.getNewClientTransaction(prack);

     // Create Route headers from the Record-Route headers of the response, in reverse order
     Dialog dialog = prackTransaction.getDialog();
     if (prack.getHeader("Route") == null) {
       ListIterator recordRouteHeaders = response.getHeaders("Record-Route");
       if (recordRouteHeaders != null) {
         Vector v = new Vector();
         while (recordRouteHeaders.hasNext()) {
           v.addElement((RecordRouteHeader)recordRouteHeaders.next());
         }
         // Record-Route entries are copied into Route headers in reverse order, which is how the
         // calling side derives its route set. Record-Route P1, P2 becomes Route P2, P1. This only
         // happens when the PRACK has no Route header yet.
         for (int k = (v.size() - 1); k >= 0; k--) {
           RouteHeader routeHeader = headerFactory.createRouteHeader(((RecordRouteHeader)v.elementAt(k)).getAddress());
           prack.addHeader(routeHeader);
         }
       }
     }

     // With a dialog, the request goes out through it. Otherwise it is sent directly on its client
     // transaction.
     if (dialog != null) {
       dialog.sendRequest(prackTransaction);
     } else {
       prackTransaction.sendRequest();
     }

     if (gui != null) {
       gui.postSentMessage(prack.toString());
     } else {
       System.out.println("Sent message:");
       System.out.println("-------------------------------------");
       System.out.println(prack.toString());
       System.out.println("-------------------------------------");
     }

     } catch (InvalidArgumentException iae) {
       // Header construction errors are printed and converted to SipException, so callers only
       // handle SipException.
       iae.printStackTrace();
       throw new SipException("Invalid header value!");
     } catch (ParseException pe) {
       pe.printStackTrace();
       throw new SipException("Invalid header value!");
     }
   }

/**
 * UPDATE, like all other requests, are sent inside the newly created dialog.
 * @param sdpContent a string containing this request's SDP content; if null then no
 * content will be sent.
 */
 public void sendUPDATE(String sdpContent) throws SipException {

  // THE DIALOG:
  if (sessionData == null) {
    // UPDATE needs the session and its dialog, which exists after a reliable provisional response
    // or a final answer.
    throw new SipException("UPDATE can only be sent after an initial request!");
  }
  if (sessionData.getDialog() == null) {
    throw new SipException("UPDATE can only be sent after a reliable"
                              + "provisional response has been received!");
  }

   try {
     // THE REQUEST-URI: the remote URI with TCP transport
     SipURI     requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
     // Same URI handling as sendPRACK: the Request-URI copy uses TCP, and To uses the remote URI
     // without its transport parameter.
     requestURI.setTransportParam(ListeningPoint.TCP);
     SipURI remoteSipURI = (SipURI) sessionData.getRemoteAddress().getURI();
     remoteSipURI.removeParameter("transport");
     Address remoteAddress = addressFactory.createAddress ((URI)remoteSipURI);

     // THE TO-HEADER: the remote address and the remote tag
     ToHeader toHeader = headerFactory.createToHeader(remoteAddress, sessionData.getDialog().getRemoteTag());

     // THE FROM-HEADER: the local address and the local tag
     // We need to hold the fromTag to make this a dialog request
    FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(),
                                                            sessionData.getDialog().getLocalTag());

     // THE VIA-HEADER:
     String transport = sipProvider.getListeningPoint().getTransport();
     ViaHeader  viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
                                                          sipProvider.getListeningPoint().getPort(),
                                                          transport, Utils.generateBranchId());

     // THE CALL-ID HEADER (uniquely identifies the whole call):
     CallIdHeader callIdHeader = sessionData.getCallIdHeader();

     // THE CSEQ-HEADER: the number is incremented for every new method
     // but not for re-transmissions.
     // Its method is UPDATE:
     CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, Request.UPDATE);

     ArrayList viaHeaders = new ArrayList();
     viaHeaders.add(viaHeader);

     // THE MAX-FORWARDS HEADER is created inline
     Request update = messageFactory.createRequest(requestURI,
                                              Request.UPDATE,
                                              callIdHeader,
                                              cSeqHeader,
                                              fromHeader,
                                              toHeader,
                                              viaHeaders,
                                              headerFactory.createMaxForwardsHeader(70));


     // Without SDP, Content-Length is 0.
     ContentLengthHeader    contentLengthHeader = null;
     if (sdpContent != null) {
       contentLengthHeader =
                                headerFactory.createContentLengthHeader(
                                              sdpContent.length());
       ContentTypeHeader      contentTypeHeader =
                                headerFactory.createContentTypeHeader( "application",
                                                                       "sdp");
       update.setContentLength( contentLengthHeader );
       update.setContent( sdpContent, contentTypeHeader );
     }
     if (contentLengthHeader != null) {
       update.setContentLength(contentLengthHeader);
     } else {
       // As the UPDATE does not have to be sent with SDP I set the Content-Length to 0
       contentLengthHeader = headerFactory.createContentLengthHeader(0);
       update.setContentLength(contentLengthHeader);
     }
     update.addHeader(contentLengthHeader);

     ClientTransaction updateTransaction = sipProvider.getNewClientTransaction(update);

     // CREATE ROUTE HEADERS
     Dialog dialog = updateTransaction.getDialog();
     // Route headers are added only when the request has none yet.
     if (update.getHeader("Route") == null) {
       Vector routeSet = sessionData.getRouteSet();
       // The stored route set is used in its stored order, without the reversal applied in
       // sendPRACK. Every element must be a RecordRouteHeader, or the cast throws
       // ClassCastException.
       for (int k =0; k < routeSet.size(); k++) {
         RouteHeader routeHeader = headerFactory.createRouteHeader(((RecordRouteHeader)routeSet.elementAt(k)).getAddress());
         update.addHeader(routeHeader);
       }
     }

     // Same dispatch as sendPRACK: through the dialog when there is one, otherwise directly on the
     // transaction.
     if (dialog != null) {
       dialog.sendRequest(updateTransaction);
     } else {
       updateTransaction.sendRequest();
     }

     if (gui != null) {
       gui.postSentMessage(update.toString());
     } else {
       System.out.println("Sent message:");
       System.out.println("-------------------------------------");
       System.out.println(update.toString());
       System.out.println("-------------------------------------");
     }

     } catch (InvalidArgumentException iae) {
       iae.printStackTrace();
       throw new SipException("Invalid header value!");
     } catch (ParseException pe) {
       pe.printStackTrace();
       throw new SipException("Invalid header value!");
     }
}

/**
 * Sends a re-INVITE inside the established dialog.
 * @param sdpParameters the SDP content; if null then the one set via
 * setSdpParameters(String) is used, if any.
 */
public void sendReInvite(String user, String displayName, String sdpParameters) throws SipException {

  // A re-INVITE needs an established dialog, because the dialog supplies Call-ID, tags and CSeq.
  if (sessionData == null || sessionData.getDialog() == null) {
    throw new SipException("A re-INVITE can be sent only after the dialog has been"
                           + "established!");
  } else {
    try {
      // Create request from dialog:
      Request reInvite = sessionData.getDialog().createRequest(Request.INVITE);
      // Set the Request-URI from the URI of the remote address, without its display name or
      // enclosing angle brackets, so "Bob <sip:bob@host:5060>" gives "sip:bob@host:5060":
      String reqURI = sessionData.getRemoteAddress().getURI().toString();
      SipURI     requestURI = (SipURI) addressFactory.createURI(reqURI);
      reInvite.setRequestURI(requestURI);
      String transport = sipProvider.getListeningPoint().getTransport();
      // The Via-header:
      ViaHeader  viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
                                                          sipProvider.getListeningPoint().getPort(),
                                                          transport, Utils.generateBranchId());
      // setHeader replaces the Via that createRequest produced with one carrying a fresh branch
      // id.
      reInvite.setHeader(viaHeader);

      // Add Require header for183/PRACK support:
      RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
      // The re-INVITE again demands 100rel, so any provisional responses to it must be
      // acknowledged.
      reInvite.addHeader(requireHeader);

      // Add an Allow-Header for the UPDATE method:
      AllowHeader allowHeader = headerFactory.createAllowHeader(Request.UPDATE);
      reInvite.addHeader(allowHeader);

      // Now we need to add the contact header ...
      SipURI     contactURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
      // The Contact transport follows the listening point, unlike placeCall, which always uses
      // TCP.
      contactURI.setTransportParam(transport);
      Address    contactAddress = addressFactory.createAddress(displayName, contactURI);
      // Here we need to specify the local port.
      contactURI.setPort(sipProvider.getListeningPoint().getPort());
      ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);

      reInvite.addHeader(contactHeader);

      // Remove previous Route-Headers and create Route-Headers for the re-INVITE:
      reInvite.removeHeader("Route");
      // Route headers from createRequest are removed first so the stored route set is not added
      // twice. The stored set is used in its stored order.
      Vector routeSet = sessionData.getRouteSet();
      for (int i=0; i < routeSet.size(); i++) {
        RecordRouteHeader recordRouteHeader = (RecordRouteHeader) routeSet.elementAt(i);
        RouteHeader routeHeader = headerFactory.createRouteHeader(recordRouteHeader.getAddress());
        reInvite.addHeader(routeHeader);
      }

      // SDP precedence is the argument, then the stored default. Without either, no body is
      // attached.
      if (sdpParameters != null) {
        ContentLengthHeader    contentLengthHeader =
                                  headerFactory.createContentLengthHeader(
                                                sdpParameters.length());
        ContentTypeHeader      contentTypeHeader =
                                  headerFactory.createContentTypeHeader( "application",
                                                                         "sdp");
        reInvite.setContentLength( contentLengthHeader );
        reInvite.setContent( sdpParameters, contentTypeHeader );
      } else if (this.sdpParameters != null) {
        ContentLengthHeader    contentLengthHeader =
                                  headerFactory.createContentLengthHeader(
                                                this.sdpParameters.length());
        ContentTypeHeader      contentTypeHeader =
                                  headerFactory.createContentTypeHeader( "application",
                                                                         "sdp");
        reInvite.setContentLength( contentLengthHeader );
        reInvite.setContent( this.sdpParameters, contentTypeHeader );
      }
      // Sending the request:
      ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(reInvite);
      // Sent through the dialog so the request belongs to the existing session.
      sessionData.getDialog().sendRequest(clientTransaction);
      if (gui != null) {
        gui.postSentMessage(reInvite.toString());
      } else {
        System.out.println("Sent message:");
        System.out.println("-------------------------------------");
        System.out.println(reInvite.toString());
        System.out.println("-------------------------------------");
      }
    } catch (ParseException pe) {
        pe.printStackTrace();
      throw new SipException("Invalid header value!");
    } catch (InvalidArgumentException iae) {
        iae.printStackTrace();
      throw new SipException("Invalid header value!");
    }
  }
}

protected  SipProvider   		getSipProvider() {

  return sipProvider;
}
protected  SipStack               getSipStack() {

  return sipStack;
}
protected  AddressFactory         getAddressFactory() {

  return addressFactory;
}
protected  MessageFactory         getMessageFactory() {

  return messageFactory;
}
protected  HeaderFactory          getHeaderFactory() {

  return headerFactory;
}
public  void                      setSessionData(SessionData sessionData) {

  this.sessionData = sessionData;
}
public  SessionData               getSessionData() {

  return sessionData;
}
public  void                      setSdpParameters(String sdpParameters) {

  this.sdpParameters = sdpParameters;
}
public  String                    getSdpParameters() {

  return sdpParameters;
}

/**
 * Shows an error dialog and terminates the application.
 */
public void exit(Component parentComponent, String errorMessage, String errorTitle) {
  // The message dialog is modal, so the process exits with status 501 only after the user closes
  // it.
  JOptionPane.showMessageDialog(parentComponent, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
  System.exit(501);
}

}
