package brinevik.bin.nt;

/** Receives the service control events sent through SCMEventManager. */
public interface SCMEventListener
{
  /**
   * Runs in the firing thread. An exception thrown here is swallowed by the manager.
   */
  void handleSCMEvent(SCMEvent e);
}
