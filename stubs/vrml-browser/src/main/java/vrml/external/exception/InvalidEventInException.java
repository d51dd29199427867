package vrml.external.exception;

/** Stand-in for the VRML browser's EAI: a node has no eventIn of the name asked for. */
public class InvalidEventInException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidEventInException(String name) {
    super(name);
  }
}
