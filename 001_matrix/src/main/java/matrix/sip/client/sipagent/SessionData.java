/*
 * Holds the record for one SIP session: the local and remote addresses, the Call-ID header, the
 * latest transaction, the Dialog, a route set, an active flag, an integer progress state and a
 * service version. The user, host and port getters cast the stored Address URI to SipURI before
 * reading it. The route set is filled by setRouteSet from a response's Record-Route headers and
 * read back with getRouteSet.
 */
package matrix.sip.client.sipagent;

import java.util.ListIterator;
import java.util.Vector;

import javax.sip.Dialog;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.message.Message;
import javax.sip.message.Response;

/**
 * This class is used in order to give information about SIP Dialog
 *
 */
public class SessionData {

	
	private Address localAddress;
	private Address remoteAddress;
	
	private CallIdHeader callIdHeader;
	/**
	 * Starts as the transaction passed to the constructor and is replaced by setLastTransaction.
	 */
	private Transaction lastTransaction;
	
	private boolean isSessionActive = false;
	private boolean isLocallyInitiated;
	
	private Dialog dialog;
	/**
	 * Stays null until setRouteSet receives a response with a non-null Record-Route iterator; it
	 * then holds RecordRouteHeader objects.
	 */
	private Vector routeSet;

	
	/**
	 * Values for state; setState stores any int without checking it against these constants.
	 */
	public static final int STARTING_NEGOTIATION = 0;
	public static final int DOWNLOADING_SCENE = 1;
	public static final int IDLE = 2;
	public static final int CHANGING_SERVICE = 3;
	public static final int STREAMING = 4;
	public static final int CHANGING_RESOURCE = 5;
	public static final int CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE = 6;	
	public static final int CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO = 7;
	public static final int CHANGING_CLIENT_AFTER_IDLE_STEP_ONE = 8;
	public static final int CHANGING_CLIENT_AFTER_IDLE_STEP_TWO = 9;
	
	private int state = STARTING_NEGOTIATION;
	private String serviceVersion;
	
	public SessionData(
			Address localAddress,
			Address remoteAddress,
			CallIdHeader callIdHeader,
			Transaction transaction,
			boolean isLocallyInitiated) {
			this.localAddress = localAddress;
			this.remoteAddress = remoteAddress;
			this.lastTransaction = transaction;
			this.callIdHeader = callIdHeader;
			this.isLocallyInitiated = isLocallyInitiated;	
	}

	public String getRemoteUser() {
		// The cast throws ClassCastException when the remote URI is not a SipURI, in each of the
		// remote getters.
		SipURI sipURI = (SipURI) remoteAddress.getURI();
		return sipURI.getUser();
	}
	
	
	public String getRemoteHost() {
		SipURI sipURI = (SipURI) remoteAddress.getURI();
		return sipURI.getHost();
	}
	
	
	public int getRemotePort() {
		SipURI sipURI = (SipURI) remoteAddress.getURI();
		return sipURI.getPort();		
	}

	
	public String getCallId() {
		return callIdHeader.getCallId();
	}
	
	
	public CallIdHeader getCallIdHeader() {
		return callIdHeader;
	}
	
	
	public Transaction getLastTransaction() {
		return lastTransaction;
	}
	
	
	public void setLastTransaction(Transaction lastTransaction) {
		this.lastTransaction = lastTransaction;
	}
	
	/**
	 * Builds the route set from the Record-Route headers of the response.
	 *
	 * @param response		<code>javax.sip.message.Response</code>
	 */
	
	public void setRouteSet(Response response) {
		ListIterator recordRouteHeaders = 
			((Message) response).getHeaders("Record-Route");
		// When getHeaders returns null, routeSet is left unchanged and keeps any earlier value.
		if (recordRouteHeaders != null) {
			Vector v = new Vector();
			while (recordRouteHeaders.hasNext()) {
				v.addElement((RecordRouteHeader) recordRouteHeaders.next());
			}
	        //reverse order.
	        routeSet = new Vector();
	        // Copies backwards, so Record-Route headers A, B, C in the response give a route set
	        // of C, B, A.
	        for (int k = v.size()-1; k >= 0; k--){
	            routeSet.addElement(v.elementAt(k));	        	
	        }  
		}
	}

	public Vector getRouteSet() {
		return routeSet;
	}
	
	public boolean isSessionActive() {
		return isSessionActive;
	}
	
	
	/**
	 * Only sets the flag; isSessionActive starts false and is changed nowhere else in this class.
	 */
	public void setActive(boolean isActive) {
		isSessionActive = isActive;
	}
	
	
	public boolean isLocallyInitiated() {
		return isLocallyInitiated;
	}
	
	
	public String getRemoteUserDisplayName() {
		return remoteAddress.getDisplayName();
	}
	
	public Dialog getDialog() {
		return dialog;
	}
	
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	
	public String getLocalUser() {
		// Same cast as the remote getters, so a local URI that is not a SipURI throws
		// ClassCastException.
		SipURI sipURI = (SipURI) localAddress.getURI();
		return sipURI.getUser();		
	}
	
	
	public String getLocalUserDisplayName() {
		return localAddress.getDisplayName();
	}
	
	
	public Address getRemoteAddress() {
		return remoteAddress;
	}
	
	
	public Address getLocalAddress() {
		return localAddress;
	}
	
	public int getState() {
		return state;
	}
	
	
	public void setState(int state) {
		this.state = state;
	}
	
	
	/**
	 * Package-private, unlike the other accessors; serviceVersion is null until setServiceVersion
	 * is called.
	 */
	String getServiceVersion() {		
		return serviceVersion;
	}

	
	void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;		
	}
}
