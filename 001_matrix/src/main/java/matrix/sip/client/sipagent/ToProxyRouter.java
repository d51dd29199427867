package matrix.sip.client.sipagent;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.message.Request;

/**
 * 
 * This class is the implementation of the <code>Router</code> interface for
 * the proxy routing: every request is sent to the outbound proxy.
 * 
 */ 

public class ToProxyRouter implements Router {
	/**
	 * The hop. Note that only one hop is allowed at the same time.
	 */
	private Hop outboundProxy;
	/**
	 * The SipStack associated with the ToProxyRouter.
	 */
	private SipStack sipStack;
	
	/**
	 * The constructor. Creates a <code> HopImpl </code> that
	 * can be provided by the <code> getOutboundProxy() </code> method to
	 * whomever calls it.
	 * A <code> InvalidArgumentException
	 * </code> exception is thrown if the String <code> outboundProxy </code>
	 * is <code> null </code>, empty or is not well formated. Valid format is
	 * described in the <code> HopImpl </code> class documentation. In case an 
	 * exception has been thrown, the <code> HopImpl </code> is not created.
	 * 
	 * @param sipStack
	 * @param outboundProxy
	 * @throws InvalidArgumentException
	 */
	public ToProxyRouter(SipStack sipStack, String outboundProxy) 
		throws InvalidArgumentException {
		
		// Null and empty input get their own messages here; any other format error comes from
		// HopImpl.
		this.sipStack = sipStack;
		if (outboundProxy != null){
			if (outboundProxy.length() > 0){
				// A parse error from HopImpl propagates, so no router exists with an invalid hop.
				this.outboundProxy = new HopImpl(outboundProxy);
			} else {
				throw new InvalidArgumentException("Outbound proxy "
				+ "String mustn't be empty");
			}
		} else {
			throw new InvalidArgumentException("Outbound Proxy String "
			+ "mustn't be null");												
		}
	}
	/**
	 * Implementation of the interface method. 
	 * 
	 * @param request 
	 * @return A <code>ListIterator</code> iterating over a list of
	 * 	<code>javax.sip.address.Hop</code> objects. 
	 */
	
	public ListIterator getNextHops(Request request) {
		// The request is ignored: every request goes to the one outbound proxy.
		LinkedList hops = null;
		
		if (outboundProxy != null){
			hops = new LinkedList();
			hops.add(outboundProxy);
		}
		
		// The constructor either sets outboundProxy or throws, so this always returns a
		// one-element iterator.
		return (hops == null) ? null : hops.listIterator();
	}
	
	/**
	 * Every request goes to the outbound proxy.
	 */
	public Hop getNextHop(Request request) {
		return outboundProxy;
	}

	/**
	 * Gets the outbound proxy hop (host address, port number and transport).
	 *
	 * @return		<code>Hop</code> the outbound proxy
	 */
	public Hop getOutboundProxy() {
		return outboundProxy;
	}
}
