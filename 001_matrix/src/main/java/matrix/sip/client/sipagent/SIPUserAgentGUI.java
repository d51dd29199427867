/*
 * Builds and runs a fixed-size Swing window that drives a SIPUserAgent: the user logs in, picks an
 * SDP file, and places, answers, hangs up or cancels calls, while sent messages, received messages
 * and status lines scroll in three text areas. main centres the frame and keeps it disabled until
 * a port number is accepted. It then stores that port with setPort and calls init, which builds
 * the agent on that port with this frame as its SIPUserAgentGuiInterface and starts it. Button
 * listeners route through the *_actionPerformed handlers to the public call methods, which switch
 * buttons on or off according to the boolean the agent returns. Placing a call reads loginName and
 * displayName, which only a successful login stores. Errors surface as modal dialogs, and the
 * stack, configuration and missing-agent failures end the process with exit code 501.
 */
package matrix.sip.client.sipagent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.TransactionDoesNotExistException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;

/**
 * <p>Title: SIP User Agent GUI</p>
 * <p>Description: SIP User Agent - GUI</p>
 *
 */
public class SIPUserAgentGUI extends JFrame implements SIPUserAgentGuiInterface
{
    /*
     * Swing components
     */
    private static final long serialVersionUID = 1L;	
	/**
	 * Swing components of the frame, all wired into panels and layouts by jbInit; contentPane
	 * stays null until jbInit casts the frame's content pane to a JPanel.
	 */
	JPanel contentPane;
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel callPanel = new JPanel();
    JPanel statusPanel = new JPanel();
    JPanel clearMessagesPanel = new JPanel();
    /**
     * Borders are left null here and only created inside jbInit, so they must not be used before
     * the constructor has run it.
     */
    Border border1;
    Border border2;
    JPanel callControlBtnsPanel = new JPanel();
    JPanel currentStatusPanel = new JPanel();
    JPanel currentStatusLblPanel = new JPanel();
    JLabel currentStatusLabel = new JLabel();
    /**
     * The call-control buttons start disabled in jbInit; after that, only the *Enabled methods and
     * the outcomes of answerCall, hangupCall, cancelCall and the call button change their state.
     */
    JButton cancelButton = new JButton();
    JButton hangupButton = new JButton();
    JButton answerButton = new JButton();
    FlowLayout flowLayout2 = new FlowLayout();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JScrollPane inMsgsScrollPane = new JScrollPane();
    JScrollPane outMsgsScrollPane = new JScrollPane();
    JPanel messagesPanel = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    JPanel sipURLPanel = new JPanel();
    JLabel sipURLLabel = new JLabel();
    JButton callButton = new JButton();
    JTextField sipURLTextField = new JTextField();
    FlowLayout flowLayout1 = new FlowLayout();
    JPanel sdpParametersPanel = new JPanel();
    FlowLayout flowLayout3 = new FlowLayout();
    JButton sdpParBrowseBtn = new JButton();
    JTextField sdpParTextField = new JTextField();
    JLabel sdpParLabel = new JLabel();
    GridLayout gridLayout3 = new GridLayout();
    JPanel messagesLabelsPanel = new JPanel();
    JLabel OutgoingLabel = new JLabel();
    JLabel IncomingLabel = new JLabel();
    Border border3;
    /**
     * Both message areas are made read-only in jbInit; their contents change only through
     * postSentMessage, postReceivedMessage and the two clear methods.
     */
    JTextArea outMsgsTextArea = new JTextArea();
    JTextArea inMsgsTextArea = new JTextArea();
    GridLayout gridLayout4 = new GridLayout();
    JPanel clearOutgoingPanel = new JPanel();
    JPanel clearIncomingPanel = new JPanel();
    JButton clearOutgoingButton = new JButton();
    JButton clearIncomingButton = new JButton();
    GridLayout gridLayout2 = new GridLayout();
    JPanel loginPanel = new JPanel();
    FlowLayout flowLayout4 = new FlowLayout();
    JButton loginButton = new JButton();
    JTextField displayNameTextField = new JTextField();
    JLabel displayNameLabel = new JLabel();
    JLabel loginLabel = new JLabel();
    JTextField loginTextField = new JTextField();

    /*
     * The SIP user agent
     */
    SIPUserAgent sipUserAgent;

    /*
     * User login name and display name
     */
    String loginName;
    /**
     * loginName and displayName hold the values accepted by the last successful login and stay
     * null before it; displayName is also null when the user left the field empty.
     * callButton_actionPerformed passes both to placeCall.
     */
    String displayName;

    /*
     * Port number the user agent is listening on
     */
    int portNumber;
    /**
     * Status pane and area, filled by updateStatus; the area wraps by word, so its pane shows no
     * horizontal scroll bar.
     */
    JScrollPane currentStatusScrollPane = new JScrollPane();
    JTextArea currentStatusTextArea = new JTextArea();
    FlowLayout flowLayout5 = new FlowLayout();

    /**********************************************************************/
    //Constructor
    /**********************************************************************/
    public SIPUserAgentGUI()
    {
        //Calling this method allows us to process program events from the
        //event queue
        enableEvents( AWTEvent.WINDOW_EVENT_MASK );

        // If building the components fails, the stack trace is printed and the constructor still
        // returns, leaving a partly built frame.
        try
        {
            //Initialize controls
            jbInit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**********************************************************************/
    //Component initialization
    /**********************************************************************/
    private void jbInit() throws Exception
    {
    	/*
    	 * Create and set layout for content pane
    	 */
        contentPane = ( JPanel ) getContentPane();
        //Create border
        border1 = BorderFactory.createEmptyBorder( 5,0,0,0 );
        border2 = BorderFactory.createEmptyBorder( 0,0,0,10 );
        border3 = BorderFactory.createEtchedBorder( Color.white,
                                                    new Color( 178, 178, 178 ) );
        // The content pane uses a BorderLayout: the call panel goes north, the status panel in the
        // centre and the clear-buttons panel south.
        contentPane.setLayout( borderLayout1 );
        setResizable( false );
        // The frame cannot be resized, so this size is what main reads back with getSize when it
        // centres the window.
        setSize( new Dimension( 601, 678 ) );
        setTitle( "SIP User Agent" );
        //Create layout for call panel
        callPanel.setLayout( gridLayout3 );
        // border1 adds a 5-pixel gap above the login, SDP and URL rows.
        callPanel.setBorder( border1 );
        //Create layout for status panel
        statusPanel.setLayout( gridBagLayout1 );
        //Set text on current status label
        currentStatusLabel.setText( "Current status" );
        //Create cancel button
        cancelButton.setEnabled( false );//This button must be disabled
        cancelButton.setText( "Cancel" ); //until call is placed
        // Each listener only forwards to its *_actionPerformed handler; the call-control handlers
        // then forward to public methods, so a click and a direct call take the same path.
        cancelButton.addActionListener(
                new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                cancelButton_actionPerformed( e );
            }
        } );
        //Create hang up button
        hangupButton.setEnabled( false );//This button must be disabled
        hangupButton.setText( "Hang up" ); //until an incoming call is received
        hangupButton.addActionListener(
                new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                hangupButton_actionPerformed( e );
            }
        } );
        //Create answer button
        answerButton.setEnabled( false );//This button must be disabled
        answerButton.setText( "Answer" ); //until an incoming call is received
        answerButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                answerButton_actionPerformed( e );
            }
        } );
        //Create layout for call control buttons panels
        callControlBtnsPanel.setLayout( flowLayout2 );
        // Horizontal gap of 15 pixels between the Answer, Hang up and Cancel buttons.
        flowLayout2.setHgap( 15 );
        //Create layout for clear messages panel
        clearMessagesPanel.setLayout( gridLayout2 );
        //Create layout for messages panel
        messagesPanel.setLayout( gridLayout1 );
        // With the default single row, the two message panes sit side by side in the order they
        // are added: incoming on the left, outgoing on the right.
        gridLayout1.setColumns( 2 );
        gridLayout1.setHgap( 20 );
        //Set up message scroll panes
        inMsgsScrollPane.setHorizontalScrollBarPolicy( 
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
        // Both scroll bars are always shown, so the pane width does not jump when long SIP lines
        // arrive.
        inMsgsScrollPane.setVerticalScrollBarPolicy( 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        inMsgsScrollPane.setMinimumSize( new Dimension( 100, 100 ) );
        outMsgsScrollPane.setHorizontalScrollBarPolicy( 
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
        outMsgsScrollPane.setVerticalScrollBarPolicy( 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        //Set text on SIP URL label
        sipURLLabel.setText( "SIP URL" );
        //Create call button
        callButton.setEnabled( false );//This button must be disabled
        // Like the other call buttons, Call is disabled until loginButton_actionPerformed enables
        // it after a successful login.
        callButton.setToolTipText( 
                "Press this button to place a call to the specified URL" );
        callButton.setText( "Call" );
        callButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                callButton_actionPerformed( e );
            }
        } );
        //Create SIP URL text field and specify it's length
        sipURLTextField.setToolTipText( "SIP URL of the Callee" );
        // Pre-filled callee URI; whatever the field holds when Call is pressed must start with
        // "sip:" in any letter case.
        sipURLTextField.setText( "sip:gallery@203.0.113.10:5060" );
        sipURLTextField.setColumns( 35 );
        //Create layout for URL panel
        sipURLPanel.setLayout( flowLayout1 );
        flowLayout1.setHgap( 15 );
        //Create layout for SDP parameters panel
        sdpParametersPanel.setLayout( flowLayout3 );
        flowLayout3.setHgap( 15 );
        //Create browse button for SDP parameters
        sdpParBrowseBtn.setEnabled( false );//This button must be disabled
        sdpParBrowseBtn.setToolTipText( 
                "Click here to browse for SDP parameters file" );
        sdpParBrowseBtn.setText( "Browse" );
        sdpParBrowseBtn.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                sdpParBrowseBtn_actionPerformed( e );
            }
        } );
        //Create SDP parameters text field and specify it's length
        sdpParTextField.setToolTipText( 
                "File containing SDP parameters to include into message" );
        // Pre-filled SDP file path; the file is only opened and checked when Call is pressed, and
        // an empty field means the call is placed without SDP.
        sdpParTextField.setText( 
                "D:\\Users\\jdoe\\Projects\\SIP_User_Agent1.2\\"
                + "SDPMessages\\ClientProfile3.xml" );
        sdpParTextField.setColumns( 30 );
        //Set text on SDP label
        sdpParLabel.setText( "SDP parameters" );
        //Set minimum and preferred sizes
        currentStatusPanel.setMinimumSize( new Dimension( 150, 120 ) );
        currentStatusPanel.setPreferredSize( new Dimension( 645, 200 ) );
        //Create layout for current status panel
        currentStatusPanel.setLayout( flowLayout5 );
        //Create layout for call panel
        gridLayout3.setColumns( 1 );
        // Three rows and one column, so the login, SDP and URL panels stack top to bottom in the
        // order callPanel.add is called further down.
        gridLayout3.setRows( 3 );
        //Set size for messages panel
        messagesPanel.setMinimumSize( new Dimension( 410, 250 ) );
        // Preferred width of 645 matches the status panel, so the status area and the message
        // panes line up.
        messagesPanel.setPreferredSize( new Dimension( 645, 250 ) );
        //Set text on label
        OutgoingLabel.setText( "Outgoing messages" );
        messagesLabelsPanel.setLayout( gridLayout4 );
        IncomingLabel.setText( "Incoming messages" );
        //Set size of main panel
        contentPane.setMinimumSize( new Dimension( 650, 560 ) );
        contentPane.setPreferredSize( new Dimension( 650, 560 ) );
        //Create layout for labels about messages
        gridLayout4.setColumns( 2 );
        gridLayout4.setHgap( 20 );
        // The two Clear buttons only empty their text areas; they do not touch the call or the
        // agent.
        clearOutgoingButton.setText( "Clear" );
        clearOutgoingButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                clearOutgoingButton_actionPerformed( e );
            }
        } );
        clearIncomingButton.setHorizontalAlignment( SwingConstants.LEFT );
        clearIncomingButton.setText( "Clear" );
        clearIncomingButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                clearIncomingButton_actionPerformed( e );
            }
        } );
        //Create blocking of outgoing messages textarea
        outMsgsTextArea.setEditable( false );
        //Create layout for login panel
        loginPanel.setLayout( flowLayout4 );
        loginButton.setText( "Login" );
        loginButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                loginButton_actionPerformed( e );

            }
        } );
        // Pre-filled login values; they are validated only when Login is pressed, and the display
        // name may be left empty.
        displayNameTextField.setText( "Jane Doe" );
        displayNameTextField.setColumns( 15 );
        displayNameLabel.setText( "Display name" );
        flowLayout4.setHgap( 15 );
        loginLabel.setText( "Login name" );
        loginTextField.setText( "jdoe" );
        loginTextField.setColumns( 10 );
        // The status pane never scrolls horizontally because its text area wraps lines, while the
        // vertical bar is always shown.
        currentStatusScrollPane.setHorizontalScrollBarPolicy( 
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        currentStatusScrollPane.setVerticalScrollBarPolicy( 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        currentStatusScrollPane.setBorder( BorderFactory.createEtchedBorder() );
        currentStatusScrollPane.setMinimumSize( new Dimension( 150, 170 ) );
        currentStatusScrollPane.setPreferredSize( new Dimension( 150, 170 ) );
        // Read-only with word wrapping, so status lines break at spaces instead of widening the
        // area.
        currentStatusTextArea.setEditable( false );
        currentStatusTextArea.setLineWrap( true );
        currentStatusTextArea.setWrapStyleWord( true );
        //Set blocking of incoming message textarea
        inMsgsTextArea.setEditable( false );
        //Add components to panels and them to main panel
        messagesLabelsPanel.add( IncomingLabel, null );
        contentPane.add( callPanel, BorderLayout.NORTH );
        contentPane.add( statusPanel, BorderLayout.CENTER );
        callControlBtnsPanel.add( answerButton, null );
        callControlBtnsPanel.add( hangupButton, null );
        callControlBtnsPanel.add( cancelButton,null );
        contentPane.add( clearMessagesPanel, BorderLayout.SOUTH );
        // statusPanel rows by gridy: 0 status label, 1 status area, 2 call buttons, 3 message
        // labels, 4 message panes.
        statusPanel.add( messagesLabelsPanel, 
                new GridBagConstraints( 0,3,1,1,0.0,0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets( 10,15,5,15 ),0,0 ) );
        messagesLabelsPanel.add( OutgoingLabel, null );
        // Only this row has non-zero weights, so any spare space in the status panel goes to the
        // message panes; ipady adds 31 pixels to their height.
        statusPanel.add( messagesPanel, 
                new GridBagConstraints( 0,4,1,1,1.0,1.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets( 0,15,0,15 ),0,31 ) );
        messagesPanel.add( inMsgsScrollPane, null );
        inMsgsScrollPane.getViewport().add( inMsgsTextArea, null );
        messagesPanel.add( outMsgsScrollPane, null );
        outMsgsScrollPane.getViewport().add( outMsgsTextArea, null );
        statusPanel.add( currentStatusLblPanel, 
                new GridBagConstraints( 0,0,1,1,0.0,0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets( 0,0,0,0 ),0,0 ) );
        currentStatusLblPanel.add( currentStatusLabel, null );
        // The status area's row fills both ways and gains 70 extra pixels of height through ipady.
        statusPanel.add( currentStatusPanel, 
                new GridBagConstraints( 0,1,1,1,0.0,0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets( 0,0,0,0 ),0,70 ) );
        currentStatusPanel.add( currentStatusScrollPane, null );
        currentStatusScrollPane.getViewport().add( currentStatusTextArea, null );
        statusPanel.add( callControlBtnsPanel, 
                new GridBagConstraints( 0,2,1,1,0.0,0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets( 0,0,0,0 ),0,0 ) );
        // Clear buttons are added incoming first, then outgoing, so each sits under its own
        // message pane.
        clearMessagesPanel.add( clearIncomingPanel, null );
        clearIncomingPanel.add( clearIncomingButton, null );
        clearMessagesPanel.add( clearOutgoingPanel, null );
        clearOutgoingPanel.add( clearOutgoingButton, null );
        sipURLPanel.add( sipURLLabel, null );
        sipURLPanel.add( sipURLTextField, null );
        sipURLPanel.add( callButton, null );
        // The add order here sets the callPanel rows: login first, SDP parameters second, SIP URL
        // third.
        callPanel.add( loginPanel, null );
        callPanel.add( sdpParametersPanel, null );
        sdpParametersPanel.add( sdpParLabel, null );
        sdpParametersPanel.add( sdpParTextField, null );
        sdpParametersPanel.add( sdpParBrowseBtn, null );
        callPanel.add( sipURLPanel, null );
        loginPanel.add( loginLabel, null );
        loginPanel.add( loginTextField, null );
        loginPanel.add( displayNameLabel, null );
        loginPanel.add( displayNameTextField, null );
        loginPanel.add( loginButton, null );
        // Fixed preferred sizes for the two message labels.
        IncomingLabel.setPreferredSize( new Dimension( 115, 16 ) );
        OutgoingLabel.setPreferredSize( new Dimension( 114, 16 ) );
    }

    /**********************************************************************/
    //User agent initialization
    /**********************************************************************/
    private void init()
    {
        try
        {
            // Builds the agent on the port stored by setPort, passing this frame as its
            // SIPUserAgentGuiInterface, then starts it. main calls this only after setPort, so
            // portNumber is already the chosen value.
            sipUserAgent = new SIPUserAgent( null,this,portNumber );
            sipUserAgent.start();
        }
        catch( PeerUnavailableException spue )
        {
            // Each stack failure shows a dialog and ends the process with code 501. In JAIN SIP,
            // PeerUnavailableException and ObjectInUseException are subclasses of SipException, so
            // they must be caught before it.
            JOptionPane.showMessageDialog( SIPUserAgentGUI.this,
                                           "Error initializing the stack! The "
                                           + "program will now exit!",
                                           "Sip Stack Error",
                                           JOptionPane.ERROR_MESSAGE );
            spue.printStackTrace();
            System.exit( 501 );
        }
        catch( ObjectInUseException oiue )
        {
            JOptionPane.showMessageDialog( SIPUserAgentGUI.this,
                                           "Error initializing the stack! The "
                                           + "program will now exit!",
                                           "Sip Stack Error",
                                           JOptionPane.ERROR_MESSAGE );
            oiue.printStackTrace();
            System.exit( 501 );
        }
        catch( SipException se )
        {
            JOptionPane.showMessageDialog( SIPUserAgentGUI.this,
                                           "Error initializing the stack! The "
                                           + "program will now exit!",
                                           "Sip Stack Error",
                                           JOptionPane.ERROR_MESSAGE );
            se.printStackTrace();
            System.exit( 501 );
        }
        catch( FileNotFoundException fnfe )
        {
            // FileNotFoundException is a subclass of IOException and must be caught first; it gets
            // its own message about the missing configuration file.
            JOptionPane.showMessageDialog( SIPUserAgentGUI.this,
                                           "The configuration file could not "
                                           + "be found! The program will now exit!",
                                           "Configuration File Not Found",
                                           JOptionPane.ERROR_MESSAGE );
            System.exit( 501 );
        }
        catch( IOException ioe )
        {
            JOptionPane.showMessageDialog( SIPUserAgentGUI.this,
                                           "Error reading the configuration "
                                           + "file! Exiting!", "IO Error",
                                           JOptionPane.ERROR_MESSAGE );
            System.exit( 501 );
        }
        catch( NullPointerException npe )
        {
            // A NullPointerException while building or starting the agent is reported as corrupted
            // configuration properties and also ends the process with code 501.
            JOptionPane.showMessageDialog( SIPUserAgentGUI.this,
                                           "Configuration properties are "
                                           + "corrupted! Exiting!",
                                           "Configuration properties error",
                                           JOptionPane.ERROR_MESSAGE );
            npe.printStackTrace();
            System.exit( 501 );
        }
    }

    /**********************************************************************/
    //Clears the incoming messages textarea
    /**********************************************************************/
    public void clearIncomingMessages()
    {
        // Replaces the whole incoming text with an empty string; nothing else is reset.
        inMsgsTextArea.setText( "" );
    }

    /**********************************************************************/
    //Clears the outgoing messages textarea
    /**********************************************************************/
    public void clearOutgoingMessages()
    {
        outMsgsTextArea.setText( "" );
    }

    /**********************************************************************/
    //Displays a string in outgoing messages textarea
    /**********************************************************************/
    public void postSentMessage( String messageSent )
    {
        // Removes any run of trailing CR and LF characters, so "INVITE ...\r\n\r\n" becomes
        // "INVITE ..." before the fixed separator is added. A null argument throws
        // NullPointerException here.
        while( messageSent.endsWith( "\n" ) || messageSent.endsWith( "\r" ) )
        {
            messageSent = messageSent.substring( 0 ,messageSent.length() - 1 );
        }

        // Every entry ends with the same "\n\r\n", which leaves one blank line between consecutive
        // messages however they were terminated.
        messageSent = messageSent.concat( "\n\r\n" );
        outMsgsTextArea.append( messageSent );

        // The full text length is the offset just past the last character; its on-screen rectangle
        // is used to scroll the viewport to the newest message.
        int size = outMsgsTextArea.getText().length();
        try
        {
            Rectangle view = outMsgsTextArea.modelToView( size );
            outMsgsScrollPane.getViewport().setViewPosition( 
                    view.getLocation() );
        }
        catch( BadLocationException ble )
        {
            ble.printStackTrace();
        }
        // Revalidates the pane so the new scroll position and text size take effect.
        outMsgsScrollPane.validate();
    }

    /**********************************************************************/
    //Displays a string in incoming messages textarea
    /**********************************************************************/
    public void postReceivedMessage( String messageReceived )
    {
        // Same trimming, separator and scroll-to-end steps as postSentMessage, applied to the
        // incoming area.
        while( messageReceived.endsWith( "\n" ) 
               || messageReceived.endsWith( "\r" ) )
        {
            messageReceived = messageReceived.substring( 0 ,
                                                         messageReceived
                                                         .length() - 1 );
        }

        messageReceived = messageReceived.concat( "\n\r\n" );
        inMsgsTextArea.append( messageReceived );

        int size = inMsgsTextArea.getText().length();

        try
        {
            Rectangle view = inMsgsTextArea.modelToView( size );
            inMsgsScrollPane.getViewport().setViewPosition( view.getLocation() );
        }
        catch( BadLocationException ble )
        {
            ble.printStackTrace();
        }
        inMsgsScrollPane.validate();
    }

    /**********************************************************************/
    //Update textarea with statuses
    /**********************************************************************/
    public void updateStatus( String status )
    {
        // Each status line is followed by a blank line; unlike the message methods, the text is
        // not trimmed first.
        currentStatusTextArea.append( status + "\n\n" );

        int size = currentStatusTextArea.getText().length();

        try
        {
            // Scrolls the status viewport to the rectangle at the end of the text, so the newest
            // status stays visible.
            Rectangle view = currentStatusTextArea.modelToView( size );
            currentStatusScrollPane.getViewport().setViewPosition( 
                    view.getLocation() );
        }
        catch( BadLocationException ble )
        {
            ble.printStackTrace();
        }

        currentStatusScrollPane.validate();
    }

    /**********************************************************************/
    //Enables/disable call button
    /**********************************************************************/
    public void callEnabled( boolean enable )
    {
        // Called with false and true by callButton_actionPerformed and hangupCall;
        // loginButton_actionPerformed enables the button directly.
        callButton.setEnabled( enable );
    }

    /**********************************************************************/
    //Enables/disable cancel button
    /**********************************************************************/
    public void cancelEnabled( boolean enable )
    {
        cancelButton.setEnabled( enable );
    }

    /**********************************************************************/
    //Enables/disable answer button
    /**********************************************************************/
    public void answerEnabled( boolean enable )
    {
        answerButton.setEnabled( enable );
    }

    /**********************************************************************/
    //Enables/disable hangup button
    /**********************************************************************/
    public void hangupEnabled( boolean enable )
    {
        hangupButton.setEnabled( enable );
    }

    /**********************************************************************/
    //Sends response to the call
    /**********************************************************************/
    public void answerCall()
    {
        try
        {
            // Only a true result from the agent disables Answer; on false, or when an exception is
            // shown, the button state is left as it was.
            if( sipUserAgent.answerCall( null ) )
            {
                answerButton.setEnabled( false );
            }
        }
        catch( TransactionDoesNotExistException tdne )
        {
            // None of these errors is fatal: each shows a non-fatal dialog and the user can try
            // again.
            showErrorMessage( "Error occured while determining the INVITE "
                              + "request from the transactionId or the "
                              + "corresponding response!","Message Parsing Error" ,
                              false );
        }
        catch( ParseException pe )
        {
            showErrorMessage( "Error occured while parsing the Content-Type "
                              + "header!","Message Parsing Error" ,false );
        }
        catch( SipException se )
        {
            showErrorMessage( "Invite received, but could not send response!",
                              "Unable To Send Response" ,false );
        }
        catch( InvalidArgumentException iae )
        {
            showErrorMessage( "Error occured while creating the RSeq header!",
                              "Unable To Send Response" ,false );
        }
    }

    /**********************************************************************/
    //Terminates the existing call or declines the offered call
    /**********************************************************************/
    public void hangupCall()
    {
        try
        {
            // On a true result the call is treated as ended: Hang up and Answer are disabled and
            // Call is enabled again, while Cancel is left unchanged.
            if( sipUserAgent.hangupCall() )
            {
                hangupButton.setEnabled( false );
                answerButton.setEnabled( false );
                callButton.setEnabled( true );
            }
        }
        catch( InvalidArgumentException iae )
        {
            // All four failures show the same non-fatal message, and the buttons keep their state.
            showErrorMessage( "Termination/Decline message could not be sent!",
                              "Could Not Terminate/Decline Call" ,false );
            iae.printStackTrace();
        }
        catch( SipException se )
        {
            se.printStackTrace();
            showErrorMessage( "Termination/Decline message could not be sent!",
                              "Could Not Terminate/Decline Call" ,false );
        }
        catch( ParseException pe )
        {
            pe.printStackTrace();
            showErrorMessage( "Termination/Decline message could not be sent!",
                              "Could Not Terminate/Decline Call" ,false );
        }
        catch( ClassCastException cce )
        {
            cce.printStackTrace();
            showErrorMessage( "Termination/Decline message could not be sent!",
                              "Could Not Terminate/Decline Call" ,false );
        }
    }

    /**********************************************************************/
    //Cancels the existing call
    /**********************************************************************/
    public void cancelCall()
    {
        try
        {
            // A true result disables Cancel; a false result means the agent had no call to cancel
            // and only a dialog is shown.
            if( sipUserAgent.cancelCall() )
            {
                cancelButton.setEnabled( false );
            }
            else
            {
                showErrorMessage( "No call to cancel","Cancel Error" ,false );
            }
        }
        catch( SipException se )
        {
            // Send failures leave Cancel enabled, so the user can retry.
            se.printStackTrace();
            showErrorMessage( "Cancel message could not be sent!",
                              "Could Not Cancel Call" ,false );
        }
        catch( ClassCastException cce )
        {
            cce.printStackTrace();
            showErrorMessage( "Cancel message could not be sent!",
                              "Could Not Cancel Call" ,false );
        }
    }

    /**********************************************************************/
    //Shows the error message
    /**********************************************************************/
    public void showErrorMessage( String errorMessage, String errorTitle,
                                  boolean fatal )
    {
        // The modal dialog must be closed before a fatal error ends the process with code 501, so
        // the message is always seen first.
        JOptionPane.showMessageDialog( SIPUserAgentGUI.this,errorMessage,
                                       errorTitle ,JOptionPane.ERROR_MESSAGE );
        if( fatal )
        {
            System.exit( 501 );
        }
    }

    /**********************************************************************/
    //Sets the port number which is specified by the user
    /**********************************************************************/
    protected void setPort( int portNumber )
    {
        // Must be called before init, because init reads portNumber when it builds the agent.
        this.portNumber = portNumber;
    }

    /**********************************************************************/
    //Event handling on window
    /**********************************************************************/
    protected void processWindowEvent( WindowEvent e )
    {
        // The superclass runs first so registered window listeners still see the event; it only
        // arrives here because the constructor enabled WINDOW_EVENT_MASK.
        super.processWindowEvent( e );
        if( e.getID() == WindowEvent.WINDOW_CLOSING )
        {
            // Closing the window ends the whole process with code 0.
            System.exit( 0 );
        }
    }

    /**********************************************************************/
    //Action for browse button pressed
    /**********************************************************************/
    void sdpParBrowseBtn_actionPerformed( ActionEvent e )
    {
        // Opens in an SDPMessages folder relative to the working directory. On approval the
        // absolute path replaces the SDP field; on cancel the field is left unchanged.
        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setDialogTitle( "Select SDP Parameters File" );
        fileChooser.setCurrentDirectory( new File( "./SDPMessages" ) );

        int returnVal = fileChooser.showOpenDialog( this );
        if( returnVal == JFileChooser.APPROVE_OPTION )
        {
            File selectedFile = fileChooser.getSelectedFile();
            sdpParTextField.setText( selectedFile.getAbsolutePath() );
        }
    }

    /**********************************************************************/
    //Clear incoming messages textarea
    /**********************************************************************/
    void clearIncomingButton_actionPerformed( ActionEvent e )
    {
        // Delegates to clearIncomingMessages.
        clearIncomingMessages();
    }

    /**********************************************************************/
    //Clears outgoing messages textarea
    /**********************************************************************/
    void clearOutgoingButton_actionPerformed( ActionEvent e )
    {
        clearOutgoingMessages();
    }

    /**********************************************************************/
    //"Entry point" main method
    /**********************************************************************/
    public static void main( String[] args )
    {
        /*
         * Set system look and feel
         */
        try
        {
            // If the system look and feel cannot be set, the trace is printed and the default look
            // and feel stays in use.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        //Create SIP UA GUI object
        SIPUserAgentGUI frame = new SIPUserAgentGUI();

        // Lays out the frame before its size is read for centring.
        frame.validate();

        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();

        // Each dimension is clamped to the screen so the centring offset never goes negative. For
        // example, a 678-pixel-high frame on a 600-pixel screen is treated as 600 high, which
        // gives y = 0.
        if( frameSize.height > screenSize.height )
        {
            frameSize.height = screenSize.height;
        }
        if( frameSize.width > screenSize.width )
        {
            frameSize.width = screenSize.width;
        }

        // Centring example: on a 1920x1080 screen the 601x678 frame is placed at ((1920-601)/2,
        // (1080-678)/2) = (659, 201).
        frame.setLocation( ( screenSize.width - frameSize.width ) / 2,
                           ( screenSize.height - frameSize.height ) / 2 );
        // The frame is shown but disabled, so no button can be used before the port is chosen and
        // the agent exists.
        frame.setEnabled( false );
        frame.setVisible( true );

        /*
         * Ask user for the port number of listening
         */
        while( true )
        {
            // Repeats the prompt until a usable port is entered. Pressing Cancel returns null,
            // which falls through to System.exit(0).
            String portNumber = JOptionPane.showInputDialog( frame,
                    "Enter port number to listen for SIP "
                    + "messages!","Select Port",
                    JOptionPane.QUESTION_MESSAGE );
            if( portNumber != null )
            {
                try
                {
                    // Values below 1025, including zero and negative numbers, are rejected, so
                    // 1025 is the lowest accepted port; continue asks again.
                    if( Integer.parseInt( portNumber ) < 1025 )
                    {
                        JOptionPane.showMessageDialog( frame,
                                "Port number must be "
                                + "greater than 1025!",
                                "Invalid Port Number",
                                JOptionPane.ERROR_MESSAGE );
                        continue;
                    }
                    // The text is parsed a second time here; it cannot fail, because the check
                    // above already parsed it successfully.
                    frame.setPort( ( Integer.parseInt( portNumber ) ) );
                    frame.setEnabled( true );
                }
                catch( NumberFormatException nfe )
                {
                    // Non-numeric input such as "abc", or values outside the int range, throw
                    // NumberFormatException and lead back to the prompt.
                    JOptionPane.showMessageDialog( frame,"Invalid port number!",
                            "Invalid Port Number",
                            JOptionPane.ERROR_MESSAGE );
                    continue;
                }
                // The agent is created only after the port is stored, then the loop is left; if
                // init fails, it exits the process itself.
                frame.init();
                break;
            }
            // Reached only when the dialog returned null, that is, when the user cancelled the
            // port prompt.
            System.exit( 0 );
        }
    }

    /**********************************************************************/
    //Login the user by creating it in SIP UA GUI
    /**********************************************************************/
    void loginButton_actionPerformed( ActionEvent e )
    {
// Local loginName and displayName shadow the fields; the fields are assigned only after setUser
// succeeds, so a failed login keeps the previous values.
String loginName = loginTextField.getText();
        // An empty login name, or one containing "@" or ":", is rejected and the field is cleared.
        // For example, "alice@host" fails the "@" test.
        if( loginName.length() == 0 ||
            loginName.indexOf( "@" ) != -1 ||
            loginName.indexOf( ":" ) != -1 )
        {
            JOptionPane.showMessageDialog( this,
                                           "Login name must not be empty and " +
                                           "must not contain \"@\" or \":\"!",
                                           "Invalid login",
                                           JOptionPane.ERROR_MESSAGE );
            loginTextField.setText( "" );
            return;
        }
        String displayName = displayNameTextField.getText();
        // An empty display name is passed on as null, both to setUser and later to placeCall; the
        // welcome then names the login name.
        if( displayName.length() == 0 )
        {
            displayName = null;
        }
        // Display names longer than 25 characters are rejected and the field is cleared; a null
        // name skips this check.
        if( displayName != null && displayName.length() > 25 )
        {
            JOptionPane.showMessageDialog( this,"User name too long!",
                    "Invalid User Name",JOptionPane.ERROR_MESSAGE );
            displayNameTextField.setText( "" );
            return;
        }

        // A false result from setUser clears both fields and leaves the Call and Browse buttons as
        // they were.
        if( !sipUserAgent.setUser( loginName,displayName ) )
        {
            JOptionPane.showMessageDialog( this,"Login Failed! Session may " +
                                           "be in progress.","Login Failed",
                                           JOptionPane.ERROR_MESSAGE );
            displayNameTextField.setText( "" );
            loginTextField.setText( "" );
            return;
        }

        // The welcome shows the display name, or the login name when the display name is null.
        JOptionPane.showMessageDialog( this,"Welcome " + ( displayName == null ? loginName : displayName ) + ".",
                                       "Welcome",
                                       JOptionPane.INFORMATION_MESSAGE );
        // The fields are stored only after a successful setUser, and enabling Call here is the
        // only path to placing a call, so placeCall always sees a logged-in name.
        this.loginName = loginName;
        this.displayName = displayName;
        sdpParBrowseBtn.setEnabled( true );
        callButton.setEnabled( true );
    }

    /**********************************************************************/
    //Place a call action for call button
    /**********************************************************************/
    void callButton_actionPerformed( ActionEvent e )
    {
        // sdpParameters stays null when the SDP field is empty, and the call is then placed
        // without SDP text.
        String sdpParameters;

        // Checked separately because an empty URI would otherwise reach the scheme check below.
        if( sipURLTextField.getText().length() == 0 )
        {
            JOptionPane.showMessageDialog( this,"SIP URI must not be empty!",
                                           "Invalid SIP URI",
                                           JOptionPane.ERROR_MESSAGE );
            return;
        }

        try
        {
            // Compares the first four characters ignoring case, so "SIP:x" passes. A shorter value
            // such as "sip" makes substring throw IndexOutOfBoundsException, which is caught below
            // with the same message.
            if( !( sipURLTextField.getText().substring( 0,4 ) )
                .equalsIgnoreCase( "sip:" ) )
            {
                JOptionPane.showMessageDialog( this,"URI scheme must be " +
                                               "\"sip\" !","Invalid SIP URI",
                                               JOptionPane.ERROR_MESSAGE );
                sipURLTextField.setText( "" );
                return;
            }

        }
        catch( IndexOutOfBoundsException iobe )
        {
            JOptionPane.showMessageDialog( this,"URI scheme must be " +
                                           "\"sip\" !","Invalid SIP URI",
                                           JOptionPane.ERROR_MESSAGE );
            sipURLTextField.setText( "" );
            return;
        }

        // Reset before every attempt, so an earlier call's SDP text is never reused.
        sdpParameters = null;
        try
        {
            // An empty path skips the reader entirely; otherwise the file must pass isSDPFile
            // before its text is taken.
            if( sdpParTextField.getText().length() != 0 )
            {
                SdpFileReader sdpFileReader =
                        new SdpFileReader( sdpParTextField.getText() );
                // A file that is not accepted as SDP clears the field and aborts the call, with no
                // button changes.
                if( ! sdpFileReader.isSDPFile() )
                {
                    JOptionPane.showMessageDialog( this,
                                                   "The selected file does not " +
                                                   "contain a SDP message",
                                                   "Invalid SDP File",
                                                   JOptionPane.ERROR_MESSAGE );
                    sdpParTextField.setText( "" );
                    return;
                }

                // The file's text becomes the SDP passed to placeCall.
                sdpParameters = sdpFileReader.getFileText();
            }
        }
        catch( FileNotFoundException fnfe )
        {
            // FileNotFoundException is caught ahead of IOException because it is its subclass;
            // only this case clears the SDP field.
            JOptionPane.showMessageDialog( this,
                                           "Selected SDP file not found!",
                                           "File Not Found",
                                           JOptionPane.ERROR_MESSAGE );
            sdpParTextField.setText( "" );
            return;
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog( this,"Error reading SDP file!",
                                           "IO Error",
                                           JOptionPane.ERROR_MESSAGE );
            return;

        }

        // main calls init before enabling the frame, so this guard only triggers if the agent was
        // never assigned; it then ends the process with code 501.
        if( sipUserAgent == null )
        {
            JOptionPane.showMessageDialog( this,
                                           "Fatal Error! User agent not initialized!",
                                           "Fatal Error",
                                           JOptionPane.ERROR_MESSAGE );
            System.exit( 501 );
        }

        try
        {
            // Call is disabled and Cancel enabled only when placeCall returns without throwing;
            // every listed exception shows a non-fatal dialog and leaves the buttons unchanged.
            sipUserAgent.placeCall( sipURLTextField.getText(),loginName,
                                    displayName,sdpParameters );
            callEnabled( false );
            cancelEnabled( true );
        }
        catch( NullPointerException npe )
        {
            npe.printStackTrace();
            showErrorMessage( "Call coud not be placed!",
                              "Unable to Place Call" ,false );
        }
        catch( ClassCastException cce )
        {
            showErrorMessage( "Call coud not be placed!",
                              "Unable to Place Call" ,false );
            cce.printStackTrace();
        }
        catch( InvalidArgumentException iae )
        {
            showErrorMessage( "Call coud not be placed!",
                              "Unable to Place Call" ,false );
            iae.printStackTrace();
        }
        catch( ParseException pe )
        {
            showErrorMessage( "Call coud not be placed!",
                              "Unable to Place Call" ,false );
            pe.printStackTrace();
        }
        catch( SipException se )
        {
            showErrorMessage( "Call coud not be placed!",
                              "Unable to Place Call" ,false );
            se.printStackTrace();
        }
    }

    /**********************************************************************/
    //Action for answer button
    /**********************************************************************/
    void answerButton_actionPerformed( ActionEvent e )
    {
        // Delegates to answerCall, which handles both the button state and any error dialogs.
        answerCall();
    }

    /**********************************************************************/
    //Action for hangup button
    /**********************************************************************/
    void hangupButton_actionPerformed( ActionEvent e )
    {
        // Delegates to hangupCall, which resets the buttons only when the agent reports success.
        hangupCall();
    }

    /**********************************************************************/
    //Action for cancel button
    /**********************************************************************/
    void cancelButton_actionPerformed( ActionEvent e )
    {
        // Delegates to cancelCall, which shows an error when there is no call to cancel.
        cancelCall();
    }
}
