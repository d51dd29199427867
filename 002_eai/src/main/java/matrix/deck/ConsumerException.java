package matrix.deck;

/** A real-time consumer could not take a message. */
public class ConsumerException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConsumerException(String message) {
    super(message);
  }
}
