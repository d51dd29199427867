package matrix.deck;

/** Told when the viewer has loaded an object or the world; null when loading failed. */
public interface ViewerListener {
  void onObjectLoaded(String name, SharedObject object);

  void onWorldLoaded(String name, SharedObject world);
}
