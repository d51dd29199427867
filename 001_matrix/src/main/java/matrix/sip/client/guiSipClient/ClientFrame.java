/*
 * Runs the main Swing window of a SIP client: each of four DeepMatrix menu items asks for a
 * service SIP URI and then passes a fixed request file name to ServiceHandling.accessService. The
 * sessionStarted flag decides whether the entered URI goes along (first request) or null is passed
 * (later requests), and Terminate Session clears the flag after ending the session. The
 * constructor builds the menus and shows the frame at once. Exit and closing the window both end
 * the JVM, and other code can enable or disable the DeepMatrix menu through setEnabledjMenuMatrix.
 */
package matrix.sip.client.guiSipClient;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import matrix.deck.eai.ServiceHandling;

public class ClientFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	
    JPanel contentPane;
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu jMenuFile = new JMenu();
    JMenuItem jMenuFileExit = new JMenuItem();
    JMenuItem jMenuFileTerminateSession = new JMenuItem();
    BorderLayout borderLayout1 = new BorderLayout();
    private ServiceHandling serviceHandling;
    /**
     * False until a request handler finishes its accessService call; only Terminate Session sets
     * it back to false.
     */
    private boolean sessionStarted = false;
    JMenu jMenuMatrix = new JMenu();
    
    JMenuItem jMenuRequestMatrixWithTexturesHQ = new JMenuItem();
    JMenuItem jMenuRequestMatrixWithTexturesLQ = new JMenuItem();
    JMenuItem jMenuRequestMatrixWithoutTexturesHQ = new JMenuItem();
    JMenuItem jMenuRequestMatrixWithoutTexturesLQ = new JMenuItem();
    
    JMenuItem jMenuHelpAbout = new JMenuItem();
    JMenu jMenuHelp = new JMenu();

    //Construct the frame
    public ClientFrame(ServiceHandling serviceHandling)
    {
        this.serviceHandling = serviceHandling;
    	// Needed so processWindowEvent receives window events even though no WindowListener is
    	// registered.
    	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // A failure in jbInit is only printed, so the constructor still returns a frame that may
        // be partly built.
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception
    {
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        // The About box is centred on this size, or on whatever size the frame has when it is
        // opened.
        this.setSize(new Dimension(400, 300));
        this.setTitle("DeepMatrix SIP negotiation module");
        
        jMenuFile.setText("File");
        jMenuFileExit.setText("Exit");
        jMenuHelp.setText("Help");
        
        jMenuFileExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileExit_actionPerformed(e);
            }
        });
        
        jMenuFileTerminateSession.setText("Terminate Session");
        jMenuFileTerminateSession.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	jMenuFileTerminateSession_actionPerformed(e);
            }
        });
        
        jMenuRequestMatrixWithTexturesHQ.setText("Matrix with textures HQ");
        jMenuRequestMatrixWithTexturesHQ.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	jMenuRequestMatrixWithTexturesHQ_actionPerformed(e);
            }
        });
        
        jMenuRequestMatrixWithTexturesLQ.setText("Matrix with textures LQ");
        jMenuRequestMatrixWithTexturesLQ.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	jMenuRequestMatrixWithTexturesLQ_actionPerformed(e);
            }
        });

        jMenuMatrix.setText("DeepMatrix");
        
        jMenuHelpAbout.setText("About");
        jMenuHelpAbout.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuHelpAbout_actionPerformed(e);
            }
        });
        
        jMenuRequestMatrixWithoutTexturesHQ.setText("DeepMatrix without textures HQ");
        jMenuRequestMatrixWithoutTexturesHQ.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	jMenuRequestMatrixWithoutTexturesHQ_actionPerformed(e);
            }
        });
        
        jMenuRequestMatrixWithoutTexturesLQ.setText("DeepMatrix without textures LQ");
        jMenuRequestMatrixWithoutTexturesLQ.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	jMenuRequestMatrixWithoutTexturesLQ_actionPerformed(e);
            }
        });

        // Menu order matters to the user: File holds Exit then Terminate Session, and the bar
        // reads File, DeepMatrix, Help.
        jMenuFile.add(jMenuFileExit);
        jMenuFile.add(jMenuFileTerminateSession);
        
        jMenuBar1.add(jMenuFile);
        jMenuBar1.add(jMenuMatrix);
        jMenuBar1.add(jMenuHelp);

        this.setJMenuBar(jMenuBar1);

        jMenuMatrix.add(jMenuRequestMatrixWithoutTexturesHQ);
        jMenuMatrix.add(jMenuRequestMatrixWithoutTexturesLQ);
        jMenuMatrix.add(jMenuRequestMatrixWithTexturesHQ);
        jMenuMatrix.add(jMenuRequestMatrixWithTexturesLQ);
        
        jMenuHelp.add(jMenuHelpAbout);
        
        // The frame is shown from inside the constructor, so callers do not call setVisible
        // themselves.
        setVisible(true);
    }
    
    /**
     * Loops until the user cancels, which returns null, or enters text whose first four characters
     * are "sip:" in any case. For example "SIP:host" is accepted, while "sip" or an empty string
     * makes substring throw, which is caught, and the error dialog is shown before asking again.
     */
    public String getServiceSipUri()
    {
        String serviceSipUri = null;
    	while (true) {
            serviceSipUri =
            	(String) JOptionPane.showInputDialog(
	                this,
	                "Enter SIP URI of the service!",
	                "Service SIP URI",
	                JOptionPane.QUESTION_MESSAGE,
	                null,
	                null,
	                "sip:gallery.qmop@192.168.19.190:7070");
	
	    	if (serviceSipUri == null) {
	    	    return null;
	    	}
	
            try {
		    	// A "sips:" URI fails this check, because its first four characters are "sips".
		    	if (serviceSipUri.substring(0, 4).equalsIgnoreCase("sip:")) {
		    	    return serviceSipUri;
		    	}
            } catch(IndexOutOfBoundsException iobe) {
                // try again.
            }

            JOptionPane.showMessageDialog(
                this, 
                "URI scheme must be \"sip\" !",
                "Invalid SIP URI",
                JOptionPane.ERROR_MESSAGE);
    	}
    }

    //File | Exit action performed
    public void jMenuFileExit_actionPerformed(ActionEvent e)
    {
        // Ends the whole JVM with status 0 without terminating any open session first.
        System.exit(0);
    }

    //File | Terminate Session action performed
	public void jMenuFileTerminateSession_actionPerformed(ActionEvent e)
	{
	    // Called whether or not a session was started.
	    serviceHandling.terminateSession();
	    // The next request places a new call to the URI entered.
	    sessionStarted = false;
	}
    
    //Help | About action performed
    public void jMenuHelpAbout_actionPerformed(ActionEvent e)
    {
        ClientFrame_AboutBox dlg = new ClientFrame_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog on the frame. For a 400x300 frame at (100,50) and a 200x100 dialog, x
        // = (400-200)/2+100 = 200 and y = (300-100)/2+50 = 150.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Modal, so setVisible blocks this handler until the dialog is closed.
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass handles the event first, and then a closing event exits the program.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            // The exit handler never reads its event, so passing null works here.
            jMenuFileExit_actionPerformed(null);
        }
    }

	/**
	 * This item sends the file "GPRS_IPAQ_gallery.txt", while the other three send files named
	 * after their menu text.
	 */
	void jMenuRequestMatrixWithTexturesHQ_actionPerformed(ActionEvent e)
	{
	    String serviceSipUri = getServiceSipUri();

        // Cancelling the URI dialog returns before the menu or session state is touched.
        if (serviceSipUri == null)
	        return;

        // Re-enables the DeepMatrix menu in case it was disabled through setEnabledjMenuMatrix.
        jMenuMatrix.setEnabled(true);

        // Only the first request of a session passes the entered URI. Later ones in that session
        // pass null and are sent as re-INVITEs, although a URI is still asked for.
        if( !sessionStarted )
	    	serviceHandling.accessService("GPRS_IPAQ_gallery.txt", serviceSipUri);
	    else
	    	serviceHandling.accessService("GPRS_IPAQ_gallery.txt", null);
	    
	    
	    // Set only after accessService returns, so if that call throws, the next request still
	    // passes the URI.
	    sessionStarted = true;
	}

	void jMenuRequestMatrixWithTexturesLQ_actionPerformed(ActionEvent e)
	{
	    String serviceSipUri = getServiceSipUri();

        if (serviceSipUri == null)
	        return;

        jMenuMatrix.setEnabled(true);
        
	    // Same rule as the HQ handler above: the URI is passed only when no session has started
	    // yet.
	    if( !sessionStarted )
	    	serviceHandling.accessService("Matrix_with_textures_LQ.txt", serviceSipUri);
	    else
	    	serviceHandling.accessService("Matrix_with_textures_LQ.txt", null);
	    
	    sessionStarted = true;
	}
        
	void jMenuRequestMatrixWithoutTexturesHQ_actionPerformed(ActionEvent e)
	{
	    String serviceSipUri = getServiceSipUri();

        if (serviceSipUri == null)
	        return;

        jMenuMatrix.setEnabled(true);
        
	    // The URI is passed only on the first request of a session, as in the other handlers.
	    if( !sessionStarted )
	    	serviceHandling.accessService("Matrix_without_textures_HQ.txt", serviceSipUri);
	    else
	    	serviceHandling.accessService("Matrix_without_textures_HQ.txt", null);
	    
	    sessionStarted = true;
	}

	void jMenuRequestMatrixWithoutTexturesLQ_actionPerformed(ActionEvent e)
	{
	    String serviceSipUri = getServiceSipUri();

        if (serviceSipUri == null)
	        return;

        jMenuMatrix.setEnabled(true);
        
        // As in the other three handlers, a started session makes this call pass null in place of
        // the URI.
        if( !sessionStarted )
        	serviceHandling.accessService("Matrix_without_textures_LQ.txt", serviceSipUri);
        else
	    	serviceHandling.accessService("Matrix_without_textures_LQ.txt", null);
        	
	    sessionStarted = true;
	}
	
	/**
	 * Lets other code enable or disable the DeepMatrix menu; each successful request handler
	 * enables it again.
	 */
	public void setEnabledjMenuMatrix(boolean enable)
	{
		jMenuMatrix.setEnabled(enable);
	}
	
}
