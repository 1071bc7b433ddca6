package eforward.util;

import eforward.client.EdiSendMsg;

/**
 * Console and message text output. System.out is looked up on every call, because IoCap may
 * replace it after a Txt exists.
 */
public class Txt
{
  public Txt()
  {
  }

  public Txt(boolean b, int n)
  {
  }

  public void text(String s)
  {
    System.out.println(s);
  }

  /** When show, queues s into m, or prints it when m is null. */
  public synchronized void text(String s, boolean show, EdiSendMsg m)
  {
    if (!show) return;
    // Text queued to m is not printed as well.
    if (m != null) m.setMsgText(s);
    else System.out.println(s);
  }
}
