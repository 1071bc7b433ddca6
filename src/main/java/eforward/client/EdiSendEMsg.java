package eforward.client;

import eforward.util.MailQue;
import eforward.util.Mt;

/**
 * What a request program run on a received message reads about it: queue name, file names, origin
 * and destination mailbox, the receiving client's own mailbox and password, log file, alias list,
 * the D-process the sender asked for and whether the sender wants a file back. EdiSend fills it
 * when it receives a message; every String is "" when not set.
 */
public class EdiSendEMsg
{
  /**
   * Null until EdiSend fills it on receipt.
   */
  private Mt mt = null;
  private String qname = "";
  private String originalFilename = "";
  private String inboundFilename = "";
  private String origin = "";
  /**
   * orig and pas are the receiving client's own mailbox and password, not the sender's.
   */
  private String orig = "";
  private String pas = "";
  private String aliasD = "";
  private String dProcess = "";
  private String dProcessParameters = "";
  private String log = "";
  private String returnFilename = "";
  private boolean fileRequired = false;
  private boolean fileReturned = false;

  public void setMq(MailQue q)
  {
  }

  public Mt getMt()
  {
    return mt;
  }

  public String getQname()
  {
    return qname;
  }

  public String getRqname()
  {
    return "";
  }

  public String getOriginalFilename()
  {
    return originalFilename;
  }

  public void setOriginalFilename(String s)
  {
    originalFilename = str(s);
  }

  public String getInboundFilename()
  {
    return inboundFilename;
  }

  /** At the receiver the peer mailbox: the one the message came from (the origin), where replies go. */
  public String getDestination()
  {
    return origin;
  }

  public String getOrigin()
  {
    return origin;
  }

  public String getOrig()
  {
    return orig;
  }

  public String getPas()
  {
    return pas;
  }

  public String getAliasD()
  {
    return aliasD;
  }

  public String getDProcess()
  {
    return dProcess;
  }

  public String getDProcessParameters()
  {
    return dProcessParameters;
  }

  public String getLog()
  {
    return log;
  }

  public String getSeqFile()
  {
    return "";
  }

  public String getReturnFilename()
  {
    return returnFilename;
  }

  /**
   * Set by a request program together with setFileReturned(true). EdiSend then sends the file to
   * the origin and deletes it.
   */
  public void setReturnFilename(String s)
  {
    returnFilename = str(s);
  }

  /**
   * Always false.
   */
  public boolean isCallback()
  {
    return false;
  }

  public boolean isFileRequired()
  {
    return fileRequired;
  }

  public void setFileReturned(boolean b)
  {
    fileReturned = b;
  }

  // filled and read by EdiSend

  boolean isFileReturned()
  {
    return fileReturned;
  }

  void setMt(Mt m)
  {
    mt = m;
  }

  void setQname(String s)
  {
    qname = str(s);
  }

  void setInboundFilename(String s)
  {
    inboundFilename = str(s);
  }

  void setOrigin(String s)
  {
    origin = str(s);
  }

  void setOrig(String s)
  {
    orig = str(s);
  }

  void setPas(String s)
  {
    pas = str(s);
  }

  void setAliasD(String s)
  {
    aliasD = str(s);
  }

  void setDProcess(String s)
  {
    dProcess = str(s);
  }

  void setDProcessParameters(String s)
  {
    dProcessParameters = str(s);
  }

  void setLog(String s)
  {
    log = str(s);
  }

  void setFileRequired(boolean b)
  {
    fileRequired = b;
  }

  /**
   * Null is stored as "", so no String getter returns null.
   */
  private static String str(String s)
  {
    return s == null ? "" : s;
  }
}
