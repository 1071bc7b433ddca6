package brinevik.bin.nt;

import java.util.Vector;

/** The one manager of the JVM: hands each service control event to every registered listener. */
public class SCMEventManager
{
  private static final SCMEventManager instance = new SCMEventManager();
  private Vector listeners = new Vector();

  private SCMEventManager()
  {
  }

  public static SCMEventManager getInstance()
  {
    return instance;
  }

  public void addSCMEventListener(SCMEventListener l)
  {
    // Null and an already registered listener are ignored, so each listener gets each event once.
    if (l != null && !listeners.contains(l)) listeners.addElement(l);
  }

  /** Calls every listener, in this thread, with event id. */
  void fireSCMEvent(int id)
  {
    // Copies the listeners first, so one added during firing waits for the next event. A failing
    // listener does not stop the others.
    Object[] l = listeners.toArray();
    for (int i = 0; i < l.length; i++) {
      try {
        ((SCMEventListener) l[i]).handleSCMEvent(new SCMEvent(id));
      } catch (Exception e) {
      }
    }
  }
}
