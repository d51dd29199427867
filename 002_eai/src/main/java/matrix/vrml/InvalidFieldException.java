package matrix.vrml;

/** A value of a type that no Field carries. */
public class InvalidFieldException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidFieldException(String message) {
    super(message);
  }
}
