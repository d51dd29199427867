package matrix.deck.eai;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Enables to send a request to a server via HTTP and get response to it.
 */

public class ServiceRequestInitiator
{
  /**
   * The object from which the request has originated.
   */
  private ServiceHandling serviceMatchingClient;
  
  /**
   * The file where request is stored.
   */
  private String requestFile;
  
  private Transceiver requestSender;
  private Socket socket;
  private InputStream socketInput;
  private OutputStream socketOutput;
  
  /**
   * This flag is used to enable the employment of HTTP protocol in 
   * Matrix client.
   */
  private boolean sendOverHttp;
  
  /**
   * All the parameters are assumed to be ready (i.e. not equal to 
   * null).
   *
   * @param requestFile Represents the complete pathname of the file contaning 
   * the request.
   *
   * @param sendOverHttp If set to false, the request is not sent over HTTP.
   */
  public ServiceRequestInitiator(ServiceHandling serviceMatchingClient, 
    String requestFile, boolean sendOverHttp)
  {
    this.serviceMatchingClient = serviceMatchingClient;
    this.requestFile = requestFile;
    this.sendOverHttp = sendOverHttp;
  }
  
  public void run()
  {
    FileInputStream httpRequest = null;
    String serverAddress = null;
    String serverPort = null;
    
    try
    {  
      //Open the request file.
      System.out.println("\nThe request to be sent to the server: \n" 
        + requestFile);
      httpRequest = new FileInputStream(requestFile);
      
      //Retrieve the server's address.
      HttpRequestParser requestParser = new HttpRequestParser(httpRequest);
      serverAddress = requestParser.getServerAddress();
      serverPort = requestParser.getServerPort();
      
      if (serverAddress == null || serverPort == null)
      {
        System.out.println("Couldn't find the server's address in the properties" +
          " file!");
        serviceMatchingClient.closeFile(httpRequest);
        return;
      }
    }
    catch (FileNotFoundException fnfe)
    {
      System.out.println("Couldn't find the request file!");
      return;
    }
    catch (IOException ioe)
    {
      System.out.println("Error reading the request file!");
      serviceMatchingClient.closeFile(httpRequest);
      return;
    }
    
    //Open the socket and start sending the request to the server.
    System.out.println("Sending service request to the NVR content server....");
    
    try
    {
      socket = new Socket(InetAddress.getByName(serverAddress), (new Integer(serverPort)).intValue());
      socket.setKeepAlive(true);
      
      System.out.print("\nDSAM Client's socket opened to " + 
        socket.getInetAddress().getHostName());
      System.out.println(":" + socket.getPort()); 
      
      socketOutput = socket.getOutputStream();
      System.out.println("\tSocket output stream opened");
      socketInput = socket.getInputStream();
      System.out.println("\tSocket input stream opened");      
       
      requestSender = new Transceiver(serviceMatchingClient, socketInput, socketOutput, httpRequest);
      
      if (sendOverHttp)
      {
        //The request has to be sent to the server.
        requestSender.run();
      }
      
      closeSocket();
      serviceMatchingClient.closeFile(httpRequest);
    }
    catch (UnknownHostException uhe)
    {
      uhe.printStackTrace();
      System.out.println("The server's IP address could not be determined!");
      serviceMatchingClient.closeFile(httpRequest);
      return;
    }
    catch (IOException | NumberFormatException ioe)
    {
      ioe.printStackTrace();
      closeSocket();
      serviceMatchingClient.closeFile(httpRequest);
      return;
    }
  }
  
  private void closeSocket()
  {
    try
    {
      if (socketInput != null)
        socketInput.close();
        
      if (socketOutput != null)
        socketOutput.close();
        
      if (socket != null)
        socket.close();
      
      socket = null;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
  }
}
