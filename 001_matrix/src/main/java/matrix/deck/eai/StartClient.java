package matrix.deck.eai;

/**
 * Starts the simple matchmaking matrix client: its engine, ServiceHandling, runs in a thread of
 * its own and reports here once the final profile has been received.
 */
public class StartClient
{
  public static void main(String[] args)
  {
    new StartClient().start();
  }

  private void start()
  {
    new ServiceHandling(this).start();
  }

  public void setFinalProfileReceived(boolean finalProfileReceived)
  {
    if (finalProfileReceived)
      System.out.println("The final profile has been received.");
  }
}
