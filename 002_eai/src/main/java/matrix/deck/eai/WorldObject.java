/*
 * Sets up a world received as a shared object. The constructor takes the first Group child of the
 * world's transform as its info node and walks that node's children. The proximity sensor is kept,
 * Network nodes become Routes registered with the network, and Matrix_Gate nodes become Gates
 * reporting to Beta. The first Fog, Background and NavigationInfo are bound, along with one chosen
 * Viewpoint. The world itself accepts no messages; update and delete pass on to its routes.
 */
package matrix.deck.eai;

import java.util.Enumeration;
import java.util.Vector;

import matrix.deck.ConsumerException;
import matrix.deck.Network;
import matrix.deck.RealTimeConsumer;
import matrix.vrml.Field;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventOutMFFloat;
import vrml.external.field.EventOutMFNode;

/**
 *
 *
 * A Java representation of a Shared_object
 *
 *
 *
 */
public class WorldObject implements RealTimeConsumer{

  // Name of the object
  private String name;

  // Root node of the world
  private Node root= null;

  // ProximitySensor in the world
  private Node proxy;

  // Network handler
  private Network postOffice;

  // Routes for the world
  private Vector states= new Vector();

  // Viewpoint offset - init to known value
  private float offset;

  // Gate nodes
  private Vector gates= new Vector();


  public WorldObject(SO target, Browser browser, Network postOffice,
                     Beta bomu, int preferredVP)
                                   throws ConsumerException{

      name= target.getName();
      this.postOffice= postOffice;

      Node world= target.getTransform();
      Node[] children= ((EventOutMFNode)world.getEventOut("children_changed")).getValue();

      // A null list means the world is not loaded; the object then has no routes, a null proxy and
      // an offset of 0.
      if (children == null){
        System.out.println(name+ " nodes not loaded !");
        return;
      }

      offset= 1.6f;
      Node info= null;

      boolean viewpointLoaded= false;
      boolean fogLoaded= false;
      boolean backgroundLoaded= false;
      boolean infoLoaded= false;

      // Locate the Info node
      try{

        // The children are read again inside a try, so any failure surfaces as a
        // ConsumerException.
        children= ((EventOutMFNode)(target.getTransform().getEventOut("children_changed"))).getValue();

      }catch(Exception e){
        System.out.println("PANIC : can't get world nodes "+e);
        throw new ConsumerException("Error accessing loaded world !");
      }

      // Only the first Group is used, and a world with none is rejected.
      for (int i=0; i< children.length; i++) {
        if (children[i].getType().equals("Group")){
          info= children[i];
          break;
        }
      }

      if (info == null){
        System.err.println("PANIC : Couldn't get Info node !");
        throw new ConsumerException("Loaded world format is wrong !");
      }

      // Process what is in there
      children= ((EventOutMFNode)info.getEventOut("children")).getValue();
      System.out.println("Parsing world : "+children.length+" children ");
      // Together with the decrement below, a preferredVP n above 0 binds the nth Viewpoint: 3
      // becomes 1, the first two Viewpoints count it down to -1, and the third is bound. A value
      // of 0 is not reduced, so it binds the second, and with too few Viewpoints none is bound.
      if (preferredVP > 0)
        preferredVP-=2;

      for (int j= 0; j< children.length; j++){

        System.out.println("Node "+j+" "+ children[j].getType());

        // If the world has several sensors, the last one is kept.
        if (children[j].getType().equals("ProximitySensor")) proxy= children[j];
        else if (children[j].getType().startsWith("Network")){

          Route s= new Route(children[j], this.postOffice);
          // Route names gain the world's name as a prefix, e.g. world w with tag door becomes
          // w_door.
          s.setName(this.name+ "_"+ s.getName());
          states.addElement(s);
          this.postOffice.addConsumer((RealTimeConsumer)s);

        }else if (children[j].getType().equals("Matrix_Gate"))
          gates.addElement(new Gate(children[j], bomu));
        else if (children[j].getType().equals("Viewpoint")){

          if (!viewpointLoaded)
            if (preferredVP == -1){
              ((EventInSFBool)children[j].getEventIn("set_bind")).setValue(true);
              viewpointLoaded= true;
            }else
              preferredVP--;

        }else if (children[j].getType().equals("Fog")){

          if (!fogLoaded){
            ((EventInSFBool)children[j].getEventIn("set_bind")).setValue(true);
            fogLoaded= true;
          }

        }else if (children[j].getType().equals("Background")){

          if (!backgroundLoaded){
            ((EventInSFBool)children[j].getEventIn("set_bind")).setValue(true);
            backgroundLoaded= true;
          }

        }else if (children[j].getType().equals("NavigationInfo")){

          if (!infoLoaded){
            ((EventInSFBool)children[j].getEventIn("set_bind")).setValue(true);
            // The second avatarSize entry, the avatar height in VRML, becomes the offset returned
            // by getOffset; 1.6 remains when the world has no NavigationInfo.
            offset= ((EventOutMFFloat)children[j].getEventOut("avatarSize")).getValue()[1];
            infoLoaded= true;
          }

        }else System.out.println("Hickup with "+j+"th node "+children[j].getType());


      }

  }


  public void delete() throws RuntimeException{

    for (Enumeration e= states.elements(); e.hasMoreElements();)
      postOffice.removeConsumer(((RealTimeConsumer)e.nextElement()).getName());

    // Routes are unregistered by their prefixed names and then dropped, so a later delete or
    // update does nothing; gates stay subscribed.
    states.removeAllElements();

  }


  public String getName(){
    return name;
  }


  public float getOffset(){
    return offset;
  }


  public Node getProxy(){
    return proxy;
  }


  public void handleMessage(String name, Field val)
                                           throws ConsumerException{

    // Any message is rejected; the world's routes receive their own.
    throw new ConsumerException("WorldObject should not receive any messages !");

  }


  /**
   * Each route resends its last value.
   */
  public void update(){

    for (Enumeration e= states.elements(); e.hasMoreElements();)
      ((RealTimeConsumer)e.nextElement()).update();

  }


}
