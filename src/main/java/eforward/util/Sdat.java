package eforward.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A sorted String to String store kept on disk, plus two stable row sorts.
 * <p>
 * The entries live in a TreeMap in memory; every change is also appended to the files so that
 * <code>new Sdat(base,false)</code> loads the same entries:
 * <ul>
 * <li><code>base.sdh</code>: header, a format marker;</li>
 * <li><code>base.sdx</code>: key log, one entry per change: key, then the offset of its value in
 *     .sdd, or -1 for a delete;</li>
 * <li><code>base.sdd</code>: values, each an int length and UTF-8 bytes.</li>
 * </ul>
 * Opening and compress rewrite .sdx and .sdd with only the live entries, in key order.
 */
public class Sdat
{
  /**
   * Written with writeUTF; load ignores files whose header differs.
   */
  private static final String MARK = "SDAT1";

  private String base = null;
  private TreeMap map = new TreeMap();
  private RandomAccessFile sdx = null;
  private RandomAccessFile sdd = null;

  /** For the sort methods only. */
  public Sdat()
  {
  }

  /** create true starts empty (writing new files); false loads the existing files, if any. */
  public Sdat(String base, boolean create)
  {
    this.base = base;
    // With create true, any existing files are replaced by an empty store.
    if (!create) load();
    // written fresh either way, which also drops a torn last entry of a crashed run
    rewrite();
  }

  /** The value of key, or null when absent. */
  public synchronized String get(String key)
  {
    return (String) map.get(key);
  }

  /** Inserts or replaces. */
  public synchronized void update(String key, String value)
  {
    // A null value is stored and returned as "", so get gives null only for an absent key.
    if (value == null) value = "";
    // The in-memory entry is kept even when the file write fails; compress then writes it, a load
    // without that does not see it.
    map.put(key, value);
    try {
      sdx.seek(sdx.length());
      // The value is appended before its key entry, so a crash in between leaves only an
      // unreferenced value, never a key entry pointing past the values file. Old values stay in
      // .sdd until compress.
      sdx.write(keyRec(key, append(value)));
    } catch (Exception e) {
    }
  }

  /** Removes key; a missing key is a no-op. */
  public synchronized void delete(String key)
  {
    // An absent key writes nothing, so the log grows only on real changes.
    if (map.remove(key) == null) return;
    try {
      sdx.seek(sdx.length());
      sdx.write(keyRec(key, -1));
    } catch (Exception e) {
    }
  }

  /** Appends every key starting with prefix to out, in ascending order. */
  public synchronized void getKeys(String prefix, Vector out)
  {
    // tailMap starts at the first key >= prefix; keys sharing the prefix are contiguous in key
    // order, so the loop stops at the first key without it. An empty prefix gives all keys.
    Iterator it = map.tailMap(prefix).keySet().iterator();
    while (it.hasNext()) {
      String k = (String) it.next();
      if (!k.startsWith(prefix)) break;
      out.addElement(k);
    }
  }

  /** Number of keys starting with prefix. */
  public synchronized int size(String prefix)
  {
    // Builds the whole key list just to count it.
    Vector v = new Vector();
    getKeys(prefix, v);
    return v.size();
  }

  /** Rewrites the files with only the live entries, reclaiming the space of old values. */
  public synchronized void compress()
  {
    rewrite();
  }

  /** Removes all entries and deletes the files. */
  public synchronized void clear()
  {
    map.clear();
    // After clear the files stay closed: updates change only memory until compress creates the
    // files again.
    closeFiles();
    if (base == null) return;
    new File(base + ".sdh").delete();
    new File(base + ".sdx").delete();
    new File(base + ".sdd").delete();
  }

  /**
   * Appends the String[] rows to out[0], sorted ascending by column cols[0], then cols[1], ...
   * The sort is stable. Cells that both start with digits compare by that number first, so "10"
   * comes after "9"; other cells compare as strings.
   */
  public void sortArray(Vector rows, int[] cols, Vector[] out)
  {
    // Sorts a copy, so rows keeps its order; Collections.sort is stable, so equal rows keep their
    // input order. out[0] must not be null.
    List l = new ArrayList(rows);
    Collections.sort(l, rowOrder(cols));
    out[0].addAll(l);
  }

  /** Fills order with the indices of rows in the order sortArray would give them. */
  public void sortArrayM(final String[][] rows, int[] cols, Vector[] third, int[] order)
  {
    List l = new ArrayList();
    for (int i = 0; i < rows.length; i++) l.add(Integer.valueOf(i));
    final Comparator c = rowOrder(cols);
    Collections.sort(l, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        return c.compare(rows[((Integer) a).intValue()], rows[((Integer) b).intValue()]);
      }
    });
    // An order shorter than rows receives only the first order.length indices.
    for (int i = 0; i < l.size() && i < order.length; i++) order[i] = ((Integer) l.get(i)).intValue();
  }

  private static Comparator rowOrder(final int[] cols)
  {
    return new Comparator()
    {
      public int compare(Object a, Object b)
      {
        String[] ra = (String[]) a;
        String[] rb = (String[]) b;
        for (int i = 0; i < cols.length; i++) {
          // cell gives "" for a null row, a missing column or a null cell, so short rows sort as
          // empty there.
          int c = compareCells(cell(ra, cols[i]), cell(rb, cols[i]));
          if (c != 0) return c;
        }
        return 0;
      }
    };
  }

  private static String cell(String[] r, int c)
  {
    return r != null && c >= 0 && c < r.length && r[c] != null ? r[c] : "";
  }

  private static int compareCells(String a, String b)
  {
    int na = digits(a);
    int nb = digits(b);
    if (na > 0 && nb > 0) {
      // Leading zeros are dropped but one digit kept: "007" becomes "7", "000" becomes "0".
      String da = a.substring(0, na).replaceFirst("^0+(?=.)", "");
      String db = b.substring(0, nb).replaceFirst("^0+(?=.)", "");
      // A longer digit run is the larger number, so "10" follows "9" with no parse and no overflow
      // on long runs.
      if (da.length() != db.length()) return da.length() - db.length();
      int c = da.compareTo(db);
      // Equal numbers fall back to the whole strings, so "007a" and "7a" still get a fixed order.
      if (c != 0) return c;
    }
    return a.compareTo(b);
  }

  private static int digits(String s)
  {
    int n = 0;
    while (n < s.length() && Character.isDigit(s.charAt(n))) n++;
    return n;
  }

  // Reads the files into map: each .sdx entry sets or removes its key. Missing or foreign files
  // leave map empty; a torn last entry is ignored.
  private void load()
  {
    DataInputStream h = null;
    DataInputStream x = null;
    RandomAccessFile d = null;
    try {
      h = new DataInputStream(new FileInputStream(base + ".sdh"));
      // A different header leaves map empty; the constructor's rewrite then replaces the files.
      if (!h.readUTF().equals(MARK)) return;
      x = new DataInputStream(new BufferedInputStream(new FileInputStream(base + ".sdx")));
      d = new RandomAccessFile(base + ".sdd", "r");
      // The log length bounds any real key length.
      long xl = new File(base + ".sdx").length();
      long dl = d.length();
      // lengths are checked so a torn entry ends the load instead of allocating nonsense
      while (true) {
        int kl = x.readInt();
        if (kl < 0 || kl > xl) break;
        byte[] k = new byte[kl];
        x.readFully(k);
        long off = x.readLong();
        String key = new String(k, "UTF-8");
        // An offset of -1 is a delete; later entries override earlier ones, so replaying the log
        // gives the last state.
        if (off < 0) {
          map.remove(key);
        } else {
          d.seek(off);
          int vl = d.readInt();
          // The whole value must lie inside .sdd.
          if (vl < 0 || off + 4 + vl > dl) break;
          byte[] v = new byte[vl];
          d.readFully(v);
          map.put(key, new String(v, "UTF-8"));
        }
      }
    } catch (Exception e) {
      // end of the key log
    } finally {
      try { if (h != null) h.close(); } catch (Exception e) {}
      try { if (x != null) x.close(); } catch (Exception e) {}
      try { if (d != null) d.close(); } catch (Exception e) {}
    }
  }

  // Writes header, key log and values fresh from map, in key order.
  private void rewrite()
  {
    // The sort-only instance has no files.
    if (base == null) return;
    closeFiles();
    try {
      DataOutputStream h = new DataOutputStream(new FileOutputStream(base + ".sdh"));
      h.writeUTF(MARK);
      h.close();
      // Both files are built in memory first, so a failure while encoding leaves the old .sdx and
      // .sdd untouched.
      ByteArrayOutputStream xs = new ByteArrayOutputStream();
      ByteArrayOutputStream ds = new ByteArrayOutputStream();
      Iterator it = map.keySet().iterator();
      while (it.hasNext()) {
        String k = (String) it.next();
        // The offset is the record's position in the new .sdd: a first value "ab" takes 4+2=6
        // bytes, so the next offset is 6.
        long off = ds.size();
        ds.write(valueRec((String) map.get(k)));
        xs.write(keyRec(k, off));
      }
      FileOutputStream f = new FileOutputStream(base + ".sdd");
      ds.writeTo(f);
      f.close();
      f = new FileOutputStream(base + ".sdx");
      xs.writeTo(f);
      f.close();
    } catch (Exception e) {
    }
    // Reopened even after a failure, so later updates append to whatever files exist.
    openFiles();
  }

  private void openFiles()
  {
    try {
      sdx = new RandomAccessFile(base + ".sdx", "rw");
      sdd = new RandomAccessFile(base + ".sdd", "rw");
    } catch (Exception e) {
      // On failure both handles are null and updates change only memory.
      closeFiles();
    }
  }

  private void closeFiles()
  {
    try { if (sdx != null) sdx.close(); } catch (Exception e) {}
    try { if (sdd != null) sdd.close(); } catch (Exception e) {}
    sdx = null;
    sdd = null;
  }

  // Appends value to .sdd and returns its offset.
  private long append(String value) throws Exception
  {
    long off = sdd.length();
    sdd.seek(off);
    sdd.write(valueRec(value));
    return off;
  }

  /**
   * A 4-byte big-endian length, then the UTF-8 bytes: "ab" gives 6 bytes.
   */
  private static byte[] valueRec(String value) throws Exception
  {
    byte[] v = value.getBytes("UTF-8");
    ByteArrayOutputStream bo = new ByteArrayOutputStream(v.length + 4);
    DataOutputStream d = new DataOutputStream(bo);
    d.writeInt(v.length);
    d.write(v);
    return bo.toByteArray();
  }

  /**
   * An int length, the UTF-8 key and an 8-byte offset: 12 bytes plus the key, so "k" gives 13.
   */
  private static byte[] keyRec(String key, long off) throws Exception
  {
    byte[] k = key.getBytes("UTF-8");
    ByteArrayOutputStream bo = new ByteArrayOutputStream(k.length + 12);
    DataOutputStream d = new DataOutputStream(bo);
    d.writeInt(k.length);
    d.write(k);
    d.writeLong(off);
    return bo.toByteArray();
  }
}
