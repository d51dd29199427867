package matrix.deck;

import java.io.IOException;

import matrix.vrml.Field;

/** Sends real-time values and hands those received to the consumers registered by name. */
public interface Network {
  /** @param echo whether the value comes back to this client too */
  void sendRealTime(String name, Field value, boolean echo) throws IOException;

  void addConsumer(RealTimeConsumer consumer);

  /** Removes the consumer of that name and tells it so. */
  void removeConsumer(String name);
}
