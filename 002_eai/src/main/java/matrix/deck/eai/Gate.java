/*
 * Subscribes to a gate node's isActive event out and passes each string value it delivers to the
 * Beta deck's gateFired; null or non-string events, and any exception from the deck, are only
 * printed to stderr.
 */
package matrix.deck.eai;

import vrml.external.Node;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutObserver;
import vrml.external.field.EventOutSFString;

/**
 *
 *
 * An object that controls a Matrix Gate node.
 *
 *
 *
 */
public class Gate implements EventOutObserver{

  private String target;
  private EventOut callingEvent;
  private Beta deck;
  private Node gate;

  public Gate(Node gate, Beta deck) throws RuntimeException{

    this.deck = deck;
    this.gate = gate;
    callingEvent= gate.getEventOut("isActive");
    // The Integer tag passed here comes back as the callback's last argument, which callback does
    // not read.
    callingEvent.advise(this, new Integer(0));

  }


  public void callback(EventOut event, double time, java.lang.Object obj){

    try{
      if (event == null)
        System.err.println("Got null value from gate");
      else if (event instanceof EventOutSFString)
        deck.gateFired(((EventOutSFString) event).getValue());
      else
        System.err.println("value of class "
                           + event.getClass().getName() +
                           " from gate");
    }catch(Exception e){
      System.err.println("Ex in gate " + e );
    }

  }


}
