package matrix.deck.eai;

import java.applet.Applet;
import java.awt.Color;
import java.awt.GridLayout;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import matrix.deck.Backend;
import matrix.deck.ConsumerException;
import matrix.deck.Frontend;
import matrix.deck.NetworkListener;
import matrix.deck.SharedObject;
import matrix.deck.UserInterfaceListener;
import matrix.deck.ViewerListener;

////////////////////////////////////////////////////////////////////////////////
// begin Beta

/**

Beta is an Applet-class, that implements the Java-part of the
<em>Matrix</em> project.
<p>

Matrix is a System to allow multiuser interaction in 3D-space.
<p> This is the Applet Version, which uses
the <em>External Authoring Interface</em> to communicate
with the VRML part. */
public class Beta extends Applet 
    implements NetworkListener,UserInterfaceListener,ViewerListener {

  // the GUI instance

  /** 
  This variable holds a pointer to the GUI class Frontend.

  All accesses via handle...() in Beta */

  private Frontend gui;

  ///////////////////////////////////////////////////////////////////////////
  // the variable that holds the VR handle

  private EAIViewer viewer;

 
  /** when finished is true, we're ready for input */
  private boolean finished = false;
 

  ///////////////////////////////////////////////////////////////////////////
  // the WorldObject

  private WorldObject world;
  

  // if not finished yet, we collect all OBJADD calls here
  ///////////////////////////////////////////////////////////////////////////
  // the shared Objects array

  private Vector objects = new Vector();
 

  ///////////////////////////////////////////////////////////////////////////
  // connection parameters

  private String startRoom, name, hostname, avatarUrl;

  ///////////////////////////////////////////////////////////////////////////
  // the Network Instance

  private  Backend network;

  

  ///////////////////////////////////////////////////////////////////////////
  // Port Number of the server

  private int port = 6666;

  ///////////////////////////////////////////////////////////////////////////
  // The viewpoint index passed to the WorldObject

  private int vpIndex = -1; 
  
  ///////////////////////////////////////////////////////////////////////////
  // The Avatar related varibles

  /** holds the user's own avatar, for ghost and gesture signals. */

  private UserAvatar avatar;
  

 

  ///////////////////////////////////////////////////////////////////////////
  // Substitution

  /** for use by generateUrl to replace url-encodings in the Urls
      */

  private static String[][] substitution = {
    {"%7C","|"},     
    {"%20"," "}
  };
  


public void addBehavs(String[] b)
{
  gui.setGestures(b); 
}

  ////////////////////////////////////////////////////////////////////////////
  // Jump to a new room

  /** starts the switching to a new room */

   void gateFired(String room)
   {
     // The own avatar's shared object is deleted before the switch. finished=false makes OBJADD
     // calls queue until the new world is loaded.
     try{  
       if (avatar!=null)
         network.deleteSharedObject(avatar.getName());
       finished=false;
       network.switchRoom(room); 
     }
     catch(IOException e){ 
       System.err.println("Ex in gate callback "+e);
     } 
   }


   ////////////////////////////////////////////////////////////////////////////
   // Building the  URL

   /** this uses the documentBase to resolve relative urls.
       then it replaces url-encodings like %7C or %20.
       */

   String generateUrl(String url)
   {
     URL tmp;
     try{
       // Relative URLs are resolved against the document base. A malformed URL is returned
       // unchanged.
       tmp = new URL(getDocumentBase(),url);
     }    
     catch(MalformedURLException e){
       System.err.println("URLException "+e);
       return url;
     }
     String surl = tmp.toExternalForm();
     // Each code is three characters long, which the substring(i+3) relies on. indexOf restarts
     // from the front, so every occurrence is replaced. Example: "a%20b%7Cc" becomes "a b|c".
     for(int j=0;j<substitution.length;j++){
       // go through the entire string and do the substitution
       for(int i = surl.indexOf(substitution[j][0]);
	   i>-1;
	   i = surl.indexOf(substitution[j][0]))
	 surl = surl.substring(0,i)+substitution[j][1]+
	   surl.substring(i+3);
     }
     return surl;
   }


   ////////////////////////////////////////////////////////////////////////////
   // Delivering the Chat messages

public void handleChat(String msg, String receiver)
{
  // We send only if we are connected
  if (network.isConnected()) {
    try
      {
	network.sendChatMessage(receiver,msg);
	// Only a line that has been sent is shown as said.
	gui.display(name,msg);
      }
    catch(IOException e)
      { 
	System.err.println("IOEx in handleChat : "+e); 
      }
  }
}

     ////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////
   // UserInterface Callbacks:
   ////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////

     ////////////////////////////////////////////////////////////////////////////
   // connect

public void handleConnect(String username, String password, String av)
{
  // This returns while start() has not obtained a viewer.
  if (viewer == null)
    return;
  // name and avatarUrl are stored before the empty-name check, so an empty name still overwrites
  // them.
  name = username;
  avatarUrl = av;
  if (username.equals(""))
    {
      gui.setStatus("Please enter a user name !");
      return;
    }
  gui.setStatus("Trying to connect to " + hostname);
  try{ network.connect(hostname,port,username,username,startRoom) ; }
  catch(IOException e) {
    gui.setStatus("Connecting failed : " + e);
    gui.showLoginView(); return; }
  gui.showRunView();
  gui.display("Matrix","connected to "+hostname);
}

     ////////////////////////////////////////////////////////////////////////////
   // disconnect
   ////////////////////////////////////////////////////////////////////////////

public void handleDisconnect()
{
  // The user's avatar is deleted and its consumer removed before disconnecting.
  if (avatar!=null)
    {
      try{ network.deleteSharedObject(avatar.getName());
        network.removeConsumer(avatar.getName());}
      catch(IOException e) { 
	System.err.println("IOEx deleting avatar "+e); }
    }
  network.disconnect(); 
}

  ////////////////////////////////////////////////////////////////////////////
   // ERROR

  public void handleERROR(String sender,String code) { 
    gui.display("Error", sender + " " + code);
  }

     ////////////////////////////////////////////////////////////////////////////
   // Gestures

public void handleGesture(String string)
{ 
  if (avatar!=null)
    avatar.trigger(string); 
}

     ////////////////////////////////////////////////////////////////////////////
   // GHOST

public void handleGhost(boolean g)
{
  if (avatar!=null)
    {
      if (!g)
        avatar.hide();
      else 
        avatar.show();
    }
}

     ////////////////////////////////////////////////////////////////////////////
   // LOGOUT

public void handleLOGOUT()
{
  viewer.reset();
  network.clearConsumers();
  world=null;
  gui.display("Matrix","disconnected from "+hostname);
  gui.showLoginView();
  gui.setStatus("Press CONNECT to login !");
}

     ////////////////////////////////////////////////////////////////////////////
   // MSG

  public void handleMSG(String sender,String text) { 
    gui.display(sender, text);
  }


     ////////////////////////////////////////////////////////////////////////////
   // OBJADD

public void handleOBJADD(String name,String url)
{
  // Until the world is loaded, objects are queued as name/URL pairs with the URL already resolved.
  // onWorldLoaded drains the queue.
  if (finished)
    viewer.addSharedObject(name,generateUrl(url));
  else
    {
      String[] o = new String[2];
      o[0]=name;
      o[1]=generateUrl(url);
      objects.addElement(o);
    }
}

     ////////////////////////////////////////////////////////////////////////////
   // OBJDEL

public void handleOBJDEL(String s)
{
  // The consumer is removed before the viewer node.
  network.removeConsumer(s);
  viewer.removeSharedObject(s);
  System.out.println("Object " + s + " removed"); 
}

     ////////////////////////////////////////////////////////////////////////////
   // ROOM

public void handleROOM(String name,String url)
{
  System.out.println("ROOM start");
  // finished=false makes OBJADD calls queue. Consumers, world and avatar are dropped before the
  // new world loads.
  finished=false;
  url=generateUrl(url);
  gui.display("Matrix","loading room "+name+" ( "+url+" )");
  viewer.reset();
  network.clearConsumers();
  world = null;
  avatar=null;
  // The name "world" is how EAIViewer tells the world apart from other objects. onWorldLoaded
  // requests updates under the same name.
  viewer.loadWorld("world",generateUrl(url));
  System.out.println("Loading room " + name + " " + url);
}

     ////////////////////////////////////////////////////////////////////////////
   // WHOIS

public void handleWHOIS(String[] s)
{
  gui.setUsers(s);
}


     ////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////
   // INIT
   ////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////

  public void init() {

    //  START THE NETWORKSTUFF
    try {
      // On failure this is only logged, and network stays null.
      network =  new Backend(this);
    }
    catch(IOException e) {
      System.err.println("PANIC : can't start Network Backend " +e); }
    // this is a cl-workaround: preload the class definitions
    try{
      Class.forName("matrix.deck.eai.Avatar"); 
      Class.forName("matrix.deck.eai.Route"); 
      Class.forName("matrix.deck.ConsumerException"); 
      Class.forName("matrix.deck.eai.UserAvatar"); 
      Class.forName("matrix.deck.eai.Gate"); 
      Class.forName("matrix.vrml.Field");
      Class.forName("matrix.vrml.FieldInputStream");
      Class.forName("matrix.vrml.FieldOutputStream");
    }
    catch(ClassNotFoundException e){
      System.err.println("PANIC :"+
			 " cl workaround can't load class definitions "+e); }
    
    //  try to figure out what host we came from...

    hostname=getCodeBase().getHost();
    // An empty codebase host falls back to loopback.
    if(hostname.equals(""))
      hostname = "127.0.0.1";

    //  GUI-Paramters

    setBackground(new Color(0xc0c0c0));
    setForeground(Color.black);
    
    // port-number
    String tmp;
    if((tmp=getParameter("Port"))!=null){
      port = Integer.parseInt(tmp);
    }

    //  background and Foreground

    if((tmp=getParameter("Background"))!=null)
      try{ setBackground(new Color(Integer.valueOf(tmp,16).intValue())); }
      catch (NumberFormatException e) { 
	System.err.println("backgroundformat "+e); }

    
    // Colours are hex RGB, e.g. "ff0000" is red. Bad values are logged and the earlier colour
    // kept.
    if ((tmp=getParameter("Foreground"))!=null) 
      try{ setForeground(new Color(Integer.valueOf(tmp,16).intValue()));}
      catch (NumberFormatException e) { 
	System.err.println("foregroundformat "+e); }

    //  the initial room
    startRoom=getParameter("Room");

    //  the avatars to choose ....

    int i=1; 
    String an,au;
    Vector ans=new Vector();
    Vector aus=new Vector();
    // Avatar1/AvatarUrl1, Avatar2/AvatarUrl2 and so on are read until either of a pair is missing,
    // so both vectors have the same length.
    while((an=getParameter("Avatar"+i))!=null &&
	  (au=getParameter("AvatarUrl"+i))!=null){
      ans.addElement(an);
      aus.addElement(au);
      i++;
    }

    //  the demo-string 

    Vector ls = new Vector();
    i=1;
    String l = null;
    String[] demostring = null;
    // Line1, Line2 and so on are read while present. demostring stays null when there are none.
    while((l=getParameter("Line"+i))!=null) {
      ls.addElement(l);
      i++;
    }
    if (ls.size()>0) {
      demostring = new String[ls.size()];
      for(int j=0;j<ls.size();j++)
	demostring[j] = (String)ls.elementAt(j);
    }
    
    //  MAKE THE FRONT-END

    setLayout(new GridLayout(1,1,0,0));
    gui = new Frontend(this,demostring,this);
    add(gui);
    String[] an1 = new String[ans.size()];
    String[] au1 = new String[aus.size()];
    for(i=0;i<an1.length;i++){
      an1[i]=(String)ans.elementAt(i);
      au1[i]=(String)aus.elementAt(i);
    }
    gui.setAvatars(an1,au1);
    // finished
    validate();
  }

  ////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////
   // Notifications
   ////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////


     ////////////////////////////////////////////////////////////////////////////
  // onObjectLoaded

  public void onObjectLoaded(String name,SharedObject obj) {
    if (obj!=null)
    {
      // The user's own avatar is named "_" plus the user name. It becomes a UserAvatar that needs
      // world, which onWorldLoaded sets before adding it. Every other name becomes an Avatar.
      if (name.equals("_"+this.name))
        {
          avatar = new UserAvatar((SO)obj,network,viewer.getBrowser(),
                     world.getProxy(),this);
          network.addConsumer(avatar);
          avatar.setOffset(world.getOffset());
        }
        else
        {
        Avatar a = new Avatar((SO)obj,viewer.getBrowser(),network);
          network.addConsumer(a);
        // This requests the current state of the new avatar.
        try{ network.update(a.getName()); }
        catch(IOException e) { 
	  System.out.println("Error updating "+a.getName()+" "+e); }
      }
      System.out.println("Object "+name+" loaded.");
    }
    else
      System.out.println("Error loading object "+name+" !");
  }

   ////////////////////////////////////////////////////////////////////////////
  // onWorldLoaded

  public void onWorldLoaded(String name,SharedObject obj) {
    // well, if anything goes wrong, then we disconnect...

    if (obj==null){
      System.out.println("Error loading world !");
      gui.display("Matrix","could not load the world"
		  +" - disconnecting");
      network.disconnect();
      return;
    }

    // init the world object

    avatar = null;
    // A ConsumerException from WorldObject disconnects without marking the room finished.
    try{
      world = new WorldObject((SO)obj,viewer.getBrowser(), network, 
			      this, vpIndex);
    }
    catch (ConsumerException e){
      gui.display("Matrix",e.toString());
      network.disconnect();
      return;
    }

    network.addConsumer(world);

    // finished is set before the user's avatar is added, so handleOBJADD below goes straight to
    // the viewer instead of the queue.
    finished=true;
    gui.display("Matrix","world loaded !");
    System.out.println("World loaded.");
    try { network.update("world"); }
    catch(IOException e) { 
      System.out.println("Error updating world "+e); }

    // add the user's own avatar:

    if (avatarUrl!=null){
      try{
        // The avatar is announced to the server, then loaded locally.
        network.addSharedObject("_"+this.name, avatarUrl);
        handleOBJADD("_"+this.name,generateUrl(avatarUrl));
        gui.display("Matrix","loading Avatar");
      }
      catch(IOException e){ 
	System.out.println("error adding user avatar "+e); 
      }
    }

    // load the shared objects

    Enumeration e = objects.elements();
    String[] om;
    while(e.hasMoreElements()){
      om=(String[])e.nextElement();
      viewer.addSharedObject(om[0],om[1]);
    }
    objects.removeAllElements();
    gui.display("Matrix","loaded shared objects.");
    System.out.println("loaded shared objects");
  }

  ////////////////////////////////////////////////////////////////////////////
  // Get an URL-file

  String readUrl(String str)
    throws Exception {
    StringBuffer ret = new StringBuffer();
    str = generateUrl(str);
    System.out.println("Reading file from "+str+" ...");
    URL url = new URL(str);
    // Lines are rejoined with "\n", so the result always ends with a newline unless empty.
    DataInputStream is = new DataInputStream(url.openStream());
    try {
      String inp = is.readLine();
      while(inp!=null){
        ret.append(inp+"\n");
        inp = is.readLine();
      }
    }
    finally {
      is.close();
    }
    return ret.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  // start

  public void start() {
    
    // connect to the VRML browser
    try { 
      // The viewer is created in start(), not init(). handleConnect does nothing until it exists.
      viewer = new EAIViewer(this); 
      network.setViewer(viewer);
    }
    catch(Exception e){
      System.out.println("Exception getting viewer : "+e);
      gui.setStatus("Error making connection to VRML !");
      viewer = null;
      return;
    }
    viewer.addViewerListener(this);
    viewer.start();
  }

  ////////////////////////////////////////////////////////////////////////////
  // stop

  public void stop() {
    network.disconnect();
    network.close();
  }
}
