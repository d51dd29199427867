package matrix.deck.eai;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends an HTTP request to the server and saves the body of its response to the client's
 * server file. The client is then told the type of the received content ("wrl", "wml" or
 * "html"), or the error that the server indicated.
 */
public class Transceiver
{
  private ServiceHandling client;
  private InputStream socketInput;
  private OutputStream socketOutput;
  private FileInputStream httpRequest;

  public Transceiver(ServiceHandling client, InputStream socketInput,
    OutputStream socketOutput, FileInputStream httpRequest)
  {
    this.client = client;
    this.socketInput = socketInput;
    this.socketOutput = socketOutput;
    this.httpRequest = httpRequest;
  }

  public void run() throws IOException
  {
    //The request parser has read from the file already: send it from its start.
    httpRequest.getChannel().position(0);
    byte[] request = httpRequest.readAllBytes();
    socketOutput.write(request);
    socketOutput.flush();
    System.out.println("Request sent, " + request.length + " bytes.");

    InputStream in = new BufferedInputStream(socketInput);
    String statusLine = HttpRequestParser.readLine(in);

    if (statusLine == null)
    {
      client.httpResponseReceived("No response from the server");
      return;
    }
    System.out.println("Response: " + statusLine);

    String contentType = "";
    String line;

    while ((line = HttpRequestParser.readLine(in)) != null && line.length() > 0)
    {
      if (line.regionMatches(true, 0, "Content-Type:", 0, 13))
        contentType = line.substring(13).trim().toLowerCase();
    }

    if (client.getServerFile() == null)
      client.setServerFile(ServiceHandling.receiveFile);

    FileOutputStream out = new FileOutputStream(client.getServerFile());
    in.transferTo(out);
    out.close();

    //The status code follows the protocol version in the status line.
    String[] status = statusLine.split(" ", 3);

    if (status.length < 2 || !status[1].startsWith("2"))
      client.httpResponseReceived(statusLine);
    else if (contentType.indexOf("vrml") != -1)
      client.httpResponseReceived("wrl");
    else if (contentType.indexOf("wml") != -1)
      client.httpResponseReceived("wml");
    else if (contentType.indexOf("html") != -1)
      client.httpResponseReceived("html");
    else
      client.httpResponseReceived("Unsupported content type: " + contentType);
  }
}
