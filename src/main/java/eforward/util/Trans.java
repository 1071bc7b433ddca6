package eforward.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads a trans (translation and routing) file. Each line has the form
 * <pre>
 *   label=type[-sub],key,field2,...#comment
 * </pre>
 * for example <code>tr1=sender_dir-def,default,\Eforward\recv2\,,,,,,*MMddyyHHmmss*_*.edi***D*C*S*T*F</code>.
 * The type names the section; the record of a line is the fields after the type, starting with its
 * key. Empty fields are kept and not trimmed. This parser is shared by Mt's trans handles and
 * EdiMbg.getMatch.
 */
public class Trans
{
  // one row per line: {type, sub, key, field2, ...}
  private Vector rows = new Vector();

  public Trans(String file)
  {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(file));
      Util u = new Util();
      String line;
      while ((line = br.readLine()) != null) {
        // The comment is cut before splitting, so no field can hold a '#'.
        int c = line.indexOf('#');
        if (c >= 0) line = line.substring(0, c);
        // The label before the first '=' is not kept; lines without '=' are skipped.
        int e = line.indexOf('=');
        if (e < 0) continue;
        // A min of 1 gives f[0] even for "x=", and fields are not trimmed, so their blanks stay.
        String[] f = u.stringToArray(line.substring(e + 1), ',', 1, false);
        String type = f[0].trim();
        String sub = "";
        // The first '-' splits type and sub: "sender_dir-def" gives "sender_dir" and "def".
        int d = type.indexOf('-');
        if (d >= 0) {
          sub = type.substring(d + 1);
          type = type.substring(0, d);
        }
        // "t,key,a" gives {"t", "", "key", "a"}: type, sub, then the fields after the type.
        String[] row = new String[f.length + 1];
        row[0] = type;
        row[1] = sub;
        System.arraycopy(f, 1, row, 2, f.length - 1);
        rows.addElement(row);
      }
    } catch (Exception ex) {
      // Any read error empties the rows, so a partly read file is never used.
      rows.removeAllElements();
    } finally {
      try { if (br != null) br.close(); } catch (Exception ex) {}
    }
  }

  /** The record of the first line of section sec with key k1, padded to 5 fields; String[0] when none. */
  public String[] getTrans(String sec, String k1)
  {
    return pad(find(sec, k1, null));
  }

  /** The record of the first line of section sec with keys k1 and k2, padded to 5 fields. */
  public String[] getTrans(String sec, String k1, String k2)
  {
    return pad(find(sec, k1, k2));
  }

  public boolean close()
  {
    rows.removeAllElements();
    return true;
  }

  /** The rows of section sec as {sub, key, field2, ...}, in file order. */
  String[][] rows(String sec)
  {
    // Section names and keys are compared trimmed and case-sensitive; the stored fields stay as
    // read.
    String s = trimmed(sec);
    Vector v = new Vector();
    for (int i = 0; i < rows.size(); i++) {
      String[] r = (String[]) rows.elementAt(i);
      if (r[0].equals(s)) v.addElement(Arrays.copyOfRange(r, 1, r.length));
    }
    String[][] out = new String[v.size()][];
    v.copyInto(out);
    return out;
  }

  /** The record {key, field2, ...} of the first row of sec matching k1 (and k2 when not null), unpadded. */
  String[] find(String sec, String k1, String k2)
  {
    String s = trimmed(sec);
    String key = trimmed(k1);
    for (int i = 0; i < rows.size(); i++) {
      String[] r = (String[]) rows.elementAt(i);
      // A line with no field after its type has no key and never matches.
      if (!r[0].equals(s) || r.length < 3 || !r[2].trim().equals(key)) continue;
      if (k2 != null && (r.length < 4 || !r[3].trim().equals(k2.trim()))) continue;
      // A copy, so callers cannot change the stored rows.
      return Arrays.copyOfRange(r, 2, r.length);
    }
    return new String[0];
  }

  /** The records of sec (with key k1 when not null) as csv text joined by "\n" (see Util.setClistc). */
  String getTransLstC(String sec, String k1)
  {
    String s = trimmed(sec);
    Util u = new Util();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < rows.size(); i++) {
      String[] r = (String[]) rows.elementAt(i);
      if (!r[0].equals(s) || r.length < 3) continue;
      // With k1 null the whole section is listed.
      if (k1 != null && !r[2].trim().equals(k1.trim())) continue;
      if (sb.length() > 0) sb.append("\n");
      sb.append(u.setCsv(Arrays.copyOfRange(r, 2, r.length)));
    }
    return sb.toString();
  }

  private static String trimmed(String v)
  {
    return v == null ? "" : v.trim();
  }

  private String[] pad(String[] r)
  {
    // An empty record means not found and stays empty, so callers test for length 0; longer
    // records are left whole.
    if (r.length == 0 || r.length >= 5) return r;
    return new Util().setArray(r, 5);
  }
}
