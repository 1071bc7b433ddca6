package eforward.util;

import java.util.Vector;

/**
 * Byte-array helpers: compare, search, cut, join and split. A null array counts as empty, and no
 * method throws on offsets outside an array.
 */
public class Array
{
  /** True when a[aOff..aOff+len) equals b[bOff..bOff+len); false when either range leaves its array. */
  public boolean isEqual(byte[] a, int aOff, int len, byte[] b, int bOff)
  {
    if (a == null || b == null || aOff < 0 || bOff < 0 || len < 0) return false;
    // Checked before the loop, so a range that runs past either array gives false instead of
    // throwing.
    if (aOff + len > a.length || bOff + len > b.length) return false;
    for (int i = 0; i < len; i++) {
      if (a[aOff + i] != b[bOff + i]) return false;
    }
    return true;
  }

  public byte[] append(byte[] a, byte[] b)
  {
    return join(new byte[][] {a, b});
  }

  public byte[] append(byte[] a, byte[] b, byte[] c)
  {
    return join(new byte[][] {a, b, c});
  }

  public byte[] append(byte[] a, byte[] b, byte[] c, byte[] d)
  {
    return join(new byte[][] {a, b, c, d});
  }

  /** b[start..end), end exclusive; the range is cut to the array. */
  public byte[] subarray(byte[] b, int start, int end)
  {
    if (b == null) return new byte[0];
    if (start < 0) start = 0;
    if (end > b.length) end = b.length;
    if (end <= start) return new byte[0];
    byte[] r = new byte[end - start];
    System.arraycopy(b, start, r, 0, r.length);
    return r;
  }

  /** The first index >= from where pat occurs in buf, or -1. */
  public int indexOf(byte[] buf, byte[] pat, int from)
  {
    if (buf == null || pat == null) return -1;
    if (from < 0) from = 0;
    // The loop stops once fewer than pat.length bytes remain. An empty pat matches at from
    // whenever from <= buf.length.
    for (int i = from; i + pat.length <= buf.length; i++) {
      if (isEqual(buf, i, pat.length, pat, 0)) return i;
    }
    return -1;
  }

  /** True when buf starts with sub. */
  public boolean isSubEqual(byte[] sub, byte[] buf)
  {
    // An empty sub matches any non-null buf. A buf shorter than sub never matches.
    return sub != null && isEqual(buf, 0, sub.length, sub, 0);
  }

  /**
   * Splits buf at delim into at most max fields (max <= 0: no limit); the last field then keeps the
   * rest, delimiters included. With pad the result is filled up to max entries with byte[0].
   */
  public byte[][] arrayToArrays(byte[] buf, byte delim, int max, boolean pad)
  {
    Vector v = new Vector();
    if (buf != null && buf.length > 0) {
      int s = 0;
      for (int i = 0; i < buf.length; i++) {
        // After max-1 fields are cut, later delimiters stay inside the last field. Example:
        // "a,b,c" with max 2 gives "a" and "b,c".
        if (buf[i] == delim && (max <= 0 || v.size() < max - 1)) {
          v.addElement(subarray(buf, s, i));
          s = i + 1;
        }
      }
      // The tail after the last delimiter is always a field, so a trailing delimiter gives a final
      // empty field. An empty or null buf gives no fields unless pad is set.
      v.addElement(subarray(buf, s, buf.length));
    }
    while (pad && v.size() < max) v.addElement(new byte[0]);
    byte[][] r = new byte[v.size()][];
    v.copyInto(r);
    return r;
  }

  private byte[] join(byte[][] parts)
  {
    int n = 0;
    for (int i = 0; i < parts.length; i++) {
      // Null parts add nothing and count as empty.
      if (parts[i] != null) n += parts[i].length;
    }
    byte[] r = new byte[n];
    int o = 0;
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] == null) continue;
      System.arraycopy(parts[i], 0, r, o, parts[i].length);
      o += parts[i].length;
    }
    return r;
  }
}
