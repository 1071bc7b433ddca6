package eforward.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Captures System.out (or System.err) into a file, appending, until stopOut restores the stream
 * this instance replaced. Used in pairs: name for stdout and name+"e" for stderr.
 */
public class IoCap
{
  private PrintStream saved = null;
  private PrintStream cap = null;
  private boolean err = false;

  /**
   * Redirects System.out (err=false) or System.err (err=true) to the file dir+name; an empty name
   * becomes "sysout" ("sysoute" for the error stream).
   */
  public synchronized boolean startOutByteArray(String dir, String name, boolean err, boolean flag4, Object extra, Mt mt)
  {
    try {
      // Closes any earlier capture first, so its file is shut and the stream it replaced is
      // restored before this one saves the current stream.
      stopOut();
      String d = dir == null ? "" : dir;
      String n = name == null ? "" : name;
      // With err, the name "e" is the stderr partner of an empty stdout name, so the pair falls
      // back to sysout and sysoute together.
      if (n.length() == 0 || (err && n.equals("e"))) n = err ? "sysoute" : "sysout";
      if (d.length() > 0) new File(d).mkdirs();
      cap = new PrintStream(new FileOutputStream(d + n, true), true);
      this.err = err;
      if (err) {
        saved = System.err;
        System.setErr(cap);
      } else {
        saved = System.out;
        System.setOut(cap);
      }
      return true;
    } catch (Exception e) {
      cap = null;
      saved = null;
      return false;
    }
  }

  /** Flushes and closes the capture file and restores the previous stream. */
  public synchronized void stopOut()
  {
    if (cap == null) return;
    try {
      if (err) {
        // The stream is put back only while it is still ours; a stream set by someone else after
        // us is left in place.
        if (System.err == cap) System.setErr(saved);
      } else {
        if (System.out == cap) System.setOut(saved);
      }
      cap.flush();
      cap.close();
    } catch (Exception e) {
    }
    cap = null;
    saved = null;
  }
}
