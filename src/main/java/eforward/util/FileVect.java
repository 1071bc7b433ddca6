package eforward.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * A file-backed list of byte records in numbered columns ("vectors") 0..cols-1, addressed as
 * (index, column). Each column k keeps its records in <code>name+"_vct"+k</code> and an index of
 * 12-byte entries (long offset, int length) in <code>name+"_idx"+k</code>; the bare file
 * <code>name</code> is never touched. Records may hold any bytes, CR and LF included.
 * <p>
 * A FileVect is scratch storage: <code>create</code> and <code>open(name,cols)</code> both start
 * empty, so files left behind by a crashed run are never read back. ListVect reopens existing
 * files instead.
 */
public class FileVect
{
  private String name = null;
  private RandomAccessFile[] idx = new RandomAccessFile[0];
  private RandomAccessFile[] vct = new RandomAccessFile[0];
  private int[] count = new int[0];
  private long[] dataLen = new long[0];

  public FileVect()
  {
  }

  public FileVect(boolean b, int n)
  {
  }

  /** New, empty storage of cols columns; existing files of the same name are truncated. */
  public boolean create(String name, int cols)
  {
    return open(name, cols, true);
  }

  /** Same as create: a FileVect always starts empty. */
  public boolean open(String name, int cols)
  {
    return open(name, cols, true);
  }

  /**
   * Opens cols columns under name. With empty true the columns start empty (files are created or
   * truncated); with false the existing records are kept, and false is returned when any column's
   * files are missing (the object is then left closed).
   */
  public synchronized boolean open(String name, int cols, boolean empty)
  {
    closeFiles();
    if (name == null || cols < 0) return false;
    if (!empty) {
      for (int k = 0; k < cols; k++) {
        // Every column is checked before any is opened, because "rw" mode would create missing
        // files.
        if (!new File(name + "_idx" + k).isFile() || !new File(name + "_vct" + k).isFile()) return false;
      }
    }
    this.name = name;
    idx = new RandomAccessFile[cols];
    vct = new RandomAccessFile[cols];
    count = new int[cols];
    dataLen = new long[cols];
    try {
      for (int k = 0; k < cols; k++) {
        idx[k] = new RandomAccessFile(name + "_idx" + k, "rw");
        vct[k] = new RandomAccessFile(name + "_vct" + k, "rw");
        if (empty) {
          idx[k].setLength(0);
          vct[k].setLength(0);
        }
        // a partly written last entry (crash) is dropped
        count[k] = (int) (idx[k].length() / 12);
        // Data bytes written without their index entry stay unreferenced; new records go after
        // them.
        dataLen[k] = vct[k].length();
      }
      return true;
    } catch (Exception e) {
      closeFiles();
      return false;
    }
  }

  /** Number of records in column col; 0 when not open or col is out of range. */
  public synchronized int size(int col)
  {
    return col >= 0 && col < count.length ? count[col] : 0;
  }

  /** The bytes of record index in column col; an empty array when there is no such record. */
  public synchronized byte[] read(int index, int col)
  {
    if (index < 0 || index >= size(col)) return new byte[0];
    try {
      byte[] e = new byte[12];
      // The long cast keeps index * 12 from overflowing int for large indexes.
      idx[col].seek((long) index * 12);
      idx[col].readFully(e);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(e));
      long off = in.readLong();
      int len = in.readInt();
      byte[] b = new byte[len];
      vct[col].seek(off);
      vct[col].readFully(b);
      return b;
    } catch (Exception ex) {
      return new byte[0];
    }
  }

  public String readString(int index, int col)
  {
    return new String(read(index, col));
  }

  /** Decodes a record written by writeArray; String[0] when the record is not one. */
  public String[] readArray(int index, int col)
  {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(index, col)));
      // A negative or oversized length throws here or in readFully, giving String[0].
      String[] a = new String[in.readInt()];
      for (int i = 0; i < a.length; i++) {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        a[i] = new String(b, "UTF-8");
      }
      return a;
    } catch (Exception e) {
      return new String[0];
    }
  }

  /** Appends len bytes of b from off as one record of column col; ignored when col is not open. */
  public synchronized void write(byte[] b, int off, int len, int col)
  {
    if (col < 0 || col >= count.length || idx[col] == null) return;
    try {
      // Data goes in before its index entry, so a crash between the two never leaves an entry
      // pointing past the data.
      vct[col].seek(dataLen[col]);
      vct[col].write(b, off, len);
      ByteArrayOutputStream bo = new ByteArrayOutputStream(12);
      DataOutputStream d = new DataOutputStream(bo);
      d.writeLong(dataLen[col]);
      d.writeInt(len);
      // Writing at count * 12, not at the file end, overwrites a partial entry dropped by open: 30
      // index bytes give 2 records, and the next entry takes bytes 24 to 35.
      idx[col].seek((long) count[col] * 12);
      idx[col].write(bo.toByteArray());
      // Offset and count advance only after both writes succeed.
      dataLen[col] += len;
      count[col]++;
    } catch (Exception e) {
    }
  }

  public void write(String s, int col)
  {
    // Default charset here and in readString; writeArray and readArray use UTF-8 instead.
    byte[] b = s.getBytes();
    write(b, 0, b.length, col);
  }

  /** Appends a as one record: the element count, then each element as length and UTF-8 bytes. */
  public void writeArray(String[] a, int col)
  {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(bo);
      d.writeInt(a.length);
      for (int i = 0; i < a.length; i++) {
        // Null elements are stored as empty strings and read back as "".
        byte[] b = (a[i] == null ? "" : a[i]).getBytes("UTF-8");
        d.writeInt(b.length);
        d.write(b);
      }
      byte[] r = bo.toByteArray();
      write(r, 0, r.length, col);
    } catch (Exception e) {
    }
  }

  /** Closes the storage and deletes its files; the object can be opened again. */
  public synchronized void clear()
  {
    // Name and column count are kept before closeFiles resets them, since the deletion below needs
    // both.
    String n = name;
    int cols = count.length;
    closeFiles();
    if (n == null) return;
    for (int k = 0; k < cols; k++) {
      new File(n + "_idx" + k).delete();
      new File(n + "_vct" + k).delete();
    }
  }

  /** Closes the files, keeping them; the object is then empty and closed. */
  synchronized void closeFiles()
  {
    for (int k = 0; k < idx.length; k++) {
      try { if (idx[k] != null) idx[k].close(); } catch (Exception e) {}
      try { if (vct[k] != null) vct[k].close(); } catch (Exception e) {}
    }
    name = null;
    idx = new RandomAccessFile[0];
    vct = new RandomAccessFile[0];
    count = new int[0];
    dataLen = new long[0];
  }
}
