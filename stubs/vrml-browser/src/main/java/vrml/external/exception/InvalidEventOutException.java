package vrml.external.exception;

/** Stand-in for the VRML browser's EAI: a node has no eventOut of the name asked for. */
public class InvalidEventOutException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidEventOutException() {
  }

  public InvalidEventOutException(String name) {
    super(name);
  }
}
