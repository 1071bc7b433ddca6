package eforward.util;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile helpers: open for read, rewrite or append, write lines, and move lines between
 * a file and a FileVect column. Failures give null or false, never an exception.
 */
public class Rfile
{
  /** Opens f at position 0: "rw" (created with its folders, not truncated) when write, else "r". */
  public RandomAccessFile getRaf(String f, boolean write)
  {
    try {
      if (write) Util.mkParent(f);
      // "rw" does not truncate: an older, longer content keeps its tail past the last byte
      // written.
      return new RandomAccessFile(f, write ? "rw" : "r");
    } catch (Exception e) {
      return null;
    }
  }

  /** Opens f for appending (created when missing), positioned at its end. */
  public RandomAccessFile openRfile(String f)
  {
    RandomAccessFile r = getRaf(f, true);
    try {
      // Positioned at the end, so every later write appends.
      if (r != null) r.seek(r.length());
      return r;
    } catch (Exception e) {
      // A handle that cannot be positioned is closed and not returned.
      closeRfile(r);
      return null;
    }
  }

  public boolean closeRfile(RandomAccessFile r)
  {
    if (r == null) return false;
    try {
      r.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public boolean closeRfile(RandomAccessFile r, String f)
  {
    return closeRfile(r);
  }

  /** Writes s and a line end. */
  public boolean writeRfile(RandomAccessFile r, String s)
  {
    // getBytes uses the platform default charset.
    return writeRfile(r, (s == null ? "" : s).getBytes(), true);
  }

  /** Writes b, and a line end when eol. */
  public boolean writeRfile(RandomAccessFile r, byte[] b, boolean eol)
  {
    try {
      if (b != null) r.write(b);
      // The platform line end; read() accepts CR, LF and CRLF, so either form reads back the same.
      if (eol) r.write(System.lineSeparator().getBytes());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Reads every line of r from its start (without CR/LF) into column col of fv; the line count. */
  public int read(RandomAccessFile r, FileVect fv, int col)
  {
    int n = 0;
    try {
      r.seek(0);
      // The whole file is read into memory at once.
      byte[] b = new byte[(int) r.length()];
      r.readFully(b);
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int i = 0; i < b.length; i++) {
        if (b[i] == '\r' || b[i] == '\n') {
          // CRLF is one line end, a lone CR or LF each end a line: "a\r\n\nb" gives "a", "" and
          // "b", three lines.
          if (b[i] == '\r' && i + 1 < b.length && b[i + 1] == '\n') i++;
          fv.write(line.toByteArray(), 0, line.size(), col);
          line.reset();
          n++;
        } else {
          line.write(b[i]);
        }
      }
      // A last line without a line end still counts; a trailing line end adds no empty record.
      if (line.size() > 0) {
        fv.write(line.toByteArray(), 0, line.size(), col);
        n++;
      }
    } catch (Exception e) {
      // the lines read so far stay
    }
    return n;
  }

  /** Writes records from .. to-1 of column col of fv, each with a line end; the count written. */
  public int write(RandomAccessFile r, FileVect fv, int col, int from, int to)
  {
    int n = 0;
    try {
      // to beyond the column is clipped and from below 0 starts at 0; from >= to writes nothing.
      int end = Math.min(to, fv.size(col));
      for (int i = Math.max(from, 0); i < end; i++) {
        // A failed line is not counted, but the loop goes on with the next one.
        if (writeRfile(r, fv.read(i, col), true)) n++;
      }
    } catch (Exception e) {
      // count of lines written so far
    }
    return n;
  }
}
