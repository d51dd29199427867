package matrix.sip.client.sipagent;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a <code> String </code> containing XML tags and puts it in a DOM
 * <code> Document </code> object.
 * 
 */

public class ProfileManager {

	

	
	
	/**
	 * This method is called to transform the <code> String </code> of the body
	 * of the message into a <code> Document </code> object.
	 * It returns <code> null </code> if the string contains no XML header.
	 *
	 * @param   string a <code> String </code> containing tags.
	 * @return  <code>Document</code> a <code> Document </code> object.
	 * @throws 	<code>IOException</code> 
	 * @throws 	<code>SAXException</code> 
	 * 
	 */
	
	public Document stringToDocument(String string) 
	throws
		java.io.IOException,
		org.xml.sax.SAXException
	{
		// Returns null unless the exact tag <?xml version="1.0"?> appears; a declaration with an
		// encoding attribute or extra spaces does not match.
		Document document = null;
		StringReader stringReader = new StringReader(string);
		String header = new String();
		boolean foundHeader = false;
		// Remember the position of the character about to be read.
		stringReader.mark(1);
		int charRead = stringReader.read();
		while(!foundHeader && (charRead != -1)){
			if (charRead == '<'){
				// Get all characters up to the closing '>' or end of
				// stream; each tag is compared on its own text.
				header = "";
				charRead = stringReader.read();
				while(charRead != -1 && charRead !='>'){
					header += (char)charRead;
					charRead = stringReader.read();
				}
						
				if (charRead == '>' && 
					header.compareTo("?xml version=\"1.0\"?") == 0) 
				{
					foundHeader = true;
				}
			}
			
			// The mark is not moved once the header is found, so it stays on the '<' that opens
			// the declaration.
			if(!foundHeader){
				stringReader.mark(1);
			}
				
			charRead = stringReader.read();	
		}
		
		if(foundHeader){
			// Rewinds to the declaration's '<', so text before it is not parsed.
			stringReader.reset();
			
			// Parse and return it.
			DOMParser parser = new DOMParser();
			// External entities are replaced by empty content.
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId)
						throws SAXException, IOException {
					// An empty source replaces every external entity and DTD, so nothing outside
					// the string is loaded.
					return new InputSource(new StringReader(""));
				}
			});
			parser.parse(new InputSource(stringReader));
		
			document = parser.getDocument();
		}
		try{		
			stringReader.close();
		}
		catch(NullPointerException npe){
			System.out.println("There was a problem closing a stream.\n" +
							"\tContinuing...\n");
		}
		return document;
	}
	
}
