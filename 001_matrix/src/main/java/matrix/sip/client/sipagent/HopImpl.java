package matrix.sip.client.sipagent;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Hop;

/**
 * This class is the implementation of the <code>Hop</code> interface.
 * It is used by the <code>ToProxyRouter</code>.
 *
 */

public class HopImpl implements Hop {

	
	/**
	 * The host.
	 */
	private String host;

	/**
	 * The port.
	 */
	private int port;

	/**
	 * The transport.
	 */
	private String transport;
	
	/**
	 * Constant for the UDP transport.
	 */
	public static final String UDP = "UDP";
	
	/**
	 * Constant for the TCP transport.
	 */
	public static final String TCP =  "TCP";
	

/**
 * The constructor used by the <code> ToProxyRouter </code> when parsing the
 * outbound proxy string. The format of 
 * the parameter <code> hop </code> can be:
 * - host (default port, default transport)
 * - host:port (default transport)
 * - host/transport (default port)
 * - host:port/transport (both present)
 * - [IPv6 address] (default port, default transport)
 * 
 * The following is considered to be valid:
 * - 203.0.113.10:9999 (present port),
 * - 203.0.113.10/TCP (present transport),
 * - 203.0.113.10:9999/TCP (both present),
 * - 203.0.113.10 (port and transport absent),
 * - [1080::8:800:200C:417A]:9999 (IPv6 + present port), 
 * - [1080::8:800:200C:417A]/TCP (IPv6  + present transport),
 * - [1080::8:800:200C:417A]:9999/TCP (IPv6  + both present),
 * - [1080::8:800:200C:417A] (IPv6  + port and transport absent).
 *
 * A <code> InvalidArgumentException </code> exception is thrown if
 * the argument <code> hop </code> is <code> null </code> or empty, the
 * port number is invalid or out of the range [1024; 65535], or the
 * transport is neither UDP nor TCP.
 *
 * @param		hop A <code> String </code> containing a hop.
 * @throws		InvalidArgumentException
 */
	
public HopImpl (String hop) throws InvalidArgumentException {
	
	// Set only when a second ':'-separated token is found in the plain host form; it decides
	// whether the text after ':' is read as port and transport.
	boolean portSpecified = false;
	String portandtrans = null;
	
	if (hop != null) {
		if (!hop.equals("")) {
			
			// Any '[' sends the hop down the bracketed IPv6 path; it must be the first character
			// and a ']' must be present, or the hop is rejected.
			if (hop.indexOf('[') != -1) {
				
				// It's the host part of an IPv6 address.
				if (hop.indexOf(']') != -1 && hop.indexOf('[') == 0) {
					
					// Yes it is.
					host = hop.substring(0, hop.indexOf(']') + 1);
					
					//If there is other informations besides the IPv6 address...					
					if (hop.length() > hop.indexOf(']') + 1) {
						// Everything after ']', e.g. ":9999/TCP" or "/TCP".
						portandtrans = 
							hop.substring(hop.indexOf(']') + 1, hop.length());
						
						if (portandtrans.indexOf(':') != -1) {
							
							// Drops everything up to the first ':', so ":9999/TCP" becomes
							// "9999/TCP", giving port 9999 and transport "TCP".
							portandtrans = 
								portandtrans.substring
								(portandtrans.indexOf(':') + 1, 
									portandtrans.length() );										
																						
							StringTokenizer tokenizer = new StringTokenizer (portandtrans, "/");
					
							// We extract the port number
							try {
								port = Integer.valueOf(tokenizer.nextToken()).intValue();
							} catch (NumberFormatException nfe) {
								// A non-numeric port is reported as InvalidArgumentException, like
								// the other format errors.
								throw new InvalidArgumentException("Port number is invalid");
							}
							
							// And the transport	
							try {
								transport = tokenizer.nextToken();			
							} catch (NoSuchElementException nsee) {
								// There is no transport information on the interface, use the default one.
								transport = UDP;
							}
						} else {
							
							// There is a transport information on the string, not a port number.
							port = 5060;
							// With no ':' the first character is taken to be the '/' separator and
							// removed: "/TCP" gives "TCP".
							transport = portandtrans.substring(1, portandtrans.length());
						}	
					} else {	
						
						// Nothing is present besides the IPv6 address, use default port and transport.
						port = 5060;
						transport = UDP;
					}
				} else {
				
					// That's not a valid IPv6 address format.
					throw new InvalidArgumentException("Invalid format for IPv6 address!");
				}	
			} else { // It's pure IPv4 address (host or domain).
				
				//Let's find if there is port information.
				if (hop.indexOf(':') != hop.lastIndexOf(':')) {
				
					// Nothing to be done, it's the IPv6 notation, so we have a default port and transport.
					
					// Default port.
					port = 5060;
					
					// Two or more colons without brackets mean a bare IPv6 address, so the port
					// cannot be given. "1080::8:800:200C:417A/TCP" gives host
					// "[1080::8:800:200C:417A]", port 5060 and TCP.
					StringTokenizer tokenizer = new StringTokenizer (hop, "/");
			
					// We extract the host (no port informations present)
					host = '[' + tokenizer.nextToken() + ']';
					
					// And the transport	
					try {
						transport = tokenizer.nextToken();			
					} catch (NoSuchElementException nsee) {
						// There is no transport information on the interface, use the default one.
						transport = UDP;
					}
				} else { // It's an ordinary IPv4 host or domain.
					
					//Let's extract the host information and set a marker to know later if
					//a port was present in the string.
					StringTokenizer tokenizer = new StringTokenizer (hop, ":");
					try {
						// StringTokenizer skips empty tokens, so a hop made only of ':' yields no
						// host token.
						host = tokenizer.nextToken();
					} catch (NoSuchElementException nsee) {
						throw new InvalidArgumentException("Hop mustn't be \":\"");
					}
					
					// Next token can be a port or a transport. We don't know.
					try {
						portandtrans = tokenizer.nextToken();
						portSpecified = true;
					} catch (NoSuchElementException nsee) {
						// There was no port nor transport so we'll use the default port.
						port = 5060;
					}
					
					if (!portSpecified) { // No port number was found.
					
						//And now let's try to extract transport information.
						tokenizer = new StringTokenizer (host, "/");
						
						// The next token is the host.
						host = tokenizer.nextToken();
						
						// Transport stuff.
						try {
							transport = tokenizer.nextToken();			
						} catch (NoSuchElementException nsee) {
							// There is no transport information on the interface, we'll use the default one.
							transport = UDP;
						}
					} else { // We found a port number in the string.
					
						tokenizer = new StringTokenizer (portandtrans, "/");
					
						// We extract the port number
						try {
							port = Integer.valueOf(tokenizer.nextToken()).intValue();
						} catch (NumberFormatException nfe) {
							throw new InvalidArgumentException("Port number is invalid");
						}
									
						// And the transport	
						try {
							transport = tokenizer.nextToken();			
						} catch (NoSuchElementException nsee) {
							// There is no transport information on the interface, use the default one.
							transport = UDP;
						}
					} // End of tests fo port numbers.
				} // End of tests for pure IPv4.
			} // End of tests for IPv6 and IPv4.
		} else { // String hop was empty.
			throw new InvalidArgumentException("Hop mustn't be empty");
		}
	} else { // String hop was null.
		throw new InvalidArgumentException("Hop mustn't be null");
	} 	
	
	// Runs after every parse path, so the default 5060 passes; the exception still stops the
	// object from being built.
	if (port < 1024 || port > 65535) {
		throw new InvalidArgumentException("Port number out of range");
	}	
	
	// The comparison ignores case, but the transport keeps the case it was given, so "tcp" is
	// stored as "tcp".
	if (!transport.equalsIgnoreCase(UDP) && !transport.equalsIgnoreCase(TCP)) {
		throw new InvalidArgumentException("Transport not suppported");
	}	
}

/**
 * Creates a hop from its separate parts.
 *
 * A <code> InvalidArgumentException </code> exception is thrown if
 * the port number is out of the range [1024; 65535] or the transport
 * is neither UDP nor TCP.
 *
 * @param		host host address.
 * @param		port port number.
 * @param		transport transport.
 * @throws		InvalidArgumentException
 */
	
public HopImpl (String host, int port, String transport) 
throws InvalidArgumentException {

	// The transport must not be null, because the check below dereferences it.
	this.host = host;
	this.port = port;
	this.transport = transport;
	
	if (port < 1024 || port > 65535) {
		throw new InvalidArgumentException("Port number out of range");
	}	
	
	if (!transport.equalsIgnoreCase(UDP) && !transport.equalsIgnoreCase(TCP)) {
		throw new InvalidArgumentException("Transport not suppported");
	}			
	
}

/**
 * Gets the host address.
 *
 * @return		<code>String</code> The host address
 */
public String getHost() {
	return host;
}

/**
 * Gets the port number.
 *
 * @return		<code>int</code> The port number
 */
public int getPort() {
	return port;
}

/**
 * Gets The transport that must be used to contact the proxy (or other
 * component).
 *
 * @return		<code>String</code> The transport.
 */
public String getTransport() {
	return transport;
}


}
