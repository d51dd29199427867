package matrix.deck.eai;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of an HTTP request and finds the server it is meant for in its Host header.
 */
public class HttpRequestParser
{
  private String serverAddress;
  private String serverPort;

  /**
   * Reads the request's header lines, up to the blank line that ends them.
   */
  public HttpRequestParser(InputStream request) throws IOException
  {
    String line;

    while ((line = readLine(request)) != null && line.length() > 0)
    {
      if (line.regionMatches(true, 0, "Host:", 0, 5))
      {
        String host = line.substring(5).trim();
        int colon = host.lastIndexOf(':');

        if (colon == -1)
        {
          serverAddress = host;
          serverPort = "80";
        }
        else
        {
          serverAddress = host.substring(0, colon);
          serverPort = host.substring(colon + 1);
        }
      }
    }
  }

  /** One line of the stream, without its line end; null at the end of the stream. */
  static String readLine(InputStream in) throws IOException
  {
    StringBuffer line = new StringBuffer();
    int c = in.read();

    if (c == -1)
      return null;

    while (c != -1 && c != '\n')
    {
      if (c != '\r')
        line.append((char) c);
      c = in.read();
    }
    return line.toString();
  }

  /**
   * @return The server's host from the Host header, or null if there is none.
   */
  public String getServerAddress()
  {
    return serverAddress;
  }

  /**
   * @return The server's port from the Host header (80 if it names none), or null if there is
   * no Host header.
   */
  public String getServerPort()
  {
    return serverPort;
  }
}
