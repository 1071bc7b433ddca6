package eforward.util;

/**
 * Array copies. Every method returns a new (shallow) array; a null argument gives an empty array
 * of the same type, never null.
 */
public class Copy
{
  public String[] arrayCopy(String[] a)
  {
    return a == null ? new String[0] : a.clone();
  }

  /** len elements from start, clipped to the bounds of a. */
  public String[] arrayCopy(String[] a, int start, int len)
  {
    if (a == null) return new String[0];
    // Start and length are clipped, so a range past the end returns fewer elements instead of
    // throwing.
    int[] r = clip(a.length, start, len);
    String[] o = new String[r[1]];
    System.arraycopy(a, r[0], o, 0, r[1]);
    return o;
  }

  /** The first n rows of a (rows are shared). */
  public String[][] arrayCopy(String[][] a, int n)
  {
    if (a == null) return new String[0][];
    int[] r = clip(a.length, 0, n);
    String[][] o = new String[r[1]][];
    // Only the row references are copied; a change inside a row shows in both arrays.
    System.arraycopy(a, 0, o, 0, r[1]);
    return o;
  }

  public byte[] arrayCopy(byte[] a)
  {
    return a == null ? new byte[0] : a.clone();
  }

  /** len bytes from start, clipped to the bounds of a. */
  public byte[] arrayCopy(byte[] a, int start, int len)
  {
    if (a == null) return new byte[0];
    int[] r = clip(a.length, start, len);
    byte[] o = new byte[r[1]];
    System.arraycopy(a, r[0], o, 0, r[1]);
    return o;
  }

  public byte[][] arrayCopy(byte[][] a)
  {
    return a == null ? new byte[0][] : a.clone();
  }

  public long[] arrayCopy(long[] a)
  {
    return a == null ? new long[0] : a.clone();
  }

  public int[] arrayCopy(int[] a)
  {
    return a == null ? new int[0] : a.clone();
  }

  // {start, len} kept inside an array of size n
  private int[] clip(int n, int start, int len)
  {
    // Start is kept in 0..n and length in 0..n-start. Example: n=5, start=3, len=10 gives {3, 2};
    // start=-2 gives start 0.
    int s = Math.max(0, Math.min(start, n));
    int l = Math.max(0, Math.min(len, n - s));
    return new int[] {s, l};
  }
}
