package brinevik.bin.nt;

/** A service control event; id 1 is "stop". */
public class SCMEvent
{
  /**
   * Sv only ever sends 1.
   */
  private int id;

  public SCMEvent(int id)
  {
    this.id = id;
  }

  public int getID()
  {
    return id;
  }
}
