package matrix.deck;

/** An object of the shared world, known to every client by its name. */
public interface SharedObject {
  String getName();
}
