package eforward.util;

import java.util.Vector;

/**
 * Parses command-line options into a flat Vector of pairs: Character flag, String value, ...
 * Each argument may hold several blank-separated tokens (a whole command line), with double
 * quotes around parts that contain blanks. A token "-xvalue" gives flag 'x' and the trimmed value;
 * a token without a leading '-' is added to the value of the option before it.
 */
public class Parameters
{
  public Parameters()
  {
  }

  public Parameters(Util u)
  {
  }

  /** The flag/value pairs in order, or null when args hold no option. */
  public Vector getParms(String[] args)
  {
    if (args == null) return null;
    Vector v = new Vector();
    for (int i = 0; i < args.length; i++) {
      Vector toks = tokens(args[i]);
      for (int j = 0; j < toks.size(); j++) {
        String t = (String) toks.elementAt(j);
        if (t.startsWith("-")) {
          // A lone "-" is skipped.
          if (t.length() < 2) continue;
          v.addElement(Character.valueOf(t.charAt(1)));
          // "-ffile" gives 'f' and "file"; "-f" alone gives an empty value that the next word
          // fills.
          v.addElement(t.substring(2).trim());
        } else if (v.size() > 0 && t.trim().length() > 0) {
          String val = (String) v.lastElement();
          // Several words join with one blank: "-s a b" gives 's' and "a b".
          v.setElementAt(val.length() == 0 ? t.trim() : val + " " + t.trim(), v.size() - 1);
        }
      }
    }
    // Null, not an empty Vector, when there is no option.
    return v.size() == 0 ? null : v;
  }

  // split on blanks outside double quotes; the quotes are removed
  private Vector tokens(String s)
  {
    Vector v = new Vector();
    if (s == null) return v;
    StringBuffer t = new StringBuffer();
    boolean quoted = false, any = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"') {
        quoted = !quoted;
        // A quote marks the token as present, so "" yields an empty token. ab"c d" yields "abc d".
        any = true;
      } else if (!quoted && Character.isWhitespace(c)) {
        if (any) v.addElement(t.toString());
        t.setLength(0);
        any = false;
      } else {
        t.append(c);
        any = true;
      }
    }
    if (any) v.addElement(t.toString());
    return v;
  }
}
