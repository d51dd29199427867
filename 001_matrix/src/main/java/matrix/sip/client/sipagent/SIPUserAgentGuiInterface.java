/*
 * Callbacks through which the SIP user agent drives a user interface: clearing and posting sent
 * and received message text, showing status and error messages, and enabling or disabling call,
 * cancel, answer and hangup controls.
 */
package matrix.sip.client.sipagent;

public interface SIPUserAgentGuiInterface {

	public void clearIncomingMessages();
	public void clearOutgoingMessages();
	public void postSentMessage(String message);
	public void postReceivedMessage(String message);
	public void showErrorMessage(String errorMessage, String errorTitle, boolean fatal);
	public void updateStatus(String status);
	public void callEnabled(boolean enable);
	public void cancelEnabled(boolean enable);
	public void answerEnabled(boolean enable);
	public void hangupEnabled(boolean enable);
	public void answerCall();
	public void hangupCall();
}
