package eforward.client;

import java.util.LinkedList;

/**
 * Status and text queue of one EdiSend run. EdiSend (and Txt) append lines, the caller drains them
 * from another thread; the queue keeps the newest 1000 lines. isRunning is true while the run works,
 * and the return value (0 done, 1 failed) and the count of files sent are read afterwards.
 */
public class EdiSendMsg
{
  public volatile boolean isRunning;

  /**
   * Every access holds this object's lock.
   */
  private final LinkedList text = new LinkedList();
  private volatile int returnValue = 0;
  private volatile int filesSent = 0;
  private volatile boolean sndCli = false;
  /**
   * Never cleared: once set, a run of this EdiSend sends no more files and ends after its pass.
   */
  private volatile boolean stop = false;
  /**
   * Seconds. EdiSend treats values below 1 as 1.
   */
  private volatile int plrate = 3;
  private volatile String listenAddr = "";
  private volatile String listenPort = "";
  private volatile String session = "";
  private volatile EdiSendListenNotify notify = null;

  public synchronized boolean isTextAvailable()
  {
    return !text.isEmpty();
  }

  /** The oldest line, taken off the queue; "" when there is none. */
  public synchronized String getMsgText()
  {
    // "" also stands for an empty line, so check isTextAvailable first.
    return text.isEmpty() ? "" : (String)text.removeFirst();
  }

  public synchronized void setMsgText(String s)
  {
    // Null is ignored.
    if (s == null) return;
    text.addLast(s);
    // Past 1000 lines the oldest is dropped, so a queue nobody drains stays bounded.
    if (text.size() > 1000) text.removeFirst();
  }

  public int getReturn_value()
  {
    return returnValue;
  }

  public int getFilesSent()
  {
    return filesSent;
  }

  /** Cmd and Bulk mark their runs assured; a run works the same either way. */
  public void setAssured(boolean b)
  {
  }

  /** Cmd marks its runs; such a run is a single pass, as every run without setSndCli(true). */
  public void setCmdCli(boolean b)
  {
  }

  /** With true the run keeps passing (send, receive, pause) until setStopEdiSend. */
  public void setSndCli(boolean b)
  {
    sndCli = b;
  }

  /** Pause between passes of a setSndCli run, in seconds. */
  public void setPlrate(int n)
  {
    plrate = n;
  }

  public void setListenAddr(String s)
  {
    // Null is stored as "", because writeUTF throws on null at login.
    listenAddr = s == null ? "" : s;
  }

  public void setListenPort(String s)
  {
    listenPort = s == null ? "" : s;
  }

  public void setSession(String s)
  {
    session = s == null ? "" : s;
  }

  public EdiSendListenNotify getNotify()
  {
    return notify;
  }

  public void setStopEdiSend()
  {
    stop = true;
  }

  // used by EdiSend

  void setReturn_value(int n)
  {
    returnValue = n;
  }

  void setFilesSent(int n)
  {
    filesSent = n;
  }

  void setNotify(EdiSendListenNotify n)
  {
    notify = n;
  }

  boolean isSndCli()
  {
    return sndCli;
  }

  int getPlrate()
  {
    return plrate;
  }

  boolean isStopEdiSend()
  {
    return stop;
  }

  String getListenAddr()
  {
    return listenAddr;
  }

  String getListenPort()
  {
    return listenPort;
  }

  String getSession()
  {
    return session;
  }
}
