package matrix.deck.eai;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.TransactionDoesNotExistException;
import javax.swing.JOptionPane;

import matrix.sip.client.guiSipClient.ClientFrame;
import matrix.sip.client.sipagent.SIPUserAgent;
import matrix.sip.client.sipagent.SIPUserAgentServer;
import matrix.sip.client.sipagent.SdpFileReader;
import matrix.sip.client.sipagent.SessionData;
import matrix.sip.client.sipinitiator.SipInitiator;

/**
 * The class which is the engine of the simple matchmaking matrix client. 
 */

public class ServiceHandling extends Thread implements SipInitiator
{
  /**
   * For starting and stopping SIP user agents.
   */
  private SIPUserAgent sipUserAgent;
  
  /**
   * For listening for incomming calls in user agents.
   */
  private SIPUserAgentServer sipUserAgentServer;
  
  /**
   * This flag indicates if an error has occured in the execution of the 
   * simple matchmaking client. In that case, everything has to exit nicely.
   */  
  private boolean errorFlag = false;
  
  /**
   * The client's GUI, which is used for showing error messages and initializing 
   * service retrieval using SIP.
   */
  public ClientFrame frame;
  
  /**
   * The session data for the incomming call.
   */
  private SessionData inviteSessionData = null;
  
  /**
   * The response received from server.
   */
  private ResponseEvent responseEvent = null;
  
  /**
  * Supports finishing the thread in which the matrix client runs.
  */
  private StartClient startClient = null;
  
  /**
   * Indicates if the final profile is received from the server.
   */
  private volatile boolean finalProfileReceived = false;
  
  private Socket socket = null;
  private Process pr;
  private OutputStream socketOutput = null;
  private InputStream socketInput = null;
  
  /**
   * The DEFAULT file where to save the response from the server.
   */
  public static final String receiveFile = "ReceiveFile";
  
  /**
   * The file where response from the server is saved.
   */
  private String serverFile;
    
  /**************************************************************************
   * The names of profiles (requests) which are used if none is specifed.
   **************************************************************************/
  public static final String MatrixWithTexturesHQ = 
    "GPRS_IPAQ_gallery.txt";
     
  public static final String MatrixWithTexturesLQ = 
    "Matrix_with_textures_LQ.txt";
  
  public static final String MatrixWithoutTexturesHQ = 
    "Matrix_without_textures_HQ.txt"; 
  public static final String MatrixWithoutTexturesLQ = 
    "Matrix_without_textures_LQ.txt"; 
  
  
  public ServiceHandling(StartClient client)    // constructor
  {
    startClient = client;
  }
  
  public ServiceHandling()    // constructor
  { }
    
  /**
   * Creates the GUI for user interaction. It also starts a user agent and a 
   * user agent server for sending and recieving SIP requests and notifications.
   */  
  public void run()
  {    
    //Create and start the SIP User Agent             
    try
    { 
      sipUserAgent = new SIPUserAgent(this, null, 0);           
      sipUserAgentServer = new SIPUserAgentServer(this, sipUserAgent, null);  
      System.out.println("Point 1");
      sipUserAgent.start();
    }
    catch (FileNotFoundException fnfe)
    {
      fnfe.printStackTrace();
      errorFlag = true;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      errorFlag = true;
    }
    catch (ObjectInUseException oiue)
    {
      oiue.printStackTrace();
      errorFlag = true;
    }
    catch (SipException se)
    {
      se.printStackTrace();
      errorFlag = true;
    } 
    
    if (errorFlag)
    {
      //Unable to create or start the SIP user agent. Exit the program.
      System.out.println("Unable to create or start SIP User Agent or " +
        "SIP User Agent Server. Exiting...");
      errorFlag = false;
      System.exit(0);
    }
    
    System.out.println("Point 5");
    frame = new ClientFrame(this); 
    System.out.println("Point 6");
    
    //Busy waiting for final profile to be received.
    while (!finalProfileReceived)  {
    }
    
    startClient.setFinalProfileReceived(true);
  }
  
  public void sipNegotiationFailureHandling()
  {
  }
  
  public void sipNegotiationSuccessHandling()
  {
  }
  
  public void callIncoming(String caller, String sdpParameters)
  {
    responseEvent = null;
    SipNegotiationDialog snd =  
      new SipNegotiationDialog(this, "Call incoming diaog", true, 
      sdpParameters);
    
    //Put the window in the middle of the screen.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension sndSize = snd.getSize();
      
    if (screenSize.getHeight() < sndSize.getHeight())
      sndSize.height = screenSize.height;
      
    if (screenSize.getWidth() < sndSize.getWidth())
      sndSize.width = screenSize.width;

    snd.setLocation((screenSize.width - sndSize.width) / 2,
        (screenSize.height - sndSize.height) / 2);
 
    snd.setVisible(true);
  }
  
  public void negotiationInProgress(String sdpParameters, 
    Vector authorizationToken, String callID, ResponseEvent responseEvent,
    SIPUserAgent sipUserAgent) 
  {   
    this.responseEvent = responseEvent;   
    SipNegotiationDialog snd = new SipNegotiationDialog(this, 
      "Negotiation in progress dialog", true, sdpParameters);

    //Put the window in the middle of the screen.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension sndSize = snd.getSize();
        
    if (sndSize.getHeight() > screenSize.getHeight())
      sndSize.height = screenSize.height;
    
    if (sndSize.getWidth() > screenSize.getWidth())
      sndSize.width = screenSize.width;
    
    snd.setLocation((screenSize.width - sndSize.width) / 2,
        (screenSize.height - sndSize.height) / 2);
    
    snd.setVisible(true);
	}
      
  /**
   * Not implemented.
   *
   * @return always false.
   */
  public boolean establishDialog()
  {
    return false;
  } 
      
  /**
   * Calls for a service via SIP.
   *
   * @param profileFileName The name of the file containing the service 
   * profile.
   *
   * @param serviceSipUri The SIP URI on which the service is hosted. If it's 
   * null, a re-INVITE is sent within the current session.
   */
  public synchronized void accessService(String profileFileName, String serviceSipUri)
  {
    FileInputStream terminalCapAndUserPref = null;
    
    try
    {
      System.out.println("The profile (request) to be sent: " + profileFileName);
      terminalCapAndUserPref = new FileInputStream(profileFileName);
    }
    catch (FileNotFoundException fnfe)
    {
      JOptionPane.showMessageDialog(frame, "Could not find the request file!", 
        "File Not Found", JOptionPane.ERROR_MESSAGE);
      frame.setEnabledjMenuMatrix(true);
      return;
    }
    
    File profileFile; 
    
    try 
    {
      profileFile = new File(profileFileName);
    }
    catch (NullPointerException npe) 
    { 
      npe.printStackTrace(); 
      System.out.println("Pathname argument is null!");
      return;
    }
    
    String profileString; 
    
    try
    { 
      profileString = (new SdpFileReader(profileFile)).getFileText(); 
    }
    catch (FileNotFoundException fnfe) 
    { 
      fnfe.printStackTrace();
      System.out.println("The specified file doesn't exist!");
      return;
    }
    catch (IOException ioe) 
    { 
      ioe.printStackTrace();
      return;
    }
    
    try
    {
      try
      {      
        if (sipUserAgent == null)
        {
          //Start the SIP User Agent & User Agent Server.
          sipUserAgent = new SIPUserAgent(this, null, 0);           
          sipUserAgentServer = new SIPUserAgentServer(this, sipUserAgent, null);  
          sipUserAgent.start(); 
        }
      }
      catch (ObjectInUseException oiue)
      {
        oiue.printStackTrace();
        closeFile(terminalCapAndUserPref);
      }
      catch (SipException se)
      {
        se.printStackTrace();
        closeFile(terminalCapAndUserPref);
      }
      catch (FileNotFoundException fnfe)
      {
        fnfe.printStackTrace();
        closeFile(terminalCapAndUserPref);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        closeFile(terminalCapAndUserPref);
      }
         
      sipUserAgent.setSdpParameters(profileFileName);    
      
      try
      {
        if (serviceSipUri != null)
        {
          sipUserAgent.placeCall(serviceSipUri, "matrixClient",
            "DeepMatrix Client", profileString);
        }
        else 
        {
          //The state changes before the re-INVITE leaves: its 183 may come back at once.
          if (sipUserAgent.getSessionData().getState() == SessionData.STREAMING)
          {
            //Also a re-INVITE request was used to trigger adaptation.
            sipUserAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE);
          }
            
          else if (sipUserAgent.getSessionData().getState() == SessionData.IDLE)
            sipUserAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE);
          else
            System.out.println("Incorrect client STATE!");
          
          sipUserAgent.sendReInvite("matrixClient", "DeepMatrix Client", profileString);
        }
      }
      catch (NullPointerException npe) 
      { 
        npe.printStackTrace(); 
      }
      catch (ClassCastException cce) 
      { 
        cce.printStackTrace(); 
      }
      catch (InvalidArgumentException iae) 
      { 
        iae.printStackTrace(); 
      }
      catch (ParseException pe) 
      { 
        pe.printStackTrace(); 
      }
      catch (SipException se)
      { 
        se.printStackTrace(); 
      }  
      closeFile(terminalCapAndUserPref);
    }
    catch (SecurityException se)
    {
      se.printStackTrace();
      JOptionPane.showMessageDialog(frame, "Insufficient clearance for opening the socket!",
        "Security Exception", JOptionPane.ERROR_MESSAGE);
      closeFile(terminalCapAndUserPref);
      frame.setEnabledjMenuMatrix(true);
    }   
  }
  
  public void closeFile(FileInputStream fis)
  {
    if (fis != null)
    {
      try
      {
        fis.close();
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
  }
  
  /**
   * Terminates current session with SIP with the remote party.
   */
  public void terminateSession()
  {
    try
    {
      sipUserAgent.hangupCall();
      sipUserAgent.setSessionData(null);
    }
    catch (ClassCastException cce) 
    { 
      cce.printStackTrace(); 
      errorFlag = true;
    }
    catch (SipException se)
    { 
      se.printStackTrace(); 
      errorFlag = true;
    }  
    catch (ParseException pe) 
    { 
      pe.printStackTrace(); 
      errorFlag = true;
    }
    catch (InvalidArgumentException iae) 
    { 
      iae.printStackTrace(); 
      errorFlag = true;
    }
    
    if (errorFlag)
    {
      //Unable to terminate the session. Exit the program.
      System.out.println("Unable to terminate the session");
      System.exit(0);      
    }
  }
  
  /**
   * Stores the session data of the incoming call. The first time a copy of 
   * the given session data is made.
   *
   * @param sessionData The session data to be stored.
   */
  public void setInviteSessionData(SessionData sessionData)
  {
    if (inviteSessionData == null)
      inviteSessionData = new SessionData(sessionData.getLocalAddress(), 
        sessionData.getRemoteAddress(), sessionData.getCallIdHeader(), 
          sessionData.getLastTransaction(), sessionData.isLocallyInitiated());
    else
      inviteSessionData = sessionData;
  }
  
  /**
   * @return Session data when inviting another party.
   */
  public SessionData getInviteSessionData()
  {
    return inviteSessionData;
  }
  
  /**
   * @return The client's GUI frame.
   */
  public ClientFrame getFrame()
  {
    return frame;
  }
  
  /**
   * Continues SIP negotiation. In other words sends a request to the another 
   * party whose capabilities is contained in the given string.
   *
   * @param  sdpParameters The SDP parameters of the another party.
   */
  public void continueSIPNegotiation(String sdpParameters)
  {
    try
    {
      if (responseEvent != null)
        sipUserAgent.sendPRACK(sdpParameters, responseEvent);
      
      else
      {
        sipUserAgent.setSessionData(getInviteSessionData());
        sipUserAgent.answerCall(sdpParameters);
      }
    } 
    catch (TransactionDoesNotExistException tdnee)
    {
      tdnee.printStackTrace();
      JOptionPane.showMessageDialog(frame, "Could not send SIP request!", 
        "Transaction Does Not Exist Exception", JOptionPane.ERROR_MESSAGE);
    } 
    catch (ParseException pe) 
    { 
      pe.printStackTrace(); 
      JOptionPane.showMessageDialog(frame, "Could not send SIP request!", 
        "Parse Exception", JOptionPane.ERROR_MESSAGE);
    }
    catch (SipException se)
    { 
      se.printStackTrace(); 
      JOptionPane.showMessageDialog(frame, "Could not send SIP request!", 
        "EIP Exception", JOptionPane.ERROR_MESSAGE);
    }
    catch (InvalidArgumentException iae) 
    { 
      iae.printStackTrace(); 
      JOptionPane.showMessageDialog(frame, "Could not send SIP request!", 
        "Invalid Argument Exception", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Returns if the final profile has been received.
   */
  public boolean isFinalProfileReceived()
  {
    return finalProfileReceived;
  }
  
  public void setFinalProfileReceived(boolean finalProfileReceived)
  {
    this.finalProfileReceived = finalProfileReceived;
  }
  
  /**
   * Called when response from the server has arrived. 
   *
   * @param response The content type of the received file ("wrl", "wml" or 
   * "html"), otherwise the error indicated by the server.
   */
  protected void httpResponseReceived(String response)
  {
    frame.setEnabledjMenuMatrix(true);
    
    if (response.compareTo("wrl") == 0 ||
      response.compareTo("wml") == 0 ||
      response.compareTo("html") == 0)
    {
      //Start the default internet browser and show the file.
      try
      {
        closeSocket();
        System.out.println("Sad bih trebao pokrenuti IE.");       
        FileReader fr = new FileReader(serverFile);
        BufferedReader bf = new BufferedReader(fr);
        
        do
        {
          response = bf.readLine();
          //Without the <HTML> line there is no address to show.
          if (response == null)
          {
            bf.close();
            throw new IOException("No <HTML> line in " + serverFile);
          }
        }
        while (!(response.equals("<HTML>")));
        
        response = bf.readLine();        
        bf.close();
        String error;
          
        if ((error = exec(new String[] {"C:\\PROGRA~1\\INTERN~1\\IEXPLORE", 
          response})) != null)
        {
          JOptionPane.showMessageDialog(frame, "The following error occured " +
            "while executing the command:\n" + error, "Execution Error", 
            JOptionPane.ERROR_MESSAGE);
        }
      }
      
      catch (IOException ioe) 
      { 
        ioe.printStackTrace();
        JOptionPane.showMessageDialog(frame, "Unable to execute command!\n" +
          "Does the file exist?", "I/O Exception", JOptionPane.ERROR_MESSAGE);
      }
      catch (SecurityException se)
      {
        se.printStackTrace();
        JOptionPane.showMessageDialog(frame, "Insufficient clearance for starting " +
          "IE!", "Security Exception", JOptionPane.ERROR_MESSAGE);
      }
    }
    
    else
    {
      JOptionPane.showMessageDialog(frame, "The server has indicated an" + " error!\n" +
          response, "Error Sent from Server", JOptionPane.ERROR_MESSAGE);
      closeSocket();
    }
  }
  
  private String exec(String command) throws IOException, SecurityException        
  {
    StringTokenizer st = new StringTokenizer(command);
    String[] cmdarray = new String[st.countTokens()];
    
    for (int i = 0; st.hasMoreTokens(); i++)
      cmdarray[i] = st.nextToken();
    
    return exec(cmdarray);
  }
  
  private String exec(String[] command) throws IOException, SecurityException        
  {
    String error = new String(), line = null;
    StringBuffer commandText = new StringBuffer();
    
    for (int i = 0; i < command.length; i++)
    {
      if (i > 0)
        commandText.append(' ');
      commandText.append(command[i]);
    }
    
    System.out.println("Executing comand: " + commandText);
    Runtime runt = Runtime.getRuntime();
      
    if (pr != null)
      pr.destroy();
      
    pr = runt.exec(command);
    InputStream in = pr.getErrorStream(); 
      
    //Read whatever is written to the errorStream.
    BufferedReader buf = new BufferedReader(new InputStreamReader(in));
    
    if (buf.ready())
      line = buf.readLine();
      
    if (line != null) 
    { 
      while (line != null)
      { 
        error += line;
        line = buf.readLine();                 
      }
        
      try 
      { 
        buf.close(); 
        in.close(); 
      }
      catch (IOException ioe) 
      { 
        ioe.printStackTrace(); 
      } 
        
      return error;
    }
    
    return null;
  }
  
  protected void closeSocket()
  {
    try
    {
      if (socket != null)
      {
        socket.close();
        socket = null;
      }
      
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    
    try
    {
      if (socketInput != null)
        socketInput.close();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    
    try
    {
      if (socketOutput != null)
        socketOutput.close();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
  }
  
  public String getServerFile()
  {
    return serverFile;
  }
  
  public void setServerFile(String serverFile)
  {
    this.serverFile = serverFile;
  }
}
