package eforward.util;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to the log file dir+file; an hourly log writes to
 * dir+file+"_"+yyyyMMddHH and switches file when the hour changes. Safe from several threads;
 * never throws.
 */
public class Log
{
  private String dir, file;
  private boolean hourly;
  /**
   * SimpleDateFormat is not thread-safe; every use of fmt is inside a synchronized method.
   */
  private SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd.HH:mm:ss");
  private FileOutputStream out = null;
  private String openName = null;

  public Log(String dir, String file)
  {
    this(dir, file, false, false, null);
  }

  public Log(String dir, String file, boolean flag3, boolean hourly, Mt mt)
  {
    this.dir = dir == null ? "" : dir;
    this.file = file == null ? "" : file;
    this.hourly = hourly;
  }

  public void addPoolLog(String msg)
  {
    writeLog(msg);
  }

  /** The SimpleDateFormat pattern of the time stamp. */
  public synchronized void setFmt(String pattern)
  {
    try {
      fmt = new SimpleDateFormat(pattern);
    } catch (Exception e) {
    }
  }

  /** Appends one line: time stamp, blank, msg. */
  public synchronized void writeLog(String msg)
  {
    try {
      Date now = new Date();
      String name = dir + file;
      // The name changes each hour, so the first write of a new hour fails the compare below,
      // closes the old file and opens the new one.
      if (hourly) name += "_" + new SimpleDateFormat("yyyyMMddHH").format(now);
      // openName is null after close, which forces a reopen.
      if (!name.equals(openName)) {
        close();
        Util.mkParent(name);
        out = new FileOutputStream(name, true);
        openName = name;
      }
      // getBytes uses the platform charset. Each line is flushed so the file is current even if
      // the JVM stops.
      out.write((fmt.format(now) + " " + msg + System.getProperty("line.separator")).getBytes());
      out.flush();
    } catch (Exception e) {
    }
  }

  /** Flushes the log; the file keeps its content. */
  public synchronized void clear()
  {
    try {
      if (out != null) out.flush();
    } catch (Exception e) {
    }
  }

  /** Closes the file; a later writeLog opens it again. */
  public synchronized void close()
  {
    try {
      if (out != null) out.close();
    } catch (Exception e) {
    }
    out = null;
    openName = null;
  }
}
