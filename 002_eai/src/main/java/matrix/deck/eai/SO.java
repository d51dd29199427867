package matrix.deck.eai;

import matrix.deck.SharedObject;

import vrml.external.Node;

/**
 *
 *
 * Name- Transform pair. What it says.
 *
 *
 *
 */
class SO implements SharedObject{


  // Name of the object
  private String name;

  // VRML Node handle
  private Node transform;


  /**
   * Both values are stored as given. setName may later replace the name.
   */
  public SO(String n, Node t){
    name= n;
    transform= t;
  }


  public String getName(){
    return name;
  }


  public Node getTransform(){
    return transform;
  }


  public void setName(String n){
    name= n;
  }


}
