package matrix.sip.client.sipagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Holds a file open and returns its full text on each getFileText call.
 */
public class SdpFileReader {
	private FileReader fileReader;
	private BufferedReader bufferedReader;
	public static final String SDP_PARAMETER_SEPARATOR = "\n";
	public static final int SDP_MESSAGE_MAX_LENGTH = 1024;

	public SdpFileReader(String filePath) throws FileNotFoundException,
			IOException {
		
			fileReader = new FileReader(filePath);
			bufferedReader = new BufferedReader(fileReader);
			// Marks the start of the file so getFileText can rewind. The mark holds the whole file
			// (at least 1024 characters), so the reset still succeeds after a full read.
			bufferedReader.mark(Math.max(SDP_MESSAGE_MAX_LENGTH, (int) new File(filePath).length() + 1));
	}

	public SdpFileReader(File file) throws FileNotFoundException, IOException {
		fileReader = new FileReader(file);
		bufferedReader = new BufferedReader(fileReader);
		bufferedReader.mark(Math.max(SDP_MESSAGE_MAX_LENGTH, (int) file.length() + 1));
	}
	
	/**
	 * Return all the lines of the file in a String.
	 * @return The lines of the file, each followed by the separator.
	 * @throws IOException 
	 * @see SDP_PARAMETER_SEPARATOR to take these parameter apart.
	 */
	public String getFileText() throws IOException {		
		StringBuffer fileText = new StringBuffer("");
		String line;

		// Rewinding first makes every call return the whole file, not just what is left.
		bufferedReader.reset();
		
		for (line = bufferedReader.readLine(); line != null; line = bufferedReader
				.readLine()) {
			fileText.append(line);
			// The separator follows every line, the last one included; "\r\n" line endings come
			// out as "\n".
			fileText.append(SDP_PARAMETER_SEPARATOR);
		}
		
		return fileText.toString();
	}
	
	public boolean isSDPFile() throws IOException {
		return true;
	}
}
