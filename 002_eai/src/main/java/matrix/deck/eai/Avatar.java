package matrix.deck.eai;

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
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutMFNode;

/**
 This class represents a remote avatar.
 If the avatar's VRML node is a SharedObject node, its position and orientation
 are set through set_position and set_orientation, and its network states are
 registered as routes. Otherwise the node is wrapped into a transform that is
 moved according to the shared-object's position and orientation.
 If the avatar VRML node is a bomu-avatar, its gestures can be triggered.*/
public class Avatar implements RealTimeConsumer
{
  private String name;
  private EventInSFVec3f pos_e; // position EventIn
  private EventInSFRotation rot_e; // rotation EventIn
  private Vector states; // list of state appender Routes
  private Network postOffice;
  private Node avatar=null;

  /** Create a new avatar instance.
  @param sharedObject the shared object that represents the remote avatar
  @param browser the Vrml Browser
  @param postOffice the Network that consumes the avatar */
  public Avatar(SO sharedObject,Browser browser,Network postOffice)
  throws RuntimeException{
    states=new Vector();
    name=sharedObject.getName();
    this.postOffice=postOffice;
    Node root=sharedObject.getTransform();
    Node[] nodes=((EventOutMFNode)root.getEventOut("children_changed")).getValue();
    // With no children loaded, the constructor returns early, leaving pos_e, rot_e and avatar
    // unset.
    if (nodes==null){
      System.out.println(name+" nodes not loaded !");
      return;
    }
    if (nodes[0].getType().equals("SharedObject")){
      // This local shadows the avatar field. The field is set only by the gesture check below,
      // which inspects nodes[0] in both branches.
      Node avatar=nodes[0];
      Node[] kids=((EventOutMFNode)avatar.getEventOut("states_changed")).getValue();
      System.out.println(name+" is shared object with "+kids.length+" states.");
      if (kids.length!=0){
        for (int i=0;i<kids.length;i++){
          // Only states whose type starts with "Network" get a Route. Other states are ignored.
          if (kids[i].getType().startsWith("Network")){
            Route r=new Route(kids[i],postOffice);
            // Prefixing the route name with the avatar name keeps state names distinct per avatar,
            // e.g. "_bob_" plus the route's own name. delete() later removes the consumers by
            // these names.
            r.setName(name+"_"+r.getName());
            postOffice.addConsumer(r);
            states.addElement(r);
          }
        }
      }
      // The label drops the name's first character, so "_bob" is shown as "bob". vrmlString
      // escapes quotes and backslashes so the name cannot end the VRML string literal early.
      String nam=vrmlString(name.substring(1));
      String code="Transform { children [ Transform { translation 0 3 0 children [ Billboard { children [ Shape { geometry Text { string [\""+nam+"\"] maxExtent 4 fontStyle FontStyle { family [\"SANS\"] justify \"MIDDLE\" } }"+
                "}"+
                "]}"+
                "]}"+
                "]}";
      // avat[0] is the outer label Transform. It is added beside the shared object under root, not
      // inside it, so the routes below must move it. The inner Transform lifts the text 3 units.
      Node[] avat=browser.createVrmlFromString(code);
      EventInMFNode ein=(EventInMFNode)root.getEventIn("addChildren");
      ein.setValue(avat);
      // add routes from the avatar's position and orientation to the name label
      browser.addRoute(avatar,"position_changed",avat[0],"set_translation");
      browser.addRoute(avatar,"orientation_changed",avat[0],"set_rotation");
      // Position and orientation go to the SharedObject node itself. Its *_changed events drive
      // the label through the routes above.
      pos_e=(EventInSFVec3f)avatar.getEventIn("set_position");
      rot_e=(EventInSFRotation)avatar.getEventIn("set_orientation");
    }else{
      // else wrap the nodes into a movable proto with a billboard name label
      String nn=vrmlString(name.substring(1));
      // The PROTO maps translation and rotation onto the outer Transform. The inner Transform
      // turns the loaded children half a turn about Y, while the label sibling is not turned.
      String code=
              "PROTO Avatar "+
              "["+
              "eventIn SFVec3f translation "+
              "eventIn SFRotation rotation "+
              "exposedField MFNode children [] "+
              "]"+
              "{ "+
              "Transform { "+
              "translation IS translation "+
              "rotation IS rotation "+
              "children [ "+
              "Transform { "+
              "rotation 0 1 0 3.141592 "+
              "children IS children "+
              "}, "+

				"Transform { "+
				"children [ "+
				"Transform { "+
				"translation 0 3 0 "+
				"children [ "+
				"Billboard { "+
				"children [ "+
				"Shape { "+
				"geometry Text { "+
				"string [\""+nn+"\"] "+
				"maxExtent 4 "+
				"fontStyle FontStyle { "+
				"family [\"SANS\"] "+
				"justify \"MIDDLE\" "+
				"} "+
				"}"+
				"}"+
				"]}"+
				"]}"+
				"]}"+
              "]}"+
              "}"+
              
              "Avatar {} ";
      // The PROTO declaration yields no node, so avat[0] is the trailing "Avatar {}" instance.
      Node[] avat=browser.createVrmlFromString(code);
      Node avt=avat[0];
      EventInMFNode ein=(EventInMFNode)avt.getEventIn("set_children");
      ein.setValue(nodes);
      // set_children replaces root's children, so the original nodes now sit only inside the proto
      // instance.
      ein=(EventInMFNode)root.getEventIn("set_children");
      ein.setValue(avat);
      pos_e=(EventInSFVec3f)avt.getEventIn("translation");
      rot_e=(EventInSFRotation)avt.getEventIn("rotation");
    }
    // put avatar node to be able to set bomu-gestures
    try{
      // A gestures eventOut that is missing, or not of the type marked as MFString, leaves avatar
      // null. Gestures are then ignored.
      EventOut evto=nodes[0].getEventOut("gestures");
      if (evto==null)
        throw new vrml.external.exception.InvalidEventOutException();
      else if (evto.getType()!=15) // MFString
        throw new vrml.external.exception.InvalidEventOutException();
      avatar=nodes[0];
      System.out.println(name+" is BOMU avatar");
    }catch(vrml.external.exception.InvalidEventOutException e){
      avatar=null;
      System.out.println(name+" is not BOMU VRML");
    }
    catch(NullPointerException e){
      avatar=null;
      System.out.println(name+" is not BOMU VRML");
    }
  }

  /**
  Remove the avatar's state routes from the network
  @throws RuntimeException*/
  public void delete()
  throws RuntimeException{
    // Consumers are removed by route name. Clearing the list makes a second call do nothing.
    Enumeration list=states.elements();
    Route rt;
    while(list.hasMoreElements()){
      rt=(Route)list.nextElement();
      postOffice.removeConsumer(rt.getName());
    }
    states.removeAllElements();
  }

  /** Tell the avatar's name.
  @returns the avatar's shared-objects name*/
  public String getName(){
    return name;
  }

  /** receive the field data from the shared-object ...
  apply transformations ...
  if it's a bomu-avatar ... perform gestures
  @param nam the name of the field = shared-object name
  @param field the value change
  @throws ConsumerException*/
  public void handleMessage(String nam,Field field)
  throws ConsumerException{
    // verify if it's me !
    if (!nam.equals(name))
      throw new ConsumerException(name+" is not equal to "+nam);
    try{
      switch(field.getType()){
        case 10: // SFVec3f
          pos_e.setValue(((SFVec3f)field).getValue());
          break;
        case 6: // SFRotation
          rot_e.setValue(((SFRotation)field).getValue());
          break;
        // The string value is used as an eventIn name on the avatar node, which is set true. Any
        // failure is only logged.
        case 7: // SFString: perform gesture
          if (avatar!=null){
            try{
              EventInSFBool s=(EventInSFBool)avatar.getEventIn(((SFString)field).getValue());
              s.setValue(true);
            } catch(java.lang.Exception ex){
              System.err.println(name+" err setting "+((SFString)field).getValue()+"\n\t"+ex);
            }
          }
          break;
        // This ConsumerException is not caught below and reaches the caller. Only
        // IllegalArgumentException from setValue, and NullPointerException while the constructor
        // found no nodes to move, are logged.
        default:
          throw new ConsumerException("Wrong field type for "+name);
      }
    } catch(IllegalArgumentException | NullPointerException e){
      System.err.println("Error moving "+name+" "+e);
    }
  }

  public void update(){
  }

  /** Quote text for use inside a VRML SFString literal. */
  private static String vrmlString(String s){
    // Example: a"b\ becomes a\"b\\.
    StringBuffer b=new StringBuffer(s.length());
    for (int k=0;k<s.length();k++){
      char c=s.charAt(k);
      if (c=='"'||c=='\\')
        b.append('\\');
      b.append(c);
    }
    return b.toString();
  }
}
