package matrix.deck;

/** Takes what the user does in the Frontend. */
public interface UserInterfaceListener {
  /** @param receiver the user the message is for, null for everyone */
  void handleChat(String msg, String receiver);

  void handleConnect(String user, String password, String avatarUrl);

  void handleDisconnect();

  void handleGesture(String gesture);

  /** @param ghost true shows the own avatar (third-person view), false hides it */
  void handleGhost(boolean ghost);
}
