/*
 * Checked exception type for the SIP user agent, declaring fields for an error message and title.
 */
package matrix.sip.client.sipagent;

public class SIPUserAgentException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;
	String errorMessage;
	String errorTitle;

	public SIPUserAgentException(String errorMessage, String errorTitle) {
	}

}
