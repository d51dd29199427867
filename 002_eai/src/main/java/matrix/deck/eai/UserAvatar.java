/*
 * Builds and drives the scene representation of one user's avatar. The constructor wraps the
 * user's loaded nodes in a generated Avatar prototype, a Switch holding a name label and a
 * bindable Viewpoint. It also registers a Route for each Network state of a SharedObject child and
 * looks for optional gesture and motion outputs. Proximity sensor callbacks copy the local pose
 * into the avatar and raise flags, and a thread polling every 100 ms sends flagged poses and
 * triggers motion behaviours. handleMessage applies remote poses and gestures, while show and hide
 * toggle visibility and viewpoint binding.
 */
package matrix.deck.eai;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import matrix.deck.ConsumerException;
import matrix.deck.Network;
import matrix.deck.RealTimeConsumer;
import matrix.vrml.Field;
import matrix.vrml.SFRotation;
import matrix.vrml.SFString;
import matrix.vrml.SFVec3f;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.exception.InvalidEventOutException;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventInSFInt32;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutMFNode;
import vrml.external.field.EventOutMFString;
import vrml.external.field.EventOutObserver;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFString;
import vrml.external.field.EventOutSFVec3f;

/**
 *
 *
 * A Java representation of Matrix_UserAvatar node.
 * Uses the robust EAI to uppack node values.
 *
 *
 *
 */
public class UserAvatar implements RealTimeConsumer, EventOutObserver, Runnable{

  // ID of the avatar
  private String name;

  // Network handler
  private Network postOffice;

  // Whether the avatar is currently shown
  private boolean show= false;

  // Proximity sensor for the avatar (need ProximityEvent maybe ?)
  private Node proxy;

  // EAI Handle on the avatar`
  private Node avatar= null;

  // Avatar used events
  private EventInSFBool bind;
  /**
   * These event ins belong to the generated Avatar instance and are set only after the
   * loaded-children check, so the constructor's early return leaves them null.
   */
  private EventInSFVec3f pos;
  private EventInSFRotation rot;
  private EventInSFInt32 which;

  // Indicates if the nodes are already loaded
  private boolean loaded= false;

  // Avatar navigation offset
  private SFVec3f offset= new SFVec3f(0,-1.6f,0);

  // Avatar proxy Fields
  private SFVec3f posVal;
  /**
   * Together with posVal, this is the latest local pose that run and update send; posVal already
   * has offset added.
   */
  private SFRotation rotVal;

  // Routes of the shared object
  private java.util.Vector states= new java.util.Vector();

  // Event outs of the proxy
  private EventOut proxyPos;
  private EventOut proxyRot;
  private EventOut ch;

  /**
   * Set when a new pose is applied, and cleared as run or update sends it.
   */
  private volatile boolean posChanged= false;
  private volatile boolean rotChanged= false;

  private boolean dead= false;

  // Thread influence
  private volatile Thread runner= null;

  /**
   * Behaviour names read from a BOMU avatar; run fires them only when inMotionBehaviour is not
   * null.
   */
  private String inMotionBehaviour;
  private String notInMotionBehaviour= null;

  /**
   * Only whether it is null matters: non-null marks that the in-motion behaviour has fired and the
   * stop behaviour is pending.
   */
  private Date lastMoved= null;

  public UserAvatar(SO target, Network postOffice, Browser browser, Node proxy, Beta bomu)throws RuntimeException{

      name= target.getName();

      this.postOffice= postOffice;

      this.proxy= proxy;
      Node user= target.getTransform();

      // A null list means the avatar file is not loaded yet; the constructor then returns with no
      // thread, no subscriptions and no event ins.
      Node[] children= ((EventOutMFNode)user.getEventOut("children_changed")).getValue();

      if (children == null){
        System.out.println(name+ " nodes not loaded !");
        return;
      }

      // Only the first loaded child is examined, both for shared state here and later for BOMU
      // outputs.
      if (children[0].getType().equals("SharedObject")){

        Node[] routes= ((EventOutMFNode)(children[0].getEventOut("states_changed"))).getValue();

        System.out.println(name+ " is shared object with "+ routes.length+" states.");

        if (routes.length != 0){

          for (int i= 0; i< routes.length; i++)
            if (routes[i].getType().startsWith("Network")){

              // Each state whose type starts with Network becomes a Route renamed avatarName_tag,
              // registered with the network and kept so that delete can remove it.
              Route x= new Route(routes[i], this.postOffice);
              x.setName(name+ "_"+x.getName());
              this.postOffice.addConsumer((RealTimeConsumer)x);
              states.addElement(x);

            }

        }

      }


      // Parse the vrml definition

      Node nodes[]= browser.createVrmlFromString(
                    "PROTO Avatar ["
                      +"eventIn SFVec3f position "
                      +"eventIn SFRotation rotation "
                      +"exposedField MFNode children []"
                      +"eventIn SFBool bind "
                      +"eventIn SFInt32 which "
                      +"] { Switch { "
                      +"whichChoice IS which choice ["
                          +"Collision { collide FALSE children ["
                              +"Transform { "
                              +"translation IS position "
                              +"rotation IS rotation "
                              +"children [ "
                              +"Transform { rotation 0 1 0 3.141592 "
                              +"children IS children }, "
                              +"Transform { children [ Transform { "
                              +"translation 0 3 0 children [ "
                              +"Billboard { children [ Shape { geometry Text "
                              +"{ string [\""+ escapeVrmlString(name.substring(1)) +"\"] maxExtent 4 "
                              +"fontStyle FontStyle { family [\"SANS\"] justify \"MIDDLE\" } "
                              +"}"
                              +"}"
                              +"]}]"
                              +"}]},"
                              +"Viewpoint { set_bind IS bind "
                              +"jump TRUE "
                              +"position 0 3 5 "
                              +"} "
                              +"] }"
                          +"] }"
                       +" ] "
                      +"} }"
                      +"Avatar {} ");

      // is it BOMU avatar ??
      try{
        // A BOMU avatar is recognised by a gestures output of type 15; a missing or differently
        // typed output, or a null pointer along the way, leaves avatar null.
        EventOut x= children[0].getEventOut("gestures");
        if (x== null)
          throw new InvalidEventOutException();
        else if (x.getType() != 15)
          throw new InvalidEventOutException();

        bomu.addBehavs(((EventOutMFString)x).getValue());

        // The field keeps the loaded child itself, because handleMessage sets gesture event ins on
        // it by name.
        avatar= children[0];
        System.out.println(name+ " is BOMU avatar");

      }catch (InvalidEventOutException e){
        avatar= null;
        System.out.println(name+ " is not BOMU VRML");
      }catch (NullPointerException e){
        avatar= null;
        System.out.println(name+ " is not BOMU VRML");
      }


      // set motions

      if (avatar != null) try{

        // Both motion names are optional; a failure reading either one clears both, which turns
        // off motion triggering in run.
        EventOut x= children[0].getEventOut("inMotionBehaviour");

        inMotionBehaviour= ((EventOutSFString)x).getValue();

        x= children[0].getEventOut("notInMotionBehaviour");

        notInMotionBehaviour= ((EventOutSFString)x).getValue();

        System.out.println("inMotionBehaviour -> "+inMotionBehaviour);
        System.out.println("notInMotionBehaviour -> "+notInMotionBehaviour);

      }catch(Exception e){

        inMotionBehaviour= null;
        notInMotionBehaviour= null;
        System.out.println("avatar does not define motion behaviours");

      }


      // This local is the first node returned from the VRML string, the Avatar instance: the
      // loaded children move into it and it becomes the user's only child, while the field avatar
      // still points at the BOMU node.
      Node avatar= nodes[0];

      ((EventInMFNode)avatar.getEventIn("set_children")).setValue(children);

      ((EventInMFNode)user.getEventIn("set_children")).setValue(nodes);

      // Populate Event InS for easier handling

      pos= (EventInSFVec3f)avatar.getEventIn("position");
      rot= (EventInSFRotation)avatar.getEventIn("rotation");
      which= (EventInSFInt32)avatar.getEventIn("which");
      bind= (EventInSFBool)avatar.getEventIn("bind");

      // A whichChoice of -1 selects no child, so the avatar starts hidden until show is called.
      which.setValue(-1);

      // Proxy values and their initialisers


      proxyPos= this.proxy.getEventOut("position_changed");
      // The initial pose is read directly from the sensor; with the default offset (0,-1.6,0), a
      // sensor at (2,1.6,3) puts the avatar at (2,0,3).
      posVal= offset.plus(new SFVec3f(((EventOutSFVec3f)proxyPos).getValue()));
      posChanged= true;
      pos.setValue(posVal.getValue());

      proxyRot= this.proxy.getEventOut("orientation_changed");
      rotVal= new SFRotation(((EventOutSFRotation)proxyRot).getValue());
      rotChanged= true;
      rot.setValue(rotVal.getValue());

      // Subscription comes after the initial pose is stored, so the first callback replaces that
      // pose.
      proxyPos.advise(this, new Integer(0));
      proxyRot.advise(this, new Integer(0));


      runner= new Thread(this, name);
      runner.start();

  }


  public void callback(EventOut event, double time, java.lang.Object obj){

    // update
    if (show || dead) return;

    // Reached only while the avatar is hidden and not deleted, so sensor moves made while it is
    // shown are neither applied nor sent.
    try{

      if (event == null)
        System.err.println("Got null value from "+ name);
      else if (event instanceof EventOut){

        // The type code picks the handling: 12 is read as a rotation and 18 as a position with
        // offset added. Each is written to the local avatar at once and flagged for run to send.
        switch (event.getType()){
        case 12:
          rotVal= new SFRotation(((EventOutSFRotation)event).getValue());
          rotChanged= true;
          rot.setValue(rotVal.getValue());
          break;
        case 18:
          posVal= offset.plus(new SFVec3f(((EventOutSFVec3f)event).getValue()));
          posChanged= true;
          pos.setValue(posVal.getValue());
          break;
        default:
          System.err.println("HUH wrong value type for "+name);
          break;

        }
        return;
      }else
        System.err.println("value of class "
                           + event.getClass().getName() +
                           " from "+ name);
    }catch(Exception e){
      System.err.println("Error converting msg from "+name+"\n\t"+ e );
    }

  }


  public void delete() throws RuntimeException{
    // This ends the polling loop after its current sleep; the thread is not interrupted.
    runner= null;
    dead= true;

    // Each state route is unregistered from the network under its prefixed name.
    for (Enumeration e= states.elements(); e.hasMoreElements();)
      postOffice.removeConsumer(((Route)e.nextElement()).getName());
  }


  public String getName(){
    return name;
  }


  public void handleMessage(String name, Field val)
                                           throws ConsumerException{

    if (!name.equals(this.name))
      throw new ConsumerException(this.name+" matches not "+name);

    try{

      // Codes 10 and 6 are applied as position and rotation exactly as received, with no offset.
      // Code 7 names a boolean event in on the BOMU avatar, which is set true, and is ignored when
      // there is no BOMU avatar.
      switch (val.getType()){

        case 10:
          pos.setValue(((SFVec3f)val).getValue());
          break;
        case 6:
          rot.setValue(((SFRotation)val).getValue());
          break;
        case 7:
          if (avatar != null){
            System.out.println("try to trigger "+((SFString)val).getValue());
            try{
              ((EventInSFBool)avatar.getEventIn(((SFString)val).getValue())).setValue(true) ;
              System.out.println("triggered "+((SFString)val).getValue()) ;
            }catch(Exception e){
              System.err.println(this.name+" err setting "+((SFString)val).getValue()+"\n\t"+e);
            }
          }
          break;
        default:
          // Unknown types raise ConsumerException, while an IllegalArgumentException from the
          // cases above is only logged.
          throw new ConsumerException("Wrong field type for "+this.name);
      }

    }catch(IllegalArgumentException e){
      System.err.println("Wrong type in "+this.name+"\n\t"+e);
    }

  }


  public void hide(){
    show= false;
    // Selects no Switch child and unbinds the avatar's Viewpoint; from here on callbacks apply the
    // sensor pose again.
    which.setValue(-1);
    bind.setValue(false);
  }


  public void run(){

    boolean motion;

    while (Thread.currentThread() == runner){

      // Captured before the flags are cleared below, so it tells whether a pose changed since the
      // previous tick.
      motion= posChanged || rotChanged;

      try{

        // A flag is cleared before its value is sent, so a pose that arrives meanwhile is sent
        // on the next tick.
        if (posChanged){
          posChanged= false;
          postOffice.sendRealTime(name, posVal, false);
        }

        if (rotChanged){
          rotChanged=false;
          postOffice.sendRealTime(name, rotVal, false);
        }

        // Motion is edge-detected: for example, pose changes at ticks 1 to 3 fire
        // inMotionBehaviour at tick 1 and notInMotionBehaviour at tick 4, the first still tick.
        if (inMotionBehaviour != null)
          if (motion){

            if (lastMoved == null){
              lastMoved= new Date();
              trigger(inMotionBehaviour);
            }

          }else{

            if (lastMoved != null){
              lastMoved= null;
              trigger(notInMotionBehaviour);
            }

          }

        Thread.sleep(100);

      }catch(java.lang.InterruptedException e){
      }catch(IOException e){
        System.err.println("IOEx in "+name+".run\n\t" + e);
      }

    }

  }


  public void setOffset(float offValue){

    // The value is applied downward, so setOffset(1.6f) restores the default (0,-1.6,0); only
    // poses taken afterwards are affected.
    offset=new SFVec3f(0,-offValue,0);

  }


  public void show(){

    show= true;
    which.setValue(0);
    bind.setValue(true);

  }


  /**
   * Puts a backslash before each quote and backslash so the label cannot close the generated VRML
   * string early, e.g. a"b becomes a\"b; the constructor passes the name without its first
   * character.
   */
  private static String escapeVrmlString(String s){

    StringBuffer b= new StringBuffer(s.length());
    for (int i= 0; i< s.length(); i++){
      char c= s.charAt(i);
      if (c == '"' || c == '\\') b.append('\\');
      b.append(c);
    }
    return b.toString();

  }


  public void trigger(String name){

    // Post the behaviour over the network, echoed back to this client too
    try{
      // The echoed message is applied through handleMessage's string case, which sets the named
      // event in on the avatar.
      postOffice.sendRealTime(this.name, new SFString(name), true);
    }catch(java.io.IOException e){
      System.err.println(this.name+" error posting "+name+"\n\t"+e);
    }

  }



  /**
   * Resends the current pose unconditionally and clears the flags so run skips a duplicate, then
   * has each state route resend its last value.
   */
  public void update(){

    try {

      if (posVal != null) {
        posChanged= false;
        postOffice.sendRealTime(name, posVal, false);
      }

      if (rotVal != null) {
        rotChanged= false;
        postOffice.sendRealTime(name, rotVal, false);
      }

    } catch (IOException e) {
      System.err.println("IO in "+name+".update\n\t"+e);
    }

    for (Enumeration e= states.elements(); e.hasMoreElements();)
      ((RealTimeConsumer)e.nextElement()).update();

  }


}
