package matrix.deck;

/** The 3-D view: a batch of changes between beginUpdate and endUpdate is shown at once. */
public interface Viewer {
  void beginUpdate();

  void endUpdate();
}
