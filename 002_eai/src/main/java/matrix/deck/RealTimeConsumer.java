package matrix.deck;

import matrix.vrml.Field;

/** Takes the real-time values sent under its name. */
public interface RealTimeConsumer {
  String getName();

  void handleMessage(String name, Field value) throws ConsumerException;

  /** Sends the current state again, for a newcomer. */
  void update();

  /** Called when the consumer is removed. */
  void delete();
}
