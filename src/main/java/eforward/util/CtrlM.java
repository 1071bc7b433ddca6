package eforward.util;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Writes the default recv.properties control file read by the Jproc request: key=value lines, with
 * the ibox names allowed to update the list and jar files, and unpack on.
 */
public class CtrlM
{
  public String properties = "", upd_list = "", upd_jar = "";

  public CtrlM(String p)
  {
    if (p != null) properties = p;
  }

  /** Writes the control file to path; false when it cannot be written. */
  public boolean writeCtrl(String path)
  {
    // Only the two allow_update lines carry values; every other key is written empty.
    String[] lines = {
      "# recv.properties",
      "class=",
      "jar_file=",
      "jar_upd=",
      "allow_update_list_ibox=" + upd_list,
      "allow_update_jar_ibox=" + upd_jar,
      "eforward=",
      "ibox=",
      "pwd=",
      "unpack=true"
    };
    BufferedWriter b = null;
    try {
      b = new BufferedWriter(new FileWriter(path));
      for (int i = 0; i < lines.length; i++) {
        b.write(lines[i]);
        b.newLine();
      }
      b.close();
      return true;
    } catch (Exception e) {
      // Closes the writer after a failed write, ignoring further errors, so the caller always gets
      // false.
      try { if (b != null) b.close(); } catch (Exception ex) {}
      return false;
    }
  }
}
