package vrml.external.field;

/** Stand-in for the VRML browser's EAI: told of each new value of an eventOut it advises. */
public interface EventOutObserver {
  void callback(EventOut value, double timeStamp, Object userData);
}
