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
  * UserAvatar
  */

public class UserAvatar implements RealTimeConsumer,
                                   EventOutObserver, Runnable {

    private String name;
    private Network postOffice;
    private boolean show = false;

//..............................................................................

    private Node proxy;
    private Node avatar = null;
    private EventInSFBool bind;
    private EventInSFVec3f pos;
    private EventInSFRotation rot;
    private EventInSFInt32 which;

    /**
     * Added to every local proxy position before it is shown or sent. The default lowers the
     * avatar by 1.6 so it stands on the ground.
     */
    private SFVec3f offset = new SFVec3f(0, -1.6F, 0);

    private SFVec3f posVal;
    private SFRotation rotVal;

    /**
     * Routes registered with the network in the constructor; delete() removes them under the same
     * names.
     */
    private Vector states = new Vector();

    private EventOut proxyPos;
    private EventOut proxyRot;
    private EventOut ch;

    /**
     * Set when a new local value arrives and cleared once the drive loop or update() has sent it,
     * so each change goes out once.
     */
    private boolean posChanged = false;
    private boolean rotChanged = false;

    private boolean dead = false;
    private Thread runner = null;

//..............................................................................

    private String inMotionBehaviour;
    private String notInMotionBehaviour = null;

    /**
     * Non-null while the avatar is in motion. It only marks the motion state, so behaviours are
     * sent on transitions and not on every tick.
     */
    private Date lastMoved = null;

//..............................................................................

    /**
      * Constructor - creates a user avatar out of one of the avatars initially
      * loaded into the world. It also creates a route object for any 'state'
      * data that exists for the avatar, and registers this with the network
      * for processing.
      *
      * @param object Info for avatar node.
      * @param post Network access.
      * @param browser EAI browser reference with which to create new VRML.
      * @param prox Reference to world proxy.
      */

    public UserAvatar(SO object,
                      Network post,
                      Browser browser,
                      Node prox,
                      Beta deck)
              throws RuntimeException {

        // name must have at least one character, because the label text in the proto is built from
        // name.substring(1).
        name = object.getName();
        postOffice = post;
        proxy = prox;

        /** Get reference to avatar node. */
        Node xform = object.getTransform();
        // The avatar content is the transform's current children. nodes[0] is used below, so an
        // empty array fails with an index exception.
        Node[] nodes = ((EventOutMFNode)xform.getEventOut(
                              "children_changed")).getValue();
        // Returning here leaves the event-ins null and starts no drive loop, so show(), hide() and
        // handleMessage() cannot be used on this avatar.
        if (nodes == null) {
            System.out.println(name + " nodes not loaded !");
            return;
        }

        /** Check whether state list exists. */
        if (nodes[0].getType().equals("SharedObject")) {
            Node soNode = nodes[0];
            Node[] statesVal = ((EventOutMFNode)soNode.getEventOut(
                                    "states_changed")).getValue();
            System.out.println(name + " is shared object with " +
                               statesVal.length + " states." );
            if (statesVal.length != 0) {
                for (int i = 0; i < statesVal.length; i++) {
                    // Only state nodes whose type starts with "Network" are routed. Each route
                    // name is prefixed with this avatar's name, and delete() relies on that name
                    // to remove it.
                    if (statesVal[i].getType().startsWith("Network")) {
                        Route route = new Route(statesVal[i], postOffice);
                        route.setName(name + "_" + route.getName());
                        postOffice.addConsumer(route);
                        states.addElement(route);
                    }
                }
            }
        }

        /**
         * The following creates a proto that wraps the avatar in a switch,
         * lowered by the offset so that it stands on the ground, with a name
         * label above it and a viewpoint behind it.
         */

        Node[] help = browser.createVrmlFromString(

                "PROTO Avatar [" +
                    "eventIn SFVec3f position " +
                    "eventIn SFRotation rotation " +
                    "exposedField MFNode children []" +
                    "eventIn SFBool bind " +
                    "eventIn SFInt32 which " +
                "] { " +
                    "Switch { " +
                        "whichChoice IS which " +
                        "choice [" +
                            "Collision { " +
                                "collide FALSE " +
                                "children [" +
                                    "Transform { " +
                                        "translation IS position " +
                                        "rotation IS rotation " +
                                        "children [ " +
                                            "Transform { " +
                                                "rotation 0 1 0 3.141592 " +
                                                "children IS children " +
                                            "}, " +
                                            "Transform { " +
                                                "children [ " +
                                                "Transform { " +
                                                "translation 0 3 0 " +
                                                "children [ " +
                                                "Billboard { " +
                                                "children [ " +
                                                "Shape { " +
                                                "geometry Text { " +
                                                "string [\"" + name.substring(1) + "\"] " +
                                                "maxExtent 4" +
                                                "fontStyle FontStyle { family [\"SANS\"] justify \"MIDDLE\" } " +
                                                "}" +
                                                "}" +
                                                "]}]" +
                                                "}]}," +
                                                "Viewpoint { " +
                                                    "set_bind IS bind " +
                                                    "jump TRUE " +
                                                    "position 0 3 5 " +
                                                "} " +
                                            "] }" +
                                        "] }" +
                                    " ] " +
                                "} }" +
                            "Avatar {} " ); // instance of the proto

                // Only a node with a 'gestures' event-out of the expected type counts as a BOMU
                // avatar, and its gesture names go to the deck. Otherwise avatar stays null, and
                // handleMessage() then rejects string messages for it.
                try {
                    EventOut field = nodes[0].getEventOut("gestures");
                    if (field == null) {
                        throw new InvalidEventOutException();
                    } else if (field.getType() != 15) {
                        throw new InvalidEventOutException();
                    } else {
                        deck.addBehavs(((EventOutMFString)field).getValue());
                        avatar = nodes[0];
                        System.out.println(name + " is BOMU avatar");
                    }
                } catch (InvalidEventOutException e) {
                    avatar = null;
                    System.out.println(name + " is not BOMU VRML");
                } catch (NullPointerException e) {
                    avatar = null;
                    System.out.println(name + " is not BOMU VRML");
                }

                // Both motion behaviours are read from the node's string event-outs. If either is
                // missing or of another type, both are cleared and the drive loop sends no motion
                // behaviours.
                if (avatar != null) {
                    try {
                        inMotionBehaviour = ((EventOutSFString)(
                                nodes[0].getEventOut(
                                "inMotionBehaviour"))).getValue();
                        notInMotionBehaviour = ((EventOutSFString)(
                                nodes[0].getEventOut(
                                "notInMotionBehaviour"))).getValue();
                        System.out.println("inMotionBehaviour -> "
                                + inMotionBehaviour);
                        System.out.println("notInMotionBehaviour -> "
                                + notInMotionBehaviour);
                    } catch (Exception ex) {
                        inMotionBehaviour = null; // motion behaviour events
                        notInMotionBehaviour = null; // missing or of another type
                        System.out.println("avatar " +
                                "does not define motion behaviours");
                    }
                }

                // help[0] is the Avatar instance. The avatar's nodes first become its children,
                // then it replaces the transform's children, so the original content ends up
                // inside the switch.
                Node anchor = help[0];

        ((EventInMFNode)anchor.getEventIn("set_children")).setValue(nodes);
        ((EventInMFNode)xform.getEventIn("set_children")).setValue(help);

        pos = (EventInSFVec3f)anchor.getEventIn("position");
        rot = (EventInSFRotation)anchor.getEventIn("rotation");
        which = (EventInSFInt32)anchor.getEventIn("which");
        bind = (EventInSFBool)anchor.getEventIn("bind");

        // whichChoice -1 selects no child, so the avatar stays invisible until show().
        which.setValue(-1); // persuade to 'turn off' ready for activation

        proxyPos = proxy.getEventOut("position_changed");
        // The initial state is read from the proxy and marked changed, so the first drive-loop
        // tick sends it. With the proxy at (2, 1.6, 5) and the default offset, the shown and sent
        // position is (2, 0, 5).
        posVal = offset.plus(new
                SFVec3f(((EventOutSFVec3f)proxyPos).getValue()));
        posChanged = true;
        pos.setValue(posVal.getValue());

        proxyRot = proxy.getEventOut("orientation_changed");
        rotVal = new SFRotation(((EventOutSFRotation)proxyRot).getValue());
        rotChanged = true;
        rot.setValue(rotVal.getValue());

        // Observers are added, and the thread is started, only after posVal and rotVal hold
        // values.
        proxyPos.advise(this, new Integer(0));
        proxyRot.advise(this, new Integer(0));

        // The drive loop runs on its own thread, named after the avatar, until delete() clears
        // runner.
        runner = new Thread(this, name);
        runner.start();
    }

//..............................................................................

    /**
      * Activates the avatar, so that it can be 'seen'.
      */

    public void show() {

        // Choice 0 is the Collision group holding the model, the label and the viewpoint. Binding
        // the viewpoint moves the local view behind the avatar, and jump TRUE makes the move
        // immediate.
        show = true;
        which.setValue(0); // turn on ready for activation
        bind.setValue(true);
    }

//..............................................................................

    /**
      * Hides the avatar, so that it cannot be 'seen'.
      */

    public void hide() {

        // Unbinding the viewpoint returns the browser to the one bound before it.
        show = false;
        which.setValue(-1); // turn off
        bind.setValue(false);
    }

//..............................................................................

    /**
      * Set fine adjustment as to whether the avatar appears floating, or grounded.
      *
      * @param off Distance by which the avatar is lowered.
      */

    public void setOffset(float off) {

        // Only positions computed after this call use the new offset. For example, off = 1.0 gives
        // (0, -1.0, 0), and off = 1.6 restores the default.
        offset = new SFVec3f(0, -off, 0);
    }

//..............................................................................

    /**
      * Retrieve name of the avatar users network name.
      */

    public String getName() {

        return name;
    }

//..............................................................................

    /**
      * Process messages from remote users, and update avatar representation
      * locally.
      */

    public void handleMessage(String tag, Field data)
                     throws ConsumerException {

        // A tag other than this avatar's name is refused.
        if (!tag.equals(name)) {
            throw new ConsumerException(name + " matches not " + tag);
        }

        try {
            // Each type code is paired with the cast beneath it. A message whose code and class
            // disagree throws ClassCastException, which is not caught here. Other codes are
            // ignored.
            if (data.getType() == 10) {
                pos.setValue(((SFVec3f)data).getValue());
            }
            else if (data.getType() == 6) {
                rot.setValue(((SFRotation)data).getValue());
            }
            else if (data.getType() == 7) {
                // A string message names an event-in of the BOMU node, which is set TRUE. Failures
                // there are logged, not thrown.
                if (avatar == null) {
                    throw new ConsumerException(
                                "Wrong field type for " + name);
                }
                System.out.println(
                                "try to trigger " + ((SFString)data).getValue());
                try {
                    EventInSFBool trig = (EventInSFBool)avatar.getEventIn(((SFString)data).getValue());
                    trig.setValue(true);
                    System.out.println(
                                "triggered " + ((SFString)data).getValue());
                } catch (Exception e) {
                    System.err.println(name +
                                       " err setting " +
                                       ((SFString)data).getValue() +
                                       "\n\t" + e);
                }
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException reaches here; it is logged and the message is dropped.
            System.err.println(
                    "Wrong type in " + name + "\n\t" + e);
            return;
        }
    }

//..............................................................................

    /**
      * As well as process messages from remote users and update the avatar, we
      * also need to update the world state from local user. This is performed
      * by this method to transmit the state information across the network to
      * remote users.
      */

    public void update() {

        try {
            // Sends the current values whether or not they changed, then clears the flags so the
            // drive loop does not send them again.
            if (posVal != null) {
                postOffice.sendRealTime(name, posVal, false);
                posChanged = false;
            }
            if (rotVal != null) {
                postOffice.sendRealTime(name, rotVal, false);
                rotChanged = false;
            }
        } catch (IOException e) {
            System.err.println("IO in " + name + ".update\n\t" + e);
        }

        // Each state route then sends its own state.
        Enumeration list = states.elements();
        while (list.hasMoreElements()) {
            ((Route)list.nextElement()).update();
        }
    }

//..............................................................................

    /**
      * To 'delete' an avatar, it is marked as 'dead' and subsequently
      * ignored; its drive-loop stops and its state routes are removed
      * from the network.
      */

    public void delete()
                throws RuntimeException {

        // Clearing runner ends the drive loop within one 100 ms sleep. dead stops callback() from
        // moving the avatar.
        runner = null;
        dead = true;

        Enumeration list = states.elements();
        while (list.hasMoreElements()) {
            // Routes are removed under the prefixed names set in the constructor.
            postOffice.removeConsumer(((Route)list.nextElement()).getName());
        }
    }

//..............................................................................

    /** Drive-loop. */

    public void run() {

        // The loop runs only while this thread is still the registered runner.
        while (Thread.currentThread() == runner) {

            // Read before the flags are cleared below, so it reflects changes since the previous
            // tick.
            boolean moving = posChanged || rotChanged;

            try {

                if (posChanged) {
                    postOffice.sendRealTime(name, posVal, false);
                    posChanged = false;
                }
                if (rotChanged) {
                    postOffice.sendRealTime(name, rotVal, false);
                    rotChanged = false;
                }

                if (inMotionBehaviour != null) {

                    // inMotionBehaviour is sent once when motion starts. notInMotionBehaviour is
                    // sent once when a tick then passes with no change.
                    if (moving) {

                        if (lastMoved == null) {
                            lastMoved = new Date();
                            trigger(inMotionBehaviour);
                        }

                    } else {

                        if (lastMoved != null) {
                            lastMoved = null;
                            trigger(notInMotionBehaviour);
                        }
                    }
                }

                // Ticks are about 100 ms apart, so at most one position and one rotation go out
                // per tick, however many callbacks arrive.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // nothing to do
            } catch (IOException e) {
                System.err.println("IOEx in " + name + ".run\n\t" + e);
            }
        }
    }

//..............................................................................

    /**
      * This is the callback for transfer of the local users state to remote
      * users.
      */

    public void callback(EventOut value, double time, Object data) {

        // Local proxy movement is mirrored only while the avatar is hidden and not deleted;
        // otherwise the event is ignored.
        if (!show && !dead) {
            try {

                if (value == null) {
                    System.err.println(
                                    "Got null value from " + name);
                    return;
                } else if (!(value instanceof EventOut)) {
                    System.err.println(
                    "value of class " + value.getClass().getName() +
                                    " from " + name);
                    return;
                } else if (value.getType() == 18) {

                    // Same offset and flag handling as in the constructor, so the drive loop sends
                    // this value on its next tick.
                    posVal = offset.plus(new
                                SFVec3f(((EventOutSFVec3f)value).getValue()));
                    posChanged = true;
                    pos.setValue(posVal.getValue());

                } else if (value.getType() == 12) {

                    rotVal = new SFRotation(((EventOutSFRotation)value).getValue());
                    rotChanged = true;
                    rot.setValue(rotVal.getValue());

                } else {
                    System.err.println(
                                "HUH wrong value type for " + name);
                }
            } catch (Exception e) {
                // Any conversion error is logged here rather than propagating out of the callback.
                System.err.println(
                    "Error converting msg from " + name + "\n\t" + e);
            }
            return;
        }
    }

    public void trigger(String behab) {
        // Sends the behaviour name as a string field under the avatar's name, the kind of message
        // handleMessage() turns into an event-in to trigger.
        try {
            SFString sBehab = new SFString(behab);
            postOffice.sendRealTime(name, sBehab, true);
        } catch (IOException e) {
            System.err.println(name +
                        " error posting " + behab + "\n\t" + e);
        }
     }
}
