package eforward.util;

import java.io.File;
import java.util.Vector;

/**
 * Reads a "name=value#comment" properties file, keeping repeated names and backslashes as they
 * are (unlike java.util.Properties). Lines starting with '#' and lines without '=' are skipped.
 */
public class Properties
{
  private Vector lines = null;

  public Properties()
  {
  }

  public Properties(Util u)
  {
  }

  /** Opens prop when it is an existing file, else altprop; true if one was opened. */
  public boolean openPropFile(String prop, String altprop)
  {
    closePropFile();
    String f = null;
    // prop wins only when it names an existing file; a directory or missing path falls through to
    // altprop.
    if (prop != null && prop.length() > 0 && new File(prop).isFile()) f = prop;
    else if (altprop != null && altprop.length() > 0 && new File(altprop).isFile()) f = altprop;
    if (f == null) return false;
    Vector v = new Vector();
    // On a read failure nothing stays open, since closePropFile already ran.
    if (!new Io().readInputFile(f, v)) return false;
    lines = v;
    return true;
  }

  /** A new Vector of String[2]{name, value} in file order; empty when nothing is open. */
  public Vector setPairs()
  {
    Vector v = new Vector();
    if (lines == null) return v;
    for (int i = 0; i < lines.size(); i++) {
      String l = ((String) lines.elementAt(i)).trim();
      if (l.length() == 0 || l.startsWith("#")) continue;
      // Only the first '=' splits, so "a=b=c" gives {"a", "b=c"}.
      int e = l.indexOf('=');
      if (e < 0) continue;
      String val = l.substring(e + 1);
      // A '#' anywhere in the value starts a comment, so "x = 5 # five" gives {"x", "5"}.
      int c = val.indexOf('#');
      if (c >= 0) val = val.substring(0, c);
      v.addElement(new String[] {l.substring(0, e).trim(), val.trim()});
    }
    return v;
  }

  public boolean closePropFile()
  {
    lines = null;
    return true;
  }
}
