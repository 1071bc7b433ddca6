package eforward.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * General helpers used by every program: path handling (separators, directories, aliases),
 * string and array helpers (splitting, csv, padding), timing (pause, stop file, file readiness),
 * file operations (copy, rename, append, delete) and directory listings.
 * Public methods never throw; null strings count as "".
 */
public class Util
{
  /** Set by separatePath: the part up to and including the last separator, and the rest. */
  public String filePath = "", fileName = "";

  /**
   * 24 * 60 * 60 * 1000 ms, as a long so days * DAY does not overflow int.
   */
  private static final long DAY = 86400000L;

  // ---------------------------------------------------------------------------------------------
  // paths

  /** p trimmed, with every '/' and '\\' turned into the platform separator. */
  public String setPath(String p)
  {
    if (p == null) return "";
    // " a/b\c " becomes "a\b\c" where '\' is the separator.
    return p.trim().replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** Splits p at its last separator into filePath (with the separator) and fileName. */
  public boolean separatePath(String p)
  {
    if (p == null) {
      filePath = "";
      fileName = "";
      return false;
    }
    // Both '/' and '\' count on every platform; "dir/x.txt" gives "dir/" and "x.txt", a name
    // without separator gives "" and the name, and false.
    int i = lastSep(p);
    filePath = p.substring(0, i + 1);
    fileName = p.substring(i + 1);
    return i >= 0;
  }

  /** As separatePath(p), and also out[0]=filePath, out[1]=fileName. */
  public boolean separatePath(String p, String[] out)
  {
    boolean b = separatePath(p);
    if (out != null && out.length > 0) out[0] = filePath;
    if (out != null && out.length > 1) out[1] = fileName;
    return b;
  }

  /**
   * Creates directories and returns a prefix to append names to: a path ending with a separator
   * or naming an existing directory is created / returned with a separator; a last component with
   * '*', '?' or '.' is a file name or filter, so only its parents are made and it is returned as is.
   */
  public String mkdirs(String p)
  {
    String s = setPath(p);
    if (s.length() == 0) return "";
    try {
      File f = new File(s);
      if (endsWithSep(s)) {
        f.mkdirs();
        return s;
      }
      if (f.isDirectory()) return s + File.separator;
      String last = s.substring(lastSep(s) + 1);
      // "." and ".." are directories, not names with a dot.
      boolean special = last.equals(".") || last.equals("..");
      // A dot marks a file name, so "logs/app.d" only makes "logs"; a not yet existing directory
      // with a dot in its name is never created here.
      if (!special && (last.indexOf('*') >= 0 || last.indexOf('?') >= 0 || last.indexOf('.') >= 0)) {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        return s;
      }
      // Neither a filter nor a file name: the path is made as a directory.
      f.mkdirs();
    } catch (Exception e) {
    }
    // Returned with a separator even when making the directories failed.
    return s + File.separator;
  }

  /** Prepares a file path: creates its parent directories; an existing directory gets a separator. */
  public String mkpath(String p)
  {
    String s = setPath(p);
    if (s.length() == 0) return "";
    try {
      File f = new File(s);
      if (endsWithSep(s)) {
        f.mkdirs();
        return s;
      }
      if (f.isDirectory()) return s + File.separator;
      File parent = f.getParentFile();
      if (parent != null) parent.mkdirs();
    } catch (Exception e) {
    }
    // A file path is returned without a separator.
    return s;
  }

  /** Drops one trailing separator, then returns everything up to and including the last one. */
  public String getParentPath(String p)
  {
    if (p == null) return "";
    // "a/b/" and "a/b" both give "a/"; "b" gives "".
    String s = endsWithSep(p) ? p.substring(0, p.length() - 1) : p;
    return s.substring(0, lastSep(s) + 1);
  }

  /**
   * Replaces a leading alias token of path by its directory. alias[0] holds csv records
   * {list, token, dir} (or {token, dir}); the token matches the whole path or a prefix followed
   * by a separator, ignoring case.
   */
  public String tranDir(String path, String[][] alias)
  {
    if (path == null) return "";
    if (alias == null || alias.length == 0 || alias[0] == null || path.length() == 0) return path;
    for (int i = 0; i < alias[0].length; i++) {
      String[] f = getCsv(alias[0][i]);
      String token, dir;
      // Three fields are {list, token, dir}, two are {token, dir}; the first matching record wins.
      if (f.length >= 3) {
        token = f[1];
        dir = f[2];
      } else if (f.length == 2) {
        token = f[0];
        dir = f[1];
      } else {
        continue;
      }
      if (token.length() == 0) continue;
      // An exact match returns dir as written.
      if (path.equalsIgnoreCase(token)) return dir;
      int n = token.length();
      // The token must be followed by a separator, so "IN" matches "in/x" but not "inbox".
      if (path.length() > n && path.regionMatches(true, 0, token, 0, n) && isSep(path.charAt(n))) {
        String rest = path.substring(n);
        // Avoids a doubled separator: token "IN", dir "C:\data\" and path "IN\a" give "C:\data\a".
        if (endsWithSep(dir)) rest = rest.substring(1);
        return dir + rest;
      }
    }
    return path;
  }

  /** Splits a clist (csv records joined by "\n") into its records, dropping empty lines. */
  public String[] setClistc(String clist)
  {
    if (clist == null || clist.length() == 0) return new String[0];
    Vector v = new Vector();
    String[] lines = clist.split("\n");
    for (int i = 0; i < lines.length; i++) {
      // CRs are dropped, so CRLF text splits like LF text.
      String l = lines[i].replace("\r", "");
      if (l.length() > 0) v.addElement(l);
    }
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  // ---------------------------------------------------------------------------------------------
  // strings and arrays

  /** Splits s at every d (empty fields kept), optionally trims, pads with "" to at least min. */
  public String[] stringToArray(String s, char d, int min, boolean trim)
  {
    Vector v = new Vector();
    // Null or "" gives no fields before padding, while "," gives two empty fields.
    if (s != null && s.length() > 0) {
      int start = 0;
      while (true) {
        int i = s.indexOf(d, start);
        String f = i < 0 ? s.substring(start) : s.substring(start, i);
        v.addElement(trim ? f.trim() : f);
        if (i < 0) break;
        start = i + 1;
      }
    }
    return toPadded(v, min);
  }

  /** As above, but a d between quote characters does not split; the quotes are removed. */
  public String[] stringToArray(String s, char d, char quote, int min, boolean trim)
  {
    Vector v = new Vector();
    if (s != null && s.length() > 0) {
      StringBuffer f = new StringBuffer();
      boolean inQuote = false;
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        // Quotes are dropped and only toggle; a doubled quote adds nothing: a"b,c"d with ',' gives
        // one field "ab,cd".
        if (c == quote) {
          inQuote = !inQuote;
        } else if (c == d && !inQuote) {
          v.addElement(trim ? f.toString().trim() : f.toString());
          f.setLength(0);
        } else {
          f.append(c);
        }
      }
      v.addElement(trim ? f.toString().trim() : f.toString());
    }
    return toPadded(v, min);
  }

  public String setCsv(String[] a)
  {
    return setCsv(a, ",");
  }

  /** Joins a with delim; fields holding delim, '"', CR or LF are quoted with inner quotes doubled. */
  public String setCsv(String[] a, String delim)
  {
    if (a == null) return "";
    String dl = delim == null || delim.length() == 0 ? "," : delim;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++) {
      String f = a[i] == null ? "" : a[i];
      if (i > 0) sb.append(dl);
      // {"a,b", "c"} gives "a,b" in quotes, then ",c"; a multi-character delim is checked as a
      // whole.
      if (f.indexOf(dl) >= 0 || f.indexOf('"') >= 0 || f.indexOf('\r') >= 0 || f.indexOf('\n') >= 0) {
        sb.append('"').append(f.replace("\"", "\"\"")).append('"');
      } else {
        sb.append(f);
      }
    }
    return sb.toString();
  }

  public String[] getCsv(String s)
  {
    return getCsv(s, ",");
  }

  /** The inverse of setCsv: splits at delim outside quotes; empty fields are kept. */
  public String[] getCsv(String s, String delim)
  {
    // "" gives no fields, while "," gives two empty ones.
    if (s == null || s.length() == 0) return new String[0];
    String dl = delim == null || delim.length() == 0 ? "," : delim;
    Vector v = new Vector();
    int i = 0, n = s.length();
    while (true) {
      StringBuffer f = new StringBuffer();
      // Only a field starting with a quote is unquoted; text after its closing quote up to the
      // delimiter is kept: "a" in quotes then b,c gives {"ab", "c"}.
      if (i < n && s.charAt(i) == '"') {
        i++;
        while (i < n) {
          char c = s.charAt(i++);
          if (c != '"') {
            f.append(c);
          } else if (i < n && s.charAt(i) == '"') {
            f.append('"');
            i++;
          } else {
            break;
          }
        }
      }
      int d = s.indexOf(dl, i);
      if (d < 0) {
        // min guards a quote left open to the end, where i already equals n.
        f.append(s.substring(Math.min(i, n)));
        v.addElement(f.toString());
        break;
      }
      f.append(s.substring(i, d));
      v.addElement(f.toString());
      i = d + dl.length();
    }
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  /** As getCsv(s); the result is also stored in out[0]. */
  public String[] getCsv(String s, String[][] out)
  {
    String[] r = getCsv(s);
    if (out != null && out.length > 0) out[0] = r;
    return r;
  }

  /** A copy of a padded with "" to at least min elements; null elements become "". */
  public String[] setArray(String[] a, int min)
  {
    Vector v = new Vector();
    if (a != null) {
      for (int i = 0; i < a.length; i++) v.addElement(a[i] == null ? "" : a[i]);
    }
    return toPadded(v, min);
  }

  public String[] initStr(int n)
  {
    return toPadded(new Vector(), n);
  }

  /** A new array holding a then b. */
  public String[] append(String[] a, String[] b)
  {
    int na = a == null ? 0 : a.length, nb = b == null ? 0 : b.length;
    String[] out = new String[na + nb];
    if (na > 0) System.arraycopy(a, 0, out, 0, na);
    if (nb > 0) System.arraycopy(b, 0, out, na, nb);
    return out;
  }

  /** The elements of a joined by sep. */
  public String appnd(String[] a, String sep)
  {
    if (a == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++) {
      if (i > 0 && sep != null) sb.append(sep);
      sb.append(a[i] == null ? "" : a[i]);
    }
    return sb.toString();
  }

  /** The first run of digits in s (negative when preceded by '-'), clamped; 0 when none. */
  public int getInt(String s)
  {
    if (s == null) return 0;
    int i = 0, n = s.length();
    while (i < n && !Character.isDigit(s.charAt(i))) i++;
    if (i == n) return 0;
    // Only a '-' right before the digits counts: "x-12" gives -12, "- 12" gives 12.
    boolean neg = i > 0 && s.charAt(i - 1) == '-';
    long v = 0;
    while (i < n && Character.isDigit(s.charAt(i))) {
      // Digits stop adding once past MAX_VALUE, so the long cannot overflow; "99999999999" gives
      // 2147483647 and "-99999999999" gives -2147483648.
      if (v <= Integer.MAX_VALUE) v = v * 10 + Character.digit(s.charAt(i), 10);
      i++;
    }
    if (neg) v = -v;
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
  }

  public String padInt(int v, int w)
  {
    return padInt(Integer.toString(v), w);
  }

  /** v left-padded with '0' to w characters (never truncated). */
  public String padInt(String v, int w)
  {
    return pad(v, w, '0', true);
  }

  /** s left-aligned: padded with blanks on the right to w. */
  public String padStr(String s, int w)
  {
    return pad(s, w, ' ', false);
  }

  /** s right-aligned: padded with blanks on the left to w. */
  public String padStrRgt(String s, int w)
  {
    return pad(s, w, ' ', true);
  }

  /** s without any character c. */
  public String stripChar(String s, char c)
  {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) != c) sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /** b without any byte that occurs in set. */
  public byte[] stripByte(byte[] b, byte[] set)
  {
    if (b == null) return new byte[0];
    byte[] out = new byte[b.length];
    int n = 0;
    for (int i = 0; i < b.length; i++) {
      boolean drop = false;
      for (int j = 0; set != null && j < set.length && !drop; j++) drop = b[i] == set[j];
      if (!drop) out[n++] = b[i];
    }
    return Arrays.copyOf(out, n);
  }

  public String textToLower(String s)
  {
    return s == null ? "" : s.toLowerCase();
  }

  public String textToUpper(String s)
  {
    return s == null ? "" : s.toUpperCase();
  }

  public String trim(String s)
  {
    return s == null ? "" : s.trim();
  }

  /** The platform line terminator. */
  public String getCrnl()
  {
    return System.getProperty("line.separator");
  }

  // ---------------------------------------------------------------------------------------------
  // timing

  public void pause(int sec)
  {
    // In long, so a large sec does not overflow int.
    sleep(sec * 1000L);
  }

  /**
   * Waits up to amount seconds (seconds==true) or minutes, checking about once a second; true as
   * soon as the stop file f exists. amount<=0 checks once. The stop file is not deleted.
   */
  public boolean checkStop(String f, int amount, boolean seconds)
  {
    // A negative amount counts as 0, so the file is checked once.
    long end = System.currentTimeMillis() + Math.max(0, amount) * (seconds ? 1000L : 60000L);
    while (true) {
      if (f != null && f.length() > 0 && new File(f).isFile()) return true;
      long left = end - System.currentTimeMillis();
      if (left <= 0) return false;
      // Sleeps at most a second, so the stop file is noticed within about a second.
      sleep(Math.min(1000L, left));
    }
  }

  /** True when f is a file that can be opened and locked for writing right now. */
  public boolean isFileReady(String f)
  {
    if (f == null || !new File(f).isFile()) return false;
    RandomAccessFile r = null;
    try {
      // "rw" fails on a read-only file, so such a file is never ready.
      r = new RandomAccessFile(f, "rw");
      // null when another process holds a lock; a lock held in this JVM throws, caught below, and
      // also gives false.
      FileLock l = r.getChannel().tryLock();
      if (l == null) return false;
      l.release();
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try { if (r != null) r.close(); } catch (Exception e) {}
    }
  }

  /**
   * Waits until f is at least sec seconds old and its length is unchanged; false when f is not a
   * file or after 3*sec seconds. sec<=0 returns true at once.
   */
  public boolean isFileReady(String f, int sec)
  {
    if (f == null) return false;
    File fl = new File(f);
    if (!fl.isFile()) return false;
    if (sec <= 0) return true;
    // sec = 5 gives up after 15 s.
    long end = System.currentTimeMillis() + 3000L * sec;
    long len = fl.length();
    while (true) {
      long now = System.currentTimeMillis();
      // Ready when last modified at least sec seconds ago and the length is unchanged since the
      // previous check.
      if (now - fl.lastModified() >= sec * 1000L && fl.length() == len) return true;
      if (now >= end) return false;
      len = fl.length();
      sleep(Math.min(1000L, end - now));
      // A file that vanished while waiting is not ready.
      if (!fl.isFile()) return false;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // file operations

  public boolean copyFile(String a, String b)
  {
    return copyFile(a, b, true, false, 0L, 0);
  }

  /**
   * Copies a to b. replace=false leaves an existing b alone (false); append adds to b; skip bytes
   * of a are skipped; count>0 limits the bytes copied.
   */
  public boolean copyFile(String a, String b, boolean replace, boolean append, long skip, int count)
  {
    if (a == null || b == null || b.length() == 0) return false;
    File src = new File(a), dst = new File(b);
    if (!src.isFile()) return false;
    // With replace false an existing b is left alone and false returned.
    if (dst.exists() && !replace) return false;
    InputStream in = null;
    OutputStream out = null;
    try {
      // Copying a file onto itself needs nothing and gives true; appending it to itself is
      // refused.
      if (dst.exists() && src.getCanonicalPath().equals(dst.getCanonicalPath())) return !append;
      mkParent(b);
      in = new FileInputStream(src);
      // skip is clamped to the length, since skipNBytes throws when asked to skip past the end.
      if (skip > 0) in.skipNBytes(Math.min(skip, src.length()));
      // Without append an existing b is truncated.
      out = new FileOutputStream(dst, append);
      byte[] buf = new byte[65536];
      long left = count > 0 ? count : Long.MAX_VALUE;
      int n;
      // Each read is capped by left, so at most count bytes are copied; count 0 or less copies
      // all.
      while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
        out.write(buf, 0, n);
        left -= n;
      }
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try { if (in != null) in.close(); } catch (Exception e) {}
      try { if (out != null) out.close(); } catch (Exception e) {}
    }
  }

  public boolean moveFile(String a, String b)
  {
    return a != null && renameFile(new File(a), b);
  }

  /** Renames f to to; replaces an existing target; falls back to copy and delete. */
  public boolean renameFile(File f, String to)
  {
    if (f == null || to == null || to.length() == 0 || !f.exists()) return false;
    try {
      File dst = new File(to);
      mkParent(to);
      if (f.renameTo(dst)) return true;
      // Retries after deleting the target, but never when the target is f itself, which would
      // delete the source.
      if (dst.isFile() && !f.getCanonicalPath().equals(dst.getCanonicalPath())) {
        dst.delete();
        if (f.renameTo(dst)) return true;
      }
      // Copy and delete, e.g. across file systems; false when the source cannot be deleted,
      // leaving both files.
      if (f.isFile() && copyFile(f.getPath(), to)) return f.delete();
    } catch (Exception e) {
    }
    return false;
  }

  /** Deletes f (a file or an empty directory); true when it no longer exists. */
  public boolean rmFile(File f)
  {
    if (f == null) return false;
    try {
      if (f.exists()) f.delete();
      // A missing f counts as removed; a non-empty directory gives false.
      return !f.exists();
    } catch (Exception e) {
      return false;
    }
  }

  /** Appends the bytes of src to dst (created if needed), then deletes src. */
  public boolean appendFile(String src, String dst)
  {
    // copyFile refuses a missing src, an empty dst and dst being src itself
    if (!copyFile(src, dst, true, true, 0L, 0)) return false;
    // src is deleted without checking, so true is returned even when it remains.
    new File(src).delete();
    return true;
  }

  public int rmRecursive(String dir, String pattern, boolean dirs)
  {
    return rmRecursive(dir, pattern, dirs, null);
  }

  /**
   * Deletes every file under dir whose name matches pattern; with dirs also the subdirectories
   * left empty. dir itself stays. With t each deletion is shown. Returns the number deleted.
   */
  public int rmRecursive(String dir, String pattern, boolean dirs, Txt t)
  {
    try {
      File root = dirFile(dir);
      if (!root.isDirectory()) return 0;
      return rmWalk(root, pattern, dirs, t, new NameFilter());
    } catch (Exception e) {
      return 0;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // listings

  /** Names of the regular files in dir matching pattern, sorted. */
  public Vector getFiles(String dir, String pattern)
  {
    return list(dir, pattern, null, 0, true, 0);
  }

  /** As getFiles(dir, pattern), dropping names ending with a skip suffix, at most max (when >0). */
  public Vector getFiles(String dir, String pattern, String[] skip, int max, boolean filesOnly)
  {
    return list(dir, pattern, skip, max, filesOnly, 0);
  }

  /** As above; the names are also appended to out (returned) when it is not null. */
  public Vector getFiles(String dir, String pattern, String[] skip, int max, boolean filesOnly, Vector out)
  {
    Vector v = list(dir, pattern, skip, max, filesOnly, 0);
    if (out == null) return v;
    out.addAll(v);
    return out;
  }

  /**
   * List-file form: spec = {pattern, list file, unused}; limit[0] = max names, limit[1] = only
   * files older than that many days; flags[0] = files only. The names are written to the list
   * file, one a line (the file is created even when empty), and appended to out when not null.
   */
  public Vector getFiles(String dir, String[] spec, String[] skip, int[] limit, boolean[] flags, Vector out)
  {
    String pattern = spec != null && spec.length > 0 ? spec[0] : "";
    String listFile = spec != null && spec.length > 1 ? spec[1] : null;
    int max = limit != null && limit.length > 0 ? limit[0] : 0;
    int days = limit != null && limit.length > 1 ? limit[1] : 0;
    // No flags means files only.
    boolean filesOnly = flags == null || flags.length == 0 || flags[0];
    Vector v = list(dir, pattern, skip, max, filesOnly, days);
    if (listFile != null && listFile.length() > 0) new Io().writeInputFile(listFile, v);
    if (out == null) return v;
    out.addAll(v);
    return out;
  }

  /**
   * Writes to out the full path of every file under dir (or, with dirsOnly, of every
   * subdirectory with a trailing separator, children first), one a line. Directories named in
   * skipDirs, workDir and symbolic links are not entered; files ending with a skipSuffixes entry
   * (or not ending with an onlySuffixes entry) are left out; aged with days>0 keeps only entries
   * older than days days; depth>0 limits the levels. Returns the number of lines written.
   */
  public int getFilesRecursive(String dir, boolean aged, boolean dirsOnly, OutputStream out, String workDir, int depth,
      String[] onlySuffixes, int days, String[] skipSuffixes, String[] skipDirs)
  {
    try {
      File root = dirFile(dir);
      if (out == null || !root.isDirectory()) return 0;
      String base = dir == null ? "" : dir;
      if (base.length() > 0 && !endsWithSep(base)) base += File.separator;
      // Canonical, so any spelling of workDir matches the directory.
      String work = workDir == null || workDir.length() == 0 ? null : new File(workDir).getCanonicalPath();
      // -1 means no age filter.
      long minAge = aged && days > 0 ? days * DAY : -1;
      int n = listWalk(root, base, 1, dirsOnly, out, work, depth, onlySuffixes, minAge, skipSuffixes, skipDirs);
      out.flush();
      return n;
    } catch (Exception e) {
      return 0;
    }
  }

  /** c[0] = matching files in dir, c[1] = subdirectories, c[2] = bytes of the matching files. */
  public boolean getFilesCounts(String dir, String pattern, long[] counts)
  {
    if (counts == null || counts.length < 3) return false;
    counts[0] = counts[1] = counts[2] = 0;
    try {
      File d = dirFile(dir);
      File[] fs = d.listFiles();
      if (fs == null) return false;
      NameFilter nf = new NameFilter();
      for (int i = 0; i < fs.length; i++) {
        if (fs[i].isDirectory()) {
          counts[1]++;
        } else if (fs[i].isFile() && nf.match(fs[i].getName(), pattern, false)) {
          counts[0]++;
          counts[2] += fs[i].length();
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // private helpers

  private static boolean isSep(char c)
  {
    return c == '/' || c == '\\';
  }

  private static boolean endsWithSep(String s)
  {
    return s.length() > 0 && isSep(s.charAt(s.length() - 1));
  }

  private static int lastSep(String s)
  {
    return Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
  }

  /** Creates the parent directories of file (its absolute path's parent). */
  static void mkParent(String file)
  {
    // Made absolute first, so a bare name like "x.txt" has a parent.
    File p = new File(file).getAbsoluteFile().getParentFile();
    if (p != null) p.mkdirs();
  }

  private static File dirFile(String dir)
  {
    // Null or "" means the current directory.
    return new File(dir == null || dir.length() == 0 ? "." : dir);
  }

  private static String[] toPadded(Vector v, int min)
  {
    while (v.size() < min) v.addElement("");
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  private static String pad(String s, int w, char c, boolean left)
  {
    String v = s == null ? "" : s;
    StringBuffer sb = new StringBuffer();
    for (int i = v.length(); i < w; i++) sb.append(c);
    return left ? sb + v : v + sb;
  }

  private static void sleep(long ms)
  {
    if (ms <= 0) return;
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // The interrupt flag is set again so the caller still sees it; the wait ends early.
      Thread.currentThread().interrupt();
    }
  }

  private static boolean endsWithAny(String name, String[] suffixes)
  {
    for (int i = 0; suffixes != null && i < suffixes.length; i++) {
      // Null and "" suffixes are skipped, since every name ends with "".
      if (suffixes[i] != null && suffixes[i].length() > 0 && name.endsWith(suffixes[i])) return true;
    }
    return false;
  }

  private static String[] sortedNames(File d)
  {
    String[] names = d.list();
    if (names == null) return new String[0];
    Arrays.sort(names);
    return names;
  }

  /** The names in dir matching pattern and not ending with a skip suffix, sorted, at most max. */
  private Vector list(String dir, String pattern, String[] skip, int max, boolean filesOnly, int days)
  {
    Vector v = new Vector();
    try {
      File d = dirFile(dir);
      String[] names = sortedNames(d);
      NameFilter nf = new NameFilter();
      long now = System.currentTimeMillis();
      // Names are sorted first, so max keeps the same leading subset each time.
      for (int i = 0; i < names.length && (max <= 0 || v.size() < max); i++) {
        File f = new File(d, names[i]);
        // With filesOnly false, directories are listed too.
        if (filesOnly ? !f.isFile() : !f.exists()) continue;
        if (!nf.match(names[i], pattern, false) || endsWithAny(names[i], skip)) continue;
        // Keeps only entries last modified more than days * 24 h ago.
        if (days > 0 && now - f.lastModified() <= days * DAY) continue;
        v.addElement(names[i]);
      }
    } catch (Exception e) {
    }
    return v;
  }

  private int rmWalk(File d, String pattern, boolean dirs, Txt t, NameFilter nf)
  {
    int n = 0;
    String[] names = sortedNames(d);
    for (int i = 0; i < names.length; i++) {
      File f = new File(d, names[i]);
      // Symbolic links to directories are neither entered nor deleted.
      if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
        n += rmWalk(f, pattern, dirs, t, nf);
        String[] left = f.list();
        // Checked after the walk, so a directory emptied in this pass is removed in the same pass,
        // whatever the pattern.
        if (dirs && left != null && left.length == 0 && f.delete()) {
          n++;
          if (t != null) t.text("rm " + f.getPath(), true, null);
        }
      } else if (f.isFile() && nf.match(names[i], pattern, false) && f.delete()) {
        n++;
        if (t != null) t.text("rm " + f.getPath(), true, null);
      }
    }
    return n;
  }

  private int listWalk(File d, String prefix, int level, boolean dirsOnly, OutputStream out, String work, int depth,
      String[] only, long minAge, String[] skipSuffixes, String[] skipDirs) throws Exception
  {
    int n = 0;
    long now = System.currentTimeMillis();
    String[] names = sortedNames(d);
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      File f = new File(d, name);
      // In dirsOnly mode the age is checked on directories too.
      boolean old = minAge < 0 || now - f.lastModified() > minAge;
      if (f.isDirectory()) {
        // skipDirs match a directory name at any level, ignoring case.
        if (Files.isSymbolicLink(f.toPath()) || inList(name, skipDirs)) continue;
        if (work != null && f.getCanonicalPath().equals(work)) continue;
        String path = prefix + name + File.separator;
        // depth 0 or less is unlimited; depth 1 lists only dir's own entries.
        if (depth <= 0 || level < depth) {
          n += listWalk(f, path, level + 1, dirsOnly, out, work, depth, only, minAge, skipSuffixes, skipDirs);
        }
        // Written after its children.
        if (dirsOnly && old) n += writeLine(out, path);
      } else if (!dirsOnly && f.isFile() && old && !endsWithAny(name, skipSuffixes)
          && (only == null || endsWithAny(name, only))) {
        n += writeLine(out, prefix + name);
      }
    }
    return n;
  }

  private int writeLine(OutputStream out, String line) throws Exception
  {
    // The platform line end and default charset.
    out.write((line + getCrnl()).getBytes());
    return 1;
  }

  private static boolean inList(String name, String[] list)
  {
    for (int i = 0; list != null && i < list.length; i++) {
      if (name.equalsIgnoreCase(list[i])) return true;
    }
    return false;
  }
}
