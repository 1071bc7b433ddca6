package eforward.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers of the tools: sequence numbers kept in a file, generated and spec-built file
 * names, packages (several files in one), zip listing and extraction, line files and FileVect
 * bridges, and a few network helpers. Text uses the platform default charset. Public methods
 * never throw.
 */
public class Io
{
  /**
   * Package format. A package starts with these 8 bytes, followed by (DataOutputStream
   * encoding) UTF orig, UTF dest, int member count, and then each member in turn: UTF base name,
   * boolean compressed, int n and n UTF metadata fields, long stored length, the stored bytes
   * (deflated when compressed).
   */
  private static final byte[] MAGIC = {'E', 'F', 'P', 'A', 'C', 'K', '1', '\n'};

  // guards the sequence files inside this JVM; the file lock guards them between processes
  private static final Object SEQ_LOCK = new Object();
  // counters used when no sequence file was given, seeded from the clock
  private static final Hashtable MEM_SEQ = new Hashtable();

  /**
   * Null means this Io uses the in-memory counters; each instance binds its own file.
   */
  private String seqFile = null;

  // ---------------------------------------------------------------------------------------------
  // paths and sequence numbers

  /** {base dir, properties subdir} from the eforward.home property or EFORWARD_HOME; {"",""} when unset. */
  public String[] initVars()
  {
    // The system property takes precedence over the environment variable.
    String home = System.getProperty("eforward.home", System.getenv("EFORWARD_HOME"));
    if (home == null || home.length() == 0) return new String[] {"", ""};
    if (!home.endsWith(File.separator)) home += File.separator;
    return new String[] {home, "properties" + File.separator};
  }

  /** The working directory with a trailing separator. */
  public String pwd()
  {
    String d = System.getProperty("user.dir", "");
    if (d.length() > 0 && !d.endsWith(File.separator)) d += File.separator;
    return d;
  }

  /** Creates the base properties directory. */
  public boolean initBase(String dir, String file, String opt)
  {
    // An empty dir needs nothing created and counts as success.
    if (s(dir).length() == 0) return true;
    File d = new File(dir);
    return d.isDirectory() || d.mkdirs();
  }

  /** Binds this Io to the sequence file dir+file ("seq" when file is empty), creating it if missing. */
  public boolean initSeq(String dir, String file, String opt)
  {
    try {
      String f = s(dir) + s(file);
      // An empty file name or a directory path means "seq" inside it, and "./seq" when both dir
      // and file are empty.
      if (s(file).length() == 0 || new File(f).isDirectory()) {
        f = new File(f.length() == 0 ? "." : f, "seq").getPath();
      }
      Util.mkParent(f);
      new File(f).createNewFile();
      seqFile = f;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The next value of counter kind, shown as its last width digits, zero padded. */
  public String getSeq(int kind, int width)
  {
    long v;
    try {
      v = seqFile == null ? nextMem(kind) : nextFile(kind);
    } catch (Exception e) {
      // When the sequence file cannot be used, the value comes from the clock-seeded memory
      // counter, so it no longer follows the file.
      v = nextMem(kind);
    }
    // Width is kept to 1..18 because 10^18 is the largest power of ten a long holds. For example v
    // = 1718000000123 with width 7 keeps 123, shown as "0000123".
    int w = Math.max(1, Math.min(width, 18));
    return new Util().padInt(Long.toString(v % (long) Math.pow(10, w)), w);
  }

  /** A generated name: the first letter of tag ("t" when empty) and 7 digits of counter 1. */
  public String setName(String tag)
  {
    String p = s(tag).length() > 0 ? tag.substring(0, 1) : "t";
    return p + getSeq(1, 7);
  }

  /** prefix + getSeq(kind,width) + ext. */
  public String setName(String ext, int kind, String prefix, int width)
  {
    return s(prefix) + getSeq(kind, width) + s(ext);
  }

  private long nextMem(int kind)
  {
    synchronized (MEM_SEQ) {
      Long v = (Long) MEM_SEQ.get(Integer.valueOf(kind));
      // The first value of each kind is the current time in milliseconds plus one; later values
      // add one.
      long n = (v == null ? System.currentTimeMillis() : v.longValue()) + 1;
      MEM_SEQ.put(Integer.valueOf(kind), Long.valueOf(n));
      return n;
    }
  }

  // The file holds one line "kind=value" per counter; read, increment and write under a lock.
  private long nextFile(int kind) throws IOException
  {
    // The monitor is needed as well as the file lock, because a second lock on the same file from
    // inside this JVM throws OverlappingFileLockException instead of waiting.
    synchronized (SEQ_LOCK) {
      RandomAccessFile raf = new RandomAccessFile(seqFile, "rw");
      try {
        FileLock lock = raf.getChannel().lock();
        // The whole file is read at once, so it is expected to stay small.
        byte[] b = new byte[(int) raf.length()];
        raf.readFully(b);
        Hashtable vals = new Hashtable();
        String[] lines = new String(b).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
          int e = lines[i].indexOf('=');
          if (e <= 0) continue;
          // Lines whose key or value is not a number are dropped here and so are lost when the
          // file is rewritten.
          try {
            vals.put(Integer.valueOf(lines[i].substring(0, e).trim()),
                Long.valueOf(lines[i].substring(e + 1).trim()));
          } catch (NumberFormatException x) {
          }
        }
        Long old = (Long) vals.get(Integer.valueOf(kind));
        // A counter missing from the file starts at 1.
        long n = old == null ? 1 : old.longValue() + 1;
        // A counter that has wrapped past Long.MAX_VALUE restarts at 0.
        if (n < 0) n = 0;
        vals.put(Integer.valueOf(kind), Long.valueOf(n));
        Object[] keys = vals.keySet().toArray();
        // Keys are Integers, so they sort by number and the file keeps a fixed order.
        Arrays.sort(keys);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++) sb.append(keys[i]).append('=').append(vals.get(keys[i])).append('\n');
        raf.seek(0);
        // Truncating before the write keeps no tail of a longer previous content.
        raf.setLength(0);
        raf.write(sb.toString().getBytes());
        // When anything above throws, the lock is released by closing the file in the finally
        // block.
        lock.release();
        return n;
      } finally {
        raf.close();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // names built from a spec

  public String setUniqueName(String file, String orig, String spec)
  {
    return setUniqueName(file, orig, spec, null);
  }

  /**
   * Builds a file name (no path) for the EDI file <code>file</code>, whose original name is
   * <code>orig</code>, from a name spec. The spec is split on '*':
   * <pre>
   *   [0] prefix    put in front of the name
   *   [1] datefmt   SimpleDateFormat pattern for code D ("" = yyMMddHHmmss)
   *   [2] sep       put between the components
   *   [3] ext       put at the end; "ORIG" = the original name's extension, dot included
   *   [4] [5]       not used
   *   [6]...        one component per field, in order:
   *                 D date and time now, C counter (getSeq(2,9)), S sender id, R receiver id,
   *                 T message type (from the first interchange), F the original name,
   *                 O the original name without its extension; other text is used as it is.
   *                 Empty fields and empty components are left out.
   * </pre>
   * So "***ORIG*ORIG**O" gives the original name, and "*MMddyyHHmmss*_*.edi***D*C*S*T*F" gives
   * for example "061524103000_000000001_SENDER_850_a.x12.edi". When ret is given it gets
   * [0] sender, [1] receiver, [3] message type and [5] the number of messages (ST or UNH).
   */
  public String setUniqueName(String file, String orig, String spec, String[] ret)
  {
    try {
      String on = baseName(s(orig).length() > 0 ? orig : s(file));
      int dot = on.lastIndexOf('.');
      // Only a dot after the first character starts an extension: "a.x12" gives ".x12" and "a",
      // while ".profile" has none.
      String oext = dot > 0 ? on.substring(dot) : "";
      String obase = dot > 0 ? on.substring(0, dot) : on;
      // The padding makes sure fields 0 to 6 exist, and the -1 limit keeps empty trailing fields.
      // An empty spec therefore gives "".
      String[] f = (s(spec) + "*******").split("\\*", -1);
      // the EDI file is read only when its values are asked for
      boolean need = ret != null;
      // Only S, R and T need the EDI file read; D and C do not.
      for (int i = 6; i < f.length && !need; i++) need = f[i].equals("S") || f[i].equals("R") || f[i].equals("T");
      String[] edi = need ? ediInfo(file) : new String[] {"", "", "", "0"};
      if (ret != null) {
        if (ret.length > 0) ret[0] = edi[0];
        if (ret.length > 1) ret[1] = edi[1];
        // ret[2] and ret[4] are left as they are.
        if (ret.length > 3) ret[3] = edi[2];
        if (ret.length > 5) ret[5] = edi[3];
      }
      String fmt = f[1].length() > 0 ? f[1] : "yyMMddHHmmss";
      StringBuffer name = new StringBuffer();
      for (int i = 6; i < f.length; i++) {
        String c = f[i];
        // An invalid date pattern throws here, and the whole name becomes "".
        if (c.equals("D")) c = new SimpleDateFormat(fmt).format(new Date());
        else if (c.equals("C")) c = getSeq(2, 9);
        else if (c.equals("S")) c = edi[0];
        else if (c.equals("R")) c = edi[1];
        else if (c.equals("T")) c = edi[2];
        else if (c.equals("F")) c = on;
        else if (c.equals("O")) c = obase;
        if (c.length() == 0) continue;
        // The separator goes only between components; prefix and extension are added outside them.
        if (name.length() > 0) name.append(f[2]);
        name.append(c);
      }
      String ext = f[3].equals("ORIG") ? oext : f[3];
      return f[0] + name + ext;
    } catch (Exception e) {
      return "";
    }
  }

  // {sender, receiver, type, message count} of an EDI file, read through EdiMbg; "" / "0" when unknown
  private String[] ediInfo(String file)
  {
    String[] r = {"", "", "", "0"};
    try {
      EdiMbg m = new EdiMbg();
      Vector[] rc = m.getEdiFiles(file);
      int n = rc[1].size() / 2;
      int count = 0;
      for (int k = 1; k <= n; k++) {
        byte[] buf = m.getEdiFiles(file, rc, k);
        Vector[] recs = m.getEdiRecs(buf, false, true);
        if (k == 1) {
          String[] p = m.getPartner(buf, false, false);
          r[0] = namePart(p[1]);
          r[1] = namePart(p[3]);
          r[2] = namePart(recs[3].size() > 1 ? (String) recs[3].elementAt(1) : p[10]);
        }
        for (int i = 0; i < recs[2].size(); i++) {
          // The segment tag is the run of letters and digits at the start of the trimmed record:
          // "ST*850*0001" gives "ST", and "UNH+1+ORDERS" gives "UNH".
          String t = new String((byte[]) recs[2].elementAt(i)).trim();
          int e = 0;
          while (e < t.length() && Character.isLetterOrDigit(t.charAt(e))) e++;
          t = t.substring(0, e);
          if (t.equals("ST") || t.equals("UNH")) count++;
        }
      }
      // The count is set only when every interchange was read; after any failure it stays "0",
      // while the names already found are kept.
      r[3] = Integer.toString(count);
    } catch (Exception e) {
    }
    return r;
  }

  private String namePart(String v)
  {
    // Path separators are replaced so these values cannot add directories to a generated name.
    return s(v).trim().replace('/', '_').replace('\\', '_');
  }

  // ---------------------------------------------------------------------------------------------
  // packages

  /** True when file starts with the package header. */
  public boolean isPack(String file)
  {
    if (file == null) return false;
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      byte[] b = new byte[MAGIC.length];
      // readNBytes stops only at a full buffer or at the end of the file, so a file shorter than
      // the header gives false.
      return in.readNBytes(b, 0, b.length) == b.length && Arrays.equals(b, MAGIC);
    } catch (Exception e) {
      return false;
    } finally {
      close(in);
    }
  }

  /**
   * Writes each member of package dir+pack to outPrefix+memberName and returns the member names
   * in package order (empty when it is not a package). The package itself is kept. With a log
   * file, one line per member is appended to it.
   */
  public Vector getPack(String dir, String pack, String outPrefix, String orig, String log)
  {
    Vector names = new Vector();
    String pf = s(dir) + s(pack);
    if (!isPack(pf)) return names;
    DataInputStream in = null;
    try {
      in = new DataInputStream(new BufferedInputStream(new FileInputStream(pf)));
      // The header was checked by isPack; it is skipped here along with orig and dest, and
      // metadata is skipped below.
      in.readFully(new byte[MAGIC.length]);
      in.readUTF();
      in.readUTF();
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        String name = in.readUTF();
        boolean z = in.readBoolean();
        int nm = in.readInt();
        for (int k = 0; k < nm; k++) in.readUTF();
        long len = in.readLong();
        String out = s(outPrefix) + name;
        Util.mkParent(out);
        OutputStream o = new BufferedOutputStream(new FileOutputStream(out));
        try {
          if (z) {
            // The compressed member is read into its own buffer because an InflaterInputStream on
            // the shared stream could read past the member's end and take bytes of the next
            // member's header.
            byte[] c = new byte[(int) len];
            in.readFully(c);
            InputStream zin = new InflaterInputStream(new ByteArrayInputStream(c));
            copy(zin, o, -1);
            zin.close();
          } else {
            copy(in, o, len);
          }
        } finally {
          o.close();
        }
        // A name is added only after its member is fully written. On a failure the names and files
        // written so far remain and are returned.
        names.addElement(name);
        if (s(log).length() > 0) {
          appendLine(log, stamp() + " unpack " + pack + " " + s(orig) + " " + name + " " + new File(out).length());
        }
      }
    } catch (Exception e) {
    } finally {
      close(in);
    }
    return names;
  }

  /**
   * Packs files into one or more packages in the pattern's directory and adds their names to out.
   * par = {dir+pattern, archive dir, orig, dest, list file or null, log file, work dir};
   * num = {ready delay seconds, max files per package, max bytes per package (0 = no limit)};
   * flags = {compress, -, -}; meta = one row per list entry (or null), stored with the member.
   * Each packed file is then moved to the archive dir, or deleted when there is none.
   */
  public boolean setPack(String[] par, int[] num, boolean[] flags, String[][] meta, Vector out)
  {
    try {
      String pattern = s(par[0]);
      // Without a separator, dir is "" and the whole pattern is the mask.
      int sl = Math.max(pattern.lastIndexOf('/'), pattern.lastIndexOf('\\'));
      String dir = pattern.substring(0, sl + 1);
      String mask = pattern.substring(sl + 1);
      String arc = s(par[1]);
      String log = s(par[5]);
      // A maximum of 0 or less means 50 files per package.
      int maxFiles = num[1] > 0 ? num[1] : 50;
      Util u = new Util();
      Vector listed = new Vector();
      // A list file replaces the directory listing; its names are relative to dir.
      if (s(par[4]).length() > 0) readInputFile(par[4], listed);
      else listed = u.getFiles(dir, mask);

      Vector files = new Vector();
      Vector rows = new Vector();
      for (int i = 0; i < listed.size(); i++) {
        String name = (String) listed.elementAt(i);
        // Packages and FileVect side files are never packed. The whole name must match, for
        // example "p000000012_pack" or "x_idx3".
        if (name.length() == 0 || name.matches(".*(_pack|_detail|_idx\\d*|_vct\\d*)")) continue;
        if (!new File(dir + name).isFile()) continue;
        if (num[0] > 0 && !u.isFileReady(dir + name, num[0])) continue;
        files.addElement(name);
        // Metadata is taken by the entry's position in the list, not among the kept files, so rows
        // stay matched when entries are skipped.
        rows.addElement(meta != null && i < meta.length && meta[i] != null ? meta[i] : new String[0]);
      }

      boolean ok = true;
      int i = 0;
      while (i < files.size()) {
        // take files until the count or byte limit is reached, at least one
        int j = i;
        long bytes = 0;
        while (j < files.size() && j - i < maxFiles) {
          long l = new File(dir + files.elementAt(j)).length();
          // With a 1000 byte limit and sizes 600, 300, 200, the first package takes 600+300 and
          // the 200 goes into the next one. A single file over the limit still goes alone, because
          // the first file of a batch is never refused.
          if (j > i && num[2] > 0 && bytes + l > num[2]) break;
          bytes += l;
          j++;
        }
        // newPackName creates the empty file to reserve the name, and writePack then overwrites
        // it.
        String name = newPackName(dir);
        if (name != null && writePack(dir, name, s(par[2]), s(par[3]), files, rows, i, j, flags[0])) {
          out.addElement(name);
          for (int k = i; k < j; k++) {
            String f = (String) files.elementAt(k);
            // The archived copy keeps only the base name.
            if (arc.length() > 0) u.moveFile(dir + f, arc + baseName(f));
            else new File(dir + f).delete();
          }
          if (log.length() > 0) {
            appendLine(log, stamp() + " pack " + name + " " + s(par[2]) + " " + s(par[3]) + " files:" + (j - i) + " bytes:" + bytes);
          }
        } else {
          ok = false;
        }
        // The batch is passed over even when it failed; its files stay in place and are not
        // retried in this call.
        i = j;
      }
      return ok;
    } catch (Exception e) {
      return false;
    }
  }

  // reserves a new "p<seq>_pack" name in dir
  private String newPackName(String dir) throws IOException
  {
    for (int t = 0; t < 1000; t++) {
      // Counter 2 is shared with the C component of setUniqueName. A name is taken only when no
      // file of that name exists yet; after 1000 attempts this gives null.
      String name = "p" + getSeq(2, 9) + "_pack";
      if (new File(dir + name).createNewFile()) return name;
    }
    return null;
  }

  private boolean writePack(String dir, String name, String orig, String dest, Vector files, Vector rows,
      int from, int to, boolean z)
  {
    DataOutputStream o = null;
    try {
      o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dir + name)));
      o.write(MAGIC);
      o.writeUTF(orig);
      o.writeUTF(dest);
      // The count written here must equal the number of members written below it.
      o.writeInt(to - from);
      for (int k = from; k < to; k++) {
        String f = (String) files.elementAt(k);
        String[] m = (String[]) rows.elementAt(k);
        o.writeUTF(baseName(f));
        o.writeBoolean(z);
        o.writeInt(m.length);
        for (int x = 0; x < m.length; x++) o.writeUTF(s(m[x]));
        InputStream in = new FileInputStream(dir + f);
        try {
          if (z) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Deflated bytes are collected in memory first because their length has to be written
            // before them.
            DeflaterOutputStream d = new DeflaterOutputStream(b);
            copy(in, d, -1);
            d.close();
            o.writeLong(b.size());
            b.writeTo(o);
          } else {
            // The length is taken before copying: a file that shrinks meanwhile raises
            // EOFException and the package is removed, and one that grows is cut at len.
            long len = new File(dir + f).length();
            o.writeLong(len);
            copy(in, o, len);
          }
        } finally {
          in.close();
        }
      }
      // Closing explicitly flushes the buffer, so a failed write still reaches the catch.
      o.close();
      return true;
    } catch (Exception e) {
      close(o);
      // Removes the partial package together with its reserved name.
      new File(dir + name).delete();
      return false;
    }
  }

  /** Writes data at the end of raf. */
  public boolean appendDat(byte[] data, RandomAccessFile raf)
  {
    try {
      raf.seek(raf.length());
      raf.write(data);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // cleaning

  /** Deletes the empty files in dir that match pattern and contain none of the exclude texts. */
  public int clearEmpty(String dir, String pattern, String[] exclude)
  {
    int n = 0;
    Vector v = new Util().getFiles(s(dir), pattern);
    for (int i = 0; i < v.size(); i++) {
      String name = (String) v.elementAt(i);
      boolean skip = false;
      for (int k = 0; exclude != null && k < exclude.length; k++) {
        // Exclude texts match anywhere in the name; null or empty ones are ignored.
        if (exclude[k] != null && exclude[k].length() > 0 && name.indexOf(exclude[k]) >= 0) skip = true;
      }
      File f = new File(s(dir) + name);
      if (!skip && f.length() == 0 && f.delete()) n++;
    }
    return n;
  }

  /** Deletes the files in dir whose names start with name+"_"+ext (FileVect side files name_idxK, name_vctK). */
  public int clearExt(String dir, String name, String[] exts)
  {
    int n = 0;
    Vector v = new Util().getFiles(s(dir), "");
    for (int i = 0; i < v.size(); i++) {
      String f = (String) v.elementAt(i);
      for (int k = 0; exts != null && k < exts.length; k++) {
        // A prefix match: with ext "idx" it also deletes "a_idx12". The break makes sure each file
        // is deleted and counted once.
        if (f.startsWith(s(name) + "_" + s(exts[k])) && new File(s(dir) + f).delete()) {
          n++;
          break;
        }
      }
    }
    return n;
  }

  // ---------------------------------------------------------------------------------------------
  // zip

  /** Writes the file entry names of zip dir+zip to listFile, one per line; false when it is no zip. */
  public boolean cmpLst(String dir, String zip, String outDir, Object select, String listFile)
  {
    return unzip(s(dir) + s(zip), null, listFile);
  }

  /** Extracts the file entries of zip dir+zip to outDir+entryName and lists their names in listFile. */
  public boolean decmp(String dir, String zip, String outDir, Object select, String listFile)
  {
    return unzip(s(dir) + s(zip), s(outDir), listFile);
  }

  // Lists the file entries of zip in listFile; with outDir each is first extracted to outDir+name.
  private boolean unzip(String zip, String outDir, String listFile)
  {
    ZipFile z = null;
    try {
      z = new ZipFile(zip);
      Vector v = new Vector();
      for (Enumeration e = z.entries(); e.hasMoreElements();) {
        ZipEntry en = (ZipEntry) e.nextElement();
        String name = en.getName();
        // Directory entries are neither extracted nor listed.
        if (en.isDirectory()) continue;
        if (outDir != null) {
          // Entry names are appended as they are, including their subdirectories, which mkParent
          // creates.
          String out = outDir + name;
          Util.mkParent(out);
          InputStream in = z.getInputStream(en);
          OutputStream o = new BufferedOutputStream(new FileOutputStream(out));
          try {
            copy(in, o, -1);
          } finally {
            o.close();
            in.close();
          }
        }
        v.addElement(name);
      }
      // The list is written only after every entry was extracted; a failure midway leaves the
      // files already extracted and no list.
      return writeInputFile(listFile, v);
    } catch (Exception e) {
      return false;
    } finally {
      close(z);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // network

  /** The first non-loopback IPv4 address of an interface that is up, else the JVM's local host; null when none. */
  public InetAddress getLocalHost()
  {
    try {
      // getNetworkInterfaces may return null when no interface is found.
      for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
        NetworkInterface ni = (NetworkInterface) e.nextElement();
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (Enumeration a = ni.getInetAddresses(); a.hasMoreElements();) {
          InetAddress ad = (InetAddress) a.nextElement();
          // IPv6 and loopback addresses are skipped.
          if (ad instanceof Inet4Address && !ad.isLoopbackAddress()) return ad;
        }
      }
      return InetAddress.getLocalHost();
    } catch (Exception e) {
      return null;
    }
  }

  /** The default gateway read from /proc/net/route; "" when unknown. */
  public String getDefaultRoute()
  {
    Vector v = new Vector();
    if (!readInputFile("/proc/net/route", v)) return "";
    for (int i = 1; i < v.size(); i++) {
      String[] f = ((String) v.elementAt(i)).trim().split("\\s+");
      if (f.length < 3 || !f[1].equals("00000000")) continue;
      try {
        long g = Long.parseLong(f[2], 16);
        return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
      } catch (NumberFormatException e) {
      }
    }
    return "";
  }

  /** Adds an inbound firewall rule for port on Windows (when missing); elsewhere does nothing and returns false. */
  public boolean setFw(int port, String proto, String opt)
  {
    try {
      if (!System.getProperty("os.name", "").startsWith("Windows")) return false;
      String rule = "name=eforward " + port;
      // Exit code 0 from "show" means a rule of that name exists, so it is not added again.
      if (run(new String[] {"netsh", "advfirewall", "firewall", "show", "rule", rule}) == 0) return true;
      return run(new String[] {"netsh", "advfirewall", "firewall", "add", "rule", rule, "dir=in",
          "action=allow", "protocol=" + proto, "localport=" + port}) == 0;
    } catch (Exception e) {
      return false;
    }
  }

  private int run(String[] cmd) throws Exception
  {
    // Output is discarded so the child can never block on a full pipe; waitFor returns its exit
    // code.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    return p.waitFor();
  }

  // ---------------------------------------------------------------------------------------------
  // line reading

  /** A cursor {offset, length} for readLineFile. */
  public long[] getOffL(String file)
  {
    return new long[] {0L, file == null ? 0L : new File(file).length()};
  }

  public IoFile openIoFile(String file)
  {
    try {
      return new IoFile(file);
    } catch (Exception e) {
      return null;
    }
  }

  /** The next line of f without its terminator, advancing off[0]; null at the end. */
  public String readLineFile(IoFile f, long[] off)
  {
    try {
      byte[][] l = f == null ? null : f.next();
      if (l == null) return null;
      // Adding the terminator bytes as well keeps off[0] a byte offset in the file.
      if (off != null && off.length > 0) off[0] += l[0].length + l[1].length;
      return new String(l[0]);
    } catch (Exception e) {
      return null;
    }
  }

  /** Adds each line of file, without its terminator, to v. */
  public boolean readInputFile(String file, Vector v)
  {
    return readLines(file, v, null, 0, false, 0) >= 0;
  }

  /** Overwrites file with one line per element of v. */
  public boolean writeInputFile(String file, Vector v)
  {
    FileWriter w = null;
    try {
      Util.mkParent(file);
      w = new FileWriter(file);
      String nl = System.lineSeparator();
      for (int i = 0; i < v.size(); i++) {
        Object o = v.elementAt(i);
        // Null elements become empty lines; lines end with the platform separator.
        w.write((o == null ? "" : o.toString()) + nl);
      }
      w.close();
      return true;
    } catch (Exception e) {
      close(w);
      return false;
    }
  }

  /** Writes each line of file, without its terminator, as a record of column col; returns the count. */
  public int readInputFileBytes(String file, FileVect fv, int col)
  {
    return Math.max(0, readLines(file, null, fv, col, false, 0));
  }

  /**
   * Writes each line's text to column col and its own terminator ("\r\n", "\n", "\r", or "" for an
   * unterminated last line) to column col+1. At most max lines when max > 0. Returns the count.
   */
  public int readFile(String file, FileVect fv, int col, int max)
  {
    return Math.max(0, readLines(file, null, fv, col, true, max));
  }

  // Each line of file goes to v as text, or to column col of fv, with its terminator to col+1 when
  // ends; at most max lines when max > 0. The count, or -1 when file cannot be opened or read.
  private int readLines(String file, Vector v, FileVect fv, int col, boolean ends, int max)
  {
    int n = 0;
    IoFile f = openIoFile(file);
    if (f == null) return -1;
    try {
      byte[][] l;
      // max is checked before next(), so no extra line is consumed.
      while ((max <= 0 || n < max) && (l = f.next()) != null) {
        if (v != null) v.addElement(new String(l[0]));
        else fv.write(l[0], 0, l[0].length, col);
        if (ends) fv.write(l[1], 0, l[1].length, col + 1);
        n++;
      }
    } catch (Exception e) {
      // On any failure the count becomes -1. The public wrappers turn it into 0 or false, while
      // lines already added stay in v or fv.
      n = -1;
    } finally {
      f.close();
    }
    return n;
  }

  /** Overwrites file with the records of column col joined with nothing between them. */
  public boolean writeFileVectBytes(String file, FileVect fv, int col)
  {
    OutputStream o = null;
    try {
      Util.mkParent(file);
      o = new BufferedOutputStream(new FileOutputStream(file));
      for (int i = 0; i < fv.size(col); i++) {
        byte[] b = fv.read(i, col);
        // Null records are skipped. Only column col is written, so terminators stored in col+1 are
        // not included.
        if (b != null) o.write(b);
      }
      o.close();
      return true;
    } catch (Exception e) {
      close(o);
      return false;
    }
  }

  /** Copies src to dest; src is kept. */
  public boolean writeFileBuffered(String src, String dest)
  {
    InputStream in = null;
    OutputStream o = null;
    try {
      in = new FileInputStream(src);
      Util.mkParent(dest);
      o = new BufferedOutputStream(new FileOutputStream(dest));
      copy(in, o, -1);
      o.close();
      return true;
    } catch (Exception e) {
      close(o);
      return false;
    } finally {
      close(in);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // inbound move

  /**
   * Prepares a file addressed to this hub before the caller handles it. When preUnzip is set and
   * the file is a zip, it is replaced in place by the concatenated content of its file entries.
   * With a log file the step is logged. False when inFile is not there or its unzip fails.
   */
  public boolean moveInFile(String inFile, String origName, String qname, String origin, String[] dParms,
      boolean unpack, boolean preUnzip, String log, Mt mt)
  {
    // The result starts as whether inFile exists; only a failed unzip can change it.
    boolean unz = false, ok = new File(inFile).isFile();
    ZipFile z = null;
    try {
      if (preUnzip && new FileTypes().isZip(inFile)) {
        z = new ZipFile(inFile);
        // The temporary file sits next to inFile, so the move stays inside one directory.
        String tmp = inFile + "_uz";
        OutputStream o = new BufferedOutputStream(new FileOutputStream(tmp));
        try {
          for (Enumeration e = z.entries(); e.hasMoreElements();) {
            ZipEntry en = (ZipEntry) e.nextElement();
            if (en.isDirectory()) continue;
            InputStream in = z.getInputStream(en);
            // Entries are joined in zip order with nothing between them.
            copy(in, o, -1);
            in.close();
          }
        } finally {
          o.close();
        }
        // The zip is closed before the move, because replacing a file that is still open can fail
        // on Windows. It is set to null so finally does not close it again.
        z.close();
        z = null;
        Files.move(Paths.get(tmp), Paths.get(inFile), StandardCopyOption.REPLACE_EXISTING);
        unz = true;
      }
    } catch (Exception e) {
      // The original is untouched on failure, because the move is the last step.
      new File(inFile + "_uz").delete();
      ok = false;
    } finally {
      close(z);
    }
    // The step is logged even when it failed; "unzipped" is added only when the file was replaced.
    if (s(log).length() > 0) {
      appendLine(log, stamp() + " movein " + inFile + " " + s(origName) + " " + s(qname) + " " + s(origin)
          + (unz ? " unzipped" : ""));
    }
    return ok;
  }

  // ---------------------------------------------------------------------------------------------
  // small helpers

  private static String s(String v)
  {
    return v == null ? "" : v;
  }

  private static String baseName(String p)
  {
    // Without a separator, lastIndexOf gives -1 and the whole string is kept.
    return p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1);
  }

  private static String stamp()
  {
    return new SimpleDateFormat("yyyyMMdd.HH:mm:ss").format(new Date());
  }

  /**
   * Failures are ignored so logging never fails the caller.
   */
  private static void appendLine(String file, String line)
  {
    FileWriter w = null;
    try {
      Util.mkParent(file);
      w = new FileWriter(file, true);
      w.write(line + System.lineSeparator());
    } catch (Exception e) {
    } finally {
      close(w);
    }
  }

  /** Copies len bytes of in to out (EOFException when in ends first), or all of in when len < 0. */
  public static void copy(InputStream in, OutputStream out, long len) throws IOException
  {
    byte[] b = new byte[65536];
    while (len != 0) {
      // No more than the remaining len is read, so bytes after it stay in the stream for the
      // caller.
      int n = in.read(b, 0, len < 0 ? b.length : (int) Math.min(b.length, len));
      if (n < 0) {
        // With a positive len an early end is an error; with a negative len the end simply stops
        // the copy. len 0 copies nothing.
        if (len > 0) throw new EOFException();
        return;
      }
      out.write(b, 0, n);
      if (len > 0) len -= n;
    }
  }

  private static void close(AutoCloseable c)
  {
    try {
      if (c != null) c.close();
    } catch (Exception e) {
    }
  }
}
