/*
 * Takes each server command other than real-time values and UPDATE, one method per command, with
 * that command's arguments.
 */
package matrix.deck;

/** Takes the commands that the server sends. */
public interface NetworkListener {
  void handleERROR(String sender, String code);

  void handleLOGOUT();

  void handleMSG(String sender, String text);

  void handleOBJADD(String name, String url);

  void handleOBJDEL(String name);

  void handleROOM(String name, String url);

  void handleWHOIS(String[] users);
}
