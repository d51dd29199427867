/*
 * Mirrors one VRML route node between the local scene and the network. The constructor reads the
 * node's tag, cont and echo outputs, watches value_tonet and keeps value_fromnet for incoming
 * values. Without cont, each callback sends the new value at once. With cont, the callback only
 * stores the value and raises valChanged, and a thread polling every 100 ms sends the latest one.
 * handleMessage writes network values into the node, update resends the last known value, and
 * delete stops the thread and mutes callbacks.
 */
package matrix.deck.eai;

import java.io.IOException;

import matrix.deck.ConsumerException;
import matrix.deck.Network;
import matrix.deck.RealTimeConsumer;
import matrix.vrml.Field;
import matrix.vrml.InvalidFieldException;

import vrml.external.Node;
import vrml.external.field.EventIn;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutObserver;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFString;

/**
 *
 *
 * A Java representation of Matrix_Route node.
 *
 *
 *
 */
public class Route implements RealTimeConsumer, EventOutObserver, Runnable{

  // Name of this route
  private String name;

  // EAI Node
  private Node myNode;

  /**
   * Fixed at construction from the cont output; a thread is started only when it is true.
   */
  private boolean continous= false;

  /**
   * Set by the callback and cleared by run as it sends. It is only used in continuous mode.
   */
  private volatile boolean valChanged= false;

  // Send updates to self ??
  private boolean echo= false;

  /**
   * Once delete sets it, callbacks return at once; handleMessage and update do not check it.
   */
  private boolean dead= false;

  // EAI Events and stuff
  private EventOut callingEvent;
  private EventIn fromnet;

  // Network handler
  private Network postOffice;

  // Field values
  private Field val= null;
  /**
   * Last value sent or received, which update resends; it stays null only if the constructor's
   * conversion fails and nothing has arrived since.
   */
  private Field lastVal= null;

  private int type;

  /**
   * run loops only while the current thread is this one, so setting it to null ends the loop after
   * the current sleep.
   */
  private volatile Thread runner= null;

  public Route(Node myNode, Network postOffice) throws RuntimeException{

    this.postOffice= postOffice;

    this.myNode= myNode;

    name= ((EventOutSFString)myNode.getEventOut("tag")).getValue();
    continous=((EventOutSFBool)myNode.getEventOut("cont")).getValue();
    echo= ((EventOutSFBool)myNode.getEventOut("echo")).getValue();

    callingEvent= myNode.getEventOut("value_tonet");
    fromnet= myNode.getEventIn("value_fromnet");

    type= callingEvent.getType();

    callingEvent.advise(this, new Integer(0));

    try{
      lastVal = Field.makeField(callingEvent);
    } catch (InvalidFieldException e) {
      System.err.println("Route " + name +
                   " exeption in constructor " + e);
    }

    if (continous){
      runner= new Thread(this, name);
      runner.start();
    }

  }


  public void callback(EventOut event, double time, java.lang.Object obj){


    if (dead) return;

    try{
      if (event == null)
        System.err.println("Got null value from " + name);
      else if (event instanceof EventOut){

        val= Field.makeField(event);
        if (!continous){
          postOffice.sendRealTime(name, val, echo);
          lastVal= val;
          valChanged= false;
        }else valChanged= true;

      }else
        System.err.println("value of class "
                           + event.getClass().getName() +
                           " from "+ name);
    }catch(Exception e){
      System.err.println("Error converting msg from "+obj+":"+ e );
    }

  }


  public void delete() throws RuntimeException{
    runner= null;
    dead= true;
  }


  public String getName(){
    return name;
  }


  public void handleMessage(String name, Field val)
                                           throws ConsumerException{


    // Messages are matched by full name, so a route tagged pos under object a answers only to
    // a_pos.
    if (!name.equals(this.name))
      throw new ConsumerException(this.name+" matches not "+name);

    try{
      Field.setEventIn(fromnet, val);
      lastVal= val;
    }catch(Exception e){
      throw new ConsumerException(this.name+"\n\t"+e);
    }

  }


  public void run(){

    while (Thread.currentThread() == runner){

      try{

        // The flag is cleared before the send, so a value that arrives meanwhile is sent on the
        // next pass.
        if (valChanged){
          valChanged= false;
          postOffice.sendRealTime(name, val, echo);
          lastVal= val;
        }

        // Values that arrive faster than one per poll overwrite val, so only the latest of them is
        // sent.
        Thread.sleep(100);

      }catch(java.lang.InterruptedException e){
      }catch(IOException e){
        System.err.println("IOEx in route " + name + ".run\n\t" + e);
      }

    }

  }


  public void setName(String n){
    name= n;
  }


  public void update(){

    try{

      // The value is resent with echo off, whatever the node's echo setting.
      if (lastVal != null) postOffice.sendRealTime(name, lastVal, false);

    }catch(IOException e){
      System.err.println("IOEx in route "+name+"\n\t"+e);
    }
  }




}
