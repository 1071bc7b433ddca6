package eforward.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EDI envelope handling for X12 (ISA/GS/ST) and EDIFACT (UNA/UNB/UNH): finds each interchange's
 * delimiters, partners and control numbers, splits files into interchanges and segments, rewrites
 * segment terminators and separators, regroups X12 functional groups into files of their own, and
 * matches files against trans and list files.
 * <p>
 * X12 delimiters come from the ISA: the element separator is byte 3, the component separator
 * follows the 16th element separator (ISA16) and the segment terminator follows ISA16. EDIFACT
 * delimiters come from the UNA, or are the defaults <code>: + ? '</code>; a released character is
 * data. CR and LF bytes right after a segment terminator belong to that segment's terminator.
 * <p>
 * Partner layout of getMsgPartner, getPartner and getPartnerType (11 entries, "" when unknown):
 * 0 sender qualifier, 1 sender id, 2 receiver qualifier, 3 receiver id (ids trimmed; X12 from the
 * ISA, or from the GS when the data starts with GS), 4 control number (ISA13, UNB05, GS06),
 * 5 element separator, 6 segment terminator (one byte), 7 repetition separator (ISA11 from 00402 on)
 * or EDIFACT release character, 8 component separator, 9 version (ISA12, UNB01, GS08),
 * 10 message type (ST01 or UNH02, else GS01).
 * <p>
 * Match rows (getMatch) use the shared trans line form (see Trans):
 * <pre>
 *   label=section-key1,key2,f0,f1,f2,f3,f4,f5,f6,f7,f8,...#comment
 * </pre>
 * The section is ediType for EDI and other content and xmlType for XML content. key1 is the sender
 * id (EDI), the root element name (XML), a partner (mailbox) name, or "def"; a line without
 * "-key1" counts as "def". key2 is the receiver id (EDI), the lower-case file extension (content that
 * is neither EDI nor XML), or "default". Keys are tried most specific first: key1 in (sender or root
 * element, partner, "def") by key2 in (receiver or extension, "default"); the first line found wins.
 * The result is f0..f6, then [7] = a file name made from the name spec f6 by Io.setUniqueName ("" when
 * f6 is empty), then f7, f8, ..., padded with "" to 10 entries. No match gives String[0].
 * <ul>
 * <li>sender_dir, sender_dir_xml, mvbin_type: f0 = destination directories, several split on '|';
 *     f6 = name spec.</li>
 * <li>mvedi, mvxml, copyf: f0 = origin mailbox, f1 = destination mailbox, f2 = directory (copyf:
 *     several split on '!'), f6 = name spec, f7 = partner for later matches (result [8]), f8 spare.</li>
 * <li>any row matched for XML content (e.g. section ctrl of xml.lst): f3 and f4 name the elements
 *     holding a control number and a second name; the result holds their text instead, which
 *     getMsgCtrlXml returns.</li>
 * </ul>
 * setFileSt's id change file uses section chgid with the same keys (sender, receiver) and the values
 * new sender qualifier, new sender id, new receiver qualifier, new receiver id (empty = keep).
 */
public class EdiMbg
{
  private static final java.nio.charset.Charset L1 = StandardCharsets.ISO_8859_1;
  private static final int TOP = 4096;
  private static final Util UTIL = new Util(); // for appnd and padStr, which keep no state

  private Io io = null;
  private int nameCount = 0;

  public EdiMbg()
  {
  }

  public EdiMbg(Util u)
  {
  }

  /** The Io (already bound to its sequence file) that makes names from name specs in getMatch. */
  public void initSeq(Io io)
  {
    this.io = io;
  }

  public String getDate(String fmt)
  {
    return getDate(System.currentTimeMillis(), fmt);
  }

  public String getDate(long millis, String fmt)
  {
    try {
      return new SimpleDateFormat(fmt).format(new Date(millis));
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * The time of date in format fmt (the first day that formats back to date, so a week "yyMM_W"
   * gives that week's first day in its month), or -1 when it does not parse whole.
   */
  public long getDateLong(String date, String fmt)
  {
    try {
      SimpleDateFormat f = new SimpleDateFormat(fmt);
      ParsePosition pp = new ParsePosition(0);
      Date d = f.parse(date, pp);
      // The whole text must be used; trailing characters give -1.
      if (d == null || pp.getIndex() != date.length()) return -1;
      Calendar c = Calendar.getInstance();
      c.setTime(d);
      // A format with a week field can parse to a day that does not format back to date. Stepping
      // forward through the next six days finds the first one that does.
      for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
        if (f.format(c.getTime()).equals(date)) return c.getTimeInMillis();
      }
      return -1;
    } catch (Exception e) {
      return -1;
    }
  }

  // ------------------------------------------------------------------------------------------
  // terminator specs and file top

  /**
   * The bytes of a terminator spec: decimal codes separated by commas ("126,13,10"), else the text
   * with the escapes \n, \r and \t ("~\n"). "" or null gives byte[0].
   */
  public byte[] setSegTerm(String spec)
  {
    if (spec == null || spec.length() == 0) return new byte[0];
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    String[] p = spec.split(",", -1);
    boolean codes = true;
    // Every comma part must be a 1-3 digit number below 256 for the spec to be read as codes. One
    // part that is not makes the whole spec text. Empty parts are skipped, so "126,,10" gives two
    // bytes.
    for (int i = 0; i < p.length && codes; i++) {
      String s = p[i].trim();
      if (s.length() == 0) continue;
      codes = s.matches("\\d{1,3}") && Integer.parseInt(s) < 256;
      if (codes) o.write(Integer.parseInt(s));
    }
    // A spec made only of commas yields no codes and is taken as text.
    if (codes && o.size() > 0) return o.toByteArray();
    o.reset();
    for (int i = 0; i < spec.length(); i++) {
      char c = spec.charAt(i);
      // A backslash at the very end is kept as it is. Any other escaped character stands for
      // itself, so two backslashes give one.
      if (c == '\\' && i + 1 < spec.length()) {
        c = spec.charAt(++i);
        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
      }
      // ByteArrayOutputStream keeps only the low 8 bits of a character above 255.
      o.write(c);
    }
    return o.toByteArray();
  }

  /** The X12 segment terminator of the first interchange, with any CR/LF after it, as decimal codes; "" when not X12. */
  public String getSegTerm(byte[] top)
  {
    return termSpec(top, true);
  }

  /** The EDIFACT segment terminator of the first interchange, with any CR/LF after it, as decimal codes; "" when not EDIFACT. */
  public String getEdfSegTerm(byte[] top)
  {
    return termSpec(top, false);
  }

  private String termSpec(byte[] top, boolean x12)
  {
    if (top == null) return "";
    Dl dl = findHeader(top, 0);
    if (dl == null || dl.x12 != x12) return "";
    // The first segment is the ISA, or the UNA when there is one. s[1]..s[2] is its terminator
    // with the CR/LF after it. Example: "~\r\n" gives "126,13,10".
    int[] s = (int[]) parse(top, dl).segs.elementAt(0);
    StringBuffer sb = new StringBuffer();
    for (int i = s[1]; i < s[2]; i++) {
      if (sb.length() > 0) sb.append(',');
      sb.append(top[i] & 0xff);
    }
    return sb.toString();
  }

  /** The first 4096 bytes of file; byte[0] when it cannot be read. */
  public byte[] readTop(String file)
  {
    return new FileTypes().readTop(file, TOP);
  }

  // ------------------------------------------------------------------------------------------
  // partners

  /** The partner layout of data as bytes. */
  public byte[][] getMsgPartner(byte[] data, boolean f1, boolean f2)
  {
    String[] p = partner(data);
    byte[][] b = new byte[p.length][];
    for (int i = 0; i < p.length; i++) b[i] = p[i].getBytes(L1);
    return b;
  }

  public String[] getPartner(byte[] data, boolean f1, boolean f2)
  {
    return partner(data);
  }

  public String[] getPartnerType(byte[] data)
  {
    return partner(data);
  }

  /** The partner layout (see the class comment) of the first envelope in d. */
  private String[] partner(byte[] d)
  {
    String[] r = new String[11];
    Arrays.fill(r, "");
    if (d == null) return r;
    Dl dl = findHeader(d, 0);
    if (dl == null) {
      int h = 0;
      while (h < d.length && blank(d[h])) h++;
      dl = gsHeader(d, h);
      if (dl == null) return r;
    }
    Part p = parse(d, dl);
    r[5] = ch(dl.elem);
    r[6] = ch(dl.term);
    r[8] = ch(dl.sub);
    String gs01 = "";
    for (int k = 0; k < p.segs.size(); k++) {
      String tag = (String) p.tags.elementAt(k);
      String[] f = fields(d, (int[]) p.segs.elementAt(k), dl);
      if (tag.equals("ISA")) {
        r[0] = at(f, 5).trim();
        r[1] = at(f, 6).trim();
        r[2] = at(f, 7).trim();
        r[3] = at(f, 8).trim();
        r[4] = at(f, 13).trim();
        r[9] = at(f, 12).trim();
        // ISA11 counts as a repetition separator only from version 00402 on. This is a string
        // comparison, which works because versions are five digits.
        if (r[9].compareTo("00402") >= 0 && at(f, 11).length() == 1) r[7] = f[11];
      } else if (tag.equals("GS")) {
        gs01 = at(f, 1).trim();
        // GS ids fill the partner only when GS is the first segment, that is, when no ISA comes
        // before it.
        if (k == 0) {
          r[1] = at(f, 2).trim();
          r[3] = at(f, 3).trim();
          r[4] = at(f, 6).trim();
          r[9] = at(f, 8).trim();
        }
      } else if (tag.equals("UNB")) {
        // UNB02 and UNB03 are id:qualifier, so component 0 goes to the id slot and component 1 to
        // the qualifier slot.
        r[1] = comp(at(f, 2), 0, dl);
        r[0] = comp(at(f, 2), 1, dl);
        r[3] = comp(at(f, 3), 0, dl);
        r[2] = comp(at(f, 3), 1, dl);
        r[4] = comp(at(f, 5), 0, dl);
        r[9] = unrelease(at(f, 1), dl.rel).trim();
        r[7] = ch(dl.rel);
      } else if (tag.equals("ST") || tag.equals("UNH")) {
        r[10] = msgType(tag, f, dl);
        // Only the first message header is used; no segment after it is read.
        break;
      }
    }
    // When there is no ST or UNH, GS01 is reported as the type.
    if (r[10].length() == 0) r[10] = gs01;
    return r;
  }

  // ------------------------------------------------------------------------------------------
  // interchanges and records

  /**
   * The interchanges of file: [0] standard ("X12" or "EDIFACT"), [1] Integer start and end (exclusive)
   * byte offsets, a pair per well-formed interchange, [2] control number, [3] error texts (bytes
   * outside interchanges, missing trailers, trailer counts or control numbers that do not match).
   */
  public Vector[] getEdiFiles(String file)
  {
    Vector[] v = vectors(4);
    byte[] d = readAll(file);
    if (d == null) {
      v[3].addElement("cannot read " + file);
      return v;
    }
    Vector ps = parts(d);
    for (int i = 0; i < ps.size(); i++) {
      Part p = (Part) ps.elementAt(i);
      if (p.dl == null) {
        // Only non-blank bytes between interchanges are errors; whitespace there is ignored.
        if (!blank(d, p.start, p.end))
          v[3].addElement("bytes " + p.start + " to " + p.end + " of " + file + " are outside any interchange");
      } else if (p.err != null) {
        v[3].addElement(file + ": " + p.err);
      } else {
        v[0].addElement(p.dl.x12 ? "X12" : "EDIFACT");
        v[1].addElement(Integer.valueOf(p.start));
        v[1].addElement(Integer.valueOf(p.end));
        v[2].addElement(p.ctrl);
      }
    }
    // An empty or blank file still reports an error, so v[3] is never empty when no interchange
    // was found.
    if (v[1].size() == 0 && v[3].size() == 0) v[3].addElement("no interchange in " + file);
    return v;
  }

  /** The bytes of interchange n (from 1) of file, as located by getEdiFiles(file); byte[0] when there is none. */
  public byte[] getEdiFiles(String file, Vector[] rc, int n)
  {
    try {
      RandomAccessFile f = new RandomAccessFile(file, "r");
      try {
        // n counts from 1, so pair n sits at 2n-2 and 2n-1. An n with no pair throws into the
        // catch and gives byte[0].
        int s = ((Integer) rc[1].elementAt(2 * n - 2)).intValue();
        int e = ((Integer) rc[1].elementAt(2 * n - 1)).intValue();
        byte[] b = new byte[e - s];
        f.seek(s);
        f.readFully(b);
        return b;
      } finally {
        f.close();
      }
    } catch (Exception ex) {
      return new byte[0];
    }
  }

  /**
   * The records of data: [2] byte[] per segment with its terminator and CR/LF (bytes outside
   * interchanges are records of their own), [0] the segment tag of each record, [1] Integer first and
   * last record index per well-formed interchange, [3] when f3: tag, type and control number of the
   * first message header (ST or UNH).
   */
  public Vector[] getEdiRecs(byte[] data, boolean f1, boolean f3)
  {
    Vector[] v = vectors(4);
    if (data == null) return v;
    Vector ps = parts(data);
    for (int i = 0; i < ps.size(); i++) {
      Part p = (Part) ps.elementAt(i);
      if (p.dl == null) {
        v[0].addElement("");
        // Bytes outside interchanges become one record with tag "" and get no index pair in [1].
        v[2].addElement(Arrays.copyOfRange(data, p.start, p.end));
        continue;
      }
      int first = v[2].size();
      for (int k = 0; k < p.segs.size(); k++) {
        int[] s = (int[]) p.segs.elementAt(k);
        String tag = (String) p.tags.elementAt(k);
        v[0].addElement(tag);
        v[2].addElement(Arrays.copyOfRange(data, s[0], s[2]));
        if (f3 && v[3].size() == 0 && (tag.equals("ST") || tag.equals("UNH"))) {
          String[] f = fields(data, s, p.dl);
          v[3].addElement(tag);
          v[3].addElement(msgType(tag, f, p.dl));
          v[3].addElement(tag.equals("ST") ? at(f, 2).trim() : comp(at(f, 1), 0, p.dl));
        }
      }
      // An interchange with an error still gives its records, but no index pair.
      if (p.err == null) {
        v[1].addElement(Integer.valueOf(first));
        // The pair is inclusive: it holds the index of the last record, not one past it.
        v[1].addElement(Integer.valueOf(v[2].size() - 1));
      }
    }
    return v;
  }

  public Vector[] getFilesRecSt(String file)
  {
    byte[] d = readAll(file);
    return getFilesRecSt(d == null ? new byte[0] : d);
  }

  /**
   * One Vector per interchange (and per stretch of bytes outside interchanges), holding in turn each
   * segment without its terminator and the terminator with any CR/LF after it (byte[0] when none).
   * All elements in order give back data.
   */
  public Vector[] getFilesRecSt(byte[] data)
  {
    Vector out = new Vector();
    Vector ps = parts(data == null ? new byte[0] : data);
    for (int i = 0; i < ps.size(); i++) {
      Part p = (Part) ps.elementAt(i);
      Vector v = new Vector();
      if (p.dl == null) {
        // data is null only when ps is empty, so this copy never sees a null array.
        v.addElement(Arrays.copyOfRange(data, p.start, p.end));
        v.addElement(new byte[0]);
      } else {
        for (int k = 0; k < p.segs.size(); k++) {
          int[] s = (int[]) p.segs.elementAt(k);
          v.addElement(Arrays.copyOfRange(data, s[0], s[1]));
          v.addElement(Arrays.copyOfRange(data, s[1], s[2]));
        }
      }
      out.addElement(v);
    }
    // Empty input still gives one empty Vector, never an empty array.
    if (out.size() == 0) out.addElement(new Vector());
    Vector[] r = new Vector[out.size()];
    out.copyInto(r);
    return r;
  }

  // ------------------------------------------------------------------------------------------
  // rewriting

  /**
   * Writes in to out with X12 segments ending in x12Term and EDIFACT segments in edfTerm (an empty
   * term keeps a segment's own); with x12only EDIFACT is copied as it is. Returns {out written, in
   * has no interchange to rewrite}; nothing is written in the second case.
   */
  public boolean[] setFileSt(String in, String out, byte[] x12Term, boolean x12only, byte[] edfTerm)
  {
    return setFileSt(in, out, x12Term, x12only, edfTerm, null, null);
  }

  /** As above, and seps[0], seps[1] (when given) become the new element and component separators. */
  public boolean[] setFileSt(String in, String out, byte[] x12Term, boolean x12only, byte[] edfTerm, byte[] seps, Vector extra)
  {
    // Separator bytes are read unsigned; -1 means keep the interchange's own separator.
    int elem = seps != null && seps.length > 0 ? seps[0] & 0xff : -1;
    int sub = seps != null && seps.length > 1 ? seps[1] & 0xff : -1;
    return rewrite(in, out, x12Term, edfTerm, x12only, elem, sub, null, 0);
  }

  /**
   * names = {in, out, id change trans file (section chgid), new element separator (one character),
   * new X12 segment terminator (text, replaces terms[0])}; terms = {X12 terminator, EDIFACT
   * terminator, new component separator (first byte)}. Null or empty entries are ignored; a names[3]
   * longer than one character (SplitDests passes its -y version there) is ignored too.
   */
  public boolean[] setFileSt(String[] names, byte[][] terms, boolean x12only, Vector extra)
  {
    String n3 = names.length > 3 ? names[3] : null;
    String n4 = names.length > 4 ? names[4] : null;
    // A non-empty names[4] wins over terms[0]. It is encoded with the platform default charset.
    byte[] x12 = n4 != null && n4.length() > 0 ? n4.getBytes() : at(terms, 0);
    byte[] sub = at(terms, 2);
    return rewrite(names[0], names[1], x12, at(terms, 1), x12only,
                   n3 != null && n3.length() == 1 ? n3.charAt(0) : -1,
                   sub.length > 0 ? sub[0] & 0xff : -1, names.length > 2 ? names[2] : null, 0);
  }

  /** Writes in to out with a line break (nl 10: LF, else CR LF) after every segment terminator, replacing the CR/LF there. */
  public boolean setFileStNL(String in, String out, byte nl)
  {
    // Any nl other than 10 gives CR LF.
    return rewrite(in, out, null, null, false, -1, -1, null, nl == 10 ? 10 : 13)[0];
  }

  /** Removes in place every CR and LF (nlMode) or every CR LF pair. */
  public void stripCrNl(String file, boolean nlMode)
  {
    byte[] d = readAll(file);
    if (d == null) return;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int i = 0; i < d.length; i++) {
      // With nlMode every CR and LF is dropped, even on its own. Otherwise only a CR directly
      // followed by LF is dropped, together with that LF.
      if (nlMode && crlf(d[i])) continue;
      if (!nlMode && d[i] == 13 && i + 1 < d.length && d[i + 1] == 10) {
        i++;
        continue;
      }
      o.write(d[i]);
    }
    // The file is rewritten only when something was removed.
    if (o.size() != d.length) Base64.writeBytes(new File(file), o.toByteArray());
  }

  /**
   * When gx[0] is an ISA or UNB record, sets gx[1] to a copy with the non-empty fields of ga =
   * {sender qualifier, sender id, receiver qualifier, receiver id} put in and returns true. The ISA
   * stays fixed width; the rest of the record (terminator included) is kept.
   */
  public boolean setPartner(byte[][] gx, byte[][] ga)
  {
    try {
      byte[] r = gx[0];
      boolean isa = at(r, 0, "ISA");
      // The length check guards the read of r[3], the element separator after the three-letter
      // tag.
      if (r.length < 4 || !isa && !at(r, 0, "UNB")) return false;
      int e = r[3] & 0xff;
      // ISA has no release character, so -1 is passed. UNB is split with '?' as release, so a
      // released separator stays inside its element.
      String[] f = split(new String(r, L1), e, isa ? -1 : '?');
      // ISA needs ISA00..ISA16 (17 fields), and UNB needs its tag plus UNB01..UNB04.
      if (f.length < (isa ? 17 : 5)) return false;
      if (isa) {
        f[5] = fixed(at(ga, 0), f[5], 2);
        // The ISA stays fixed width: qualifiers are 2 characters and ids 15, padded or cut.
        f[6] = fixed(at(ga, 1), f[6], 15);
        f[7] = fixed(at(ga, 2), f[7], 2);
        f[8] = fixed(at(ga, 3), f[8], 15);
      } else {
        int sub = ':';
        // The UNB component separator is the first character in UNB01 that is not a letter or
        // digit, for example ':' in "UNOA:3". It is ':' when there is none.
        for (int i = 0; i < f[1].length(); i++) {
          if (!Character.isLetterOrDigit(f[1].charAt(i))) {
            sub = f[1].charAt(i);
            break;
          }
        }
        f[2] = party(f[2], at(ga, 1), at(ga, 0), sub);
        f[3] = party(f[3], at(ga, 3), at(ga, 2), sub);
      }
      gx[1] = UTIL.appnd(f, ch(e)).getBytes(L1);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Regroup: splits the X12 file v[0][0] into one file per functional group (file_1, file_2, ...),
   * each in its own interchange with the next ISA control number (++ctrl[0], 9 digits) and GS control
   * number (++ctrl[1]), and GE01, IEA01 and the trailer control numbers set to match. The new files
   * are added to v[0], their first ST01 to v[2] (after a "" for the input) and a log line each to
   * v[1]. Files with fewer than two groups, or with anything but well-formed X12, are left alone.
   */
  public void setGroups(Vector[] v, int[] ctrl)
  {
    try {
      String file = (String) v[0].elementAt(0);
      byte[] d = readAll(file);
      if (d == null) return;
      Vector ps = parts(d);
      Vector groups = new Vector(); // {part index, GS index, GE index}
      for (int i = 0; i < ps.size(); i++) {
        Part p = (Part) ps.elementAt(i);
        // Blank gaps between interchanges are allowed. Anything else that is not well-formed X12
        // stops the regroup.
        if (p.dl == null && blank(d, p.start, p.end)) continue;
        if (p.dl == null || !p.dl.x12 || p.err != null) {
          v[1].addElement("regroup " + file + ": not only well-formed X12, left as is");
          return;
        }
        int gs = -1;
        for (int k = 0; k < p.tags.size(); k++) {
          String tag = (String) p.tags.elementAt(k);
          if (tag.equals("GS") && gs < 0) {
            gs = k;
          } else if (tag.equals("GE") && gs >= 0) {
            groups.addElement(new int[] {i, gs, k});
            gs = -1;
          } else if (tag.equals("GS") || tag.equals("GE") || (tag.equals("IEA") && gs >= 0)) {
            v[1].addElement("regroup " + file + ": GS and GE do not pair, left as is");
            return;
          }
        }
      }
      if (groups.size() < 2) {
        v[1].addElement("regroup " + file + ": " + groups.size() + " group(s), left as is");
        return;
      }
      // Counters advance on copies and are stored into ctrl only after every file is written, so a
      // run that fails leaves ctrl unchanged.
      int isaCtrl = ctrl[0], gsCtrl = ctrl[1];
      Vector outs = new Vector(), types = new Vector(), logs = new Vector();
      for (int n = 0; n < groups.size(); n++) {
        int[] g = (int[]) groups.elementAt(n);
        Part p = (Part) ps.elementAt(g[0]);
        String e = ch(p.dl.elem);
        // Both counters wrap from 999999999 back to 1, which keeps ISA13 at nine digits. Example:
        // ctrl[0] = 999999999 gives ISA 000000001.
        isaCtrl = isaCtrl >= 999999999 ? 1 : isaCtrl + 1;
        gsCtrl = gsCtrl >= 999999999 ? 1 : gsCtrl + 1;
        // ISA13 is zero-padded to 9 digits; the GS control number has no padding.
        String isa = String.format("%09d", isaCtrl), gs = Integer.toString(gsCtrl);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Only X12 without a UNA gets here, so segment 0 is the ISA. Field 13 is ISA13, and field
        // 6 of the GS is GS06.
        writeSeg(o, d, p, 0, 13, isa);
        writeSeg(o, d, p, g[1], 6, gs);
        int sts = 0;
        String type = "";
        for (int k = g[1] + 1; k < g[2]; k++) {
          int[] s = (int[]) p.segs.elementAt(k);
          if (p.tags.elementAt(k).equals("ST")) {
            // The file's type is ST01 of the group's first transaction set. sts counts all of them
            // for GE01.
            if (sts++ == 0) type = at(fields(d, s, p.dl), 1).trim();
          }
          o.write(d, s[0], s[2] - s[0]);
        }
        int[] ge = (int[]) p.segs.elementAt(g[2]);
        // A part without an error ends in its trailer, so the last segment is the IEA.
        int[] iea = (int[]) p.segs.elementAt(p.segs.size() - 1);
        // GE and IEA are rebuilt. GE01 is the ST count and GE02 the new GS number. IEA01 is 1
        // because each file holds one group. Each keeps the terminator of the original GE or IEA.
        o.write(("GE" + e + sts + e + gs).getBytes(L1));
        o.write(d, ge[1], ge[2] - ge[1]);
        o.write(("IEA" + e + "1" + e + isa).getBytes(L1));
        o.write(d, iea[1], iea[2] - iea[1]);
        String nf = file + "_" + (n + 1);
        if (!Base64.writeBytes(new File(nf), o.toByteArray())) {
          // A failed write deletes the files already written for this input, so a run adds either
          // every group or none.
          for (int k = 0; k < outs.size(); k++) new File((String) outs.elementAt(k)).delete();
          v[1].addElement("regroup " + file + ": cannot write " + nf + ", left as is");
          return;
        }
        outs.addElement(nf);
        types.addElement(type);
        logs.addElement("regroup " + file + ": group " + (n + 1) + " to " + nf + " ISA " + isa + " GS " + gs
                        + " type " + type);
      }
      // A "" for the input file comes first, so v[2] stays in step with v[0].
      if (v[2].size() == 0) v[2].addElement("");
      for (int n = 0; n < outs.size(); n++) {
        v[0].addElement(outs.elementAt(n));
        v[2].addElement(types.elementAt(n));
        v[1].addElement(logs.elementAt(n));
      }
      ctrl[0] = isaCtrl;
      ctrl[1] = gsCtrl;
    } catch (Exception ex) {
    }
  }

  /** Writes segment k of p with element idx set to val, then its own terminator. */
  private void writeSeg(ByteArrayOutputStream o, byte[] d, Part p, int k, int idx, String val)
  {
    int[] s = (int[]) p.segs.elementAt(k);
    String[] f = fields(d, s, p.dl);
    // A segment too short to have element idx is written unchanged.
    if (idx < f.length) f[idx] = val;
    byte[] b = UTIL.appnd(f, ch(p.dl.elem)).getBytes(L1);
    o.write(b, 0, b.length);
    o.write(d, s[1], s[2] - s[1]);
  }

  /**
   * The rewriter behind setFileSt and setFileStNL: every segment of every interchange is written
   * with its separators mapped to elem and sub (when >= 0), its partner ids changed by the chgid
   * section of the trans file chgid (when a line matches), and a new terminator: x12Term or edfTerm
   * when not empty, its own terminator plus a line break when nl is 10 or 13, else its own terminator
   * and CR/LF. Bytes outside interchanges, and EDIFACT with x12only, are copied as they are.
   */
  private boolean[] rewrite(String in, String out, byte[] x12Term, byte[] edfTerm, boolean x12only,
                            int elem, int sub, String chgid, int nl)
  {
    boolean[] r = new boolean[2];
    try {
      byte[] d = readAll(in);
      if (d == null) {
        r[1] = true;
        return r;
      }
      // The id change file is used only when it exists; otherwise partner ids are kept.
      Trans ids = chgid != null && chgid.length() > 0 && new File(chgid).isFile() ? new Trans(chgid) : null;
      Vector ps = parts(d);
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      boolean edi = false;
      for (int i = 0; i < ps.size(); i++) {
        Part p = (Part) ps.elementAt(i);
        // Gaps, and EDIFACT interchanges when x12only is set, are copied byte for byte.
        if (p.dl == null || x12only && !p.dl.x12) {
          o.write(d, p.start, p.end - p.start);
          continue;
        }
        edi = true;
        byte[] term = p.dl.x12 ? x12Term : edfTerm;
        byte[][] ga = null;
        if (ids != null) {
          // Partners are read from this interchange alone, so each interchange in a file can get
          // its own id change.
          String[] par = partner(Arrays.copyOfRange(d, p.start, p.end));
          // Keys are tried as sender then "def", each with receiver then "default".
          String[] f = lookup(ids, "chgid", new String[] {par[1], "def"}, new String[] {par[3], "default"});
          if (f != null) ga = new byte[][] {bytes(at(f, 0)), bytes(at(f, 1)), bytes(at(f, 2)), bytes(at(f, 3))};
        }
        for (int k = 0; k < p.segs.size(); k++) {
          int[] s = (int[]) p.segs.elementAt(k);
          byte[] c = Arrays.copyOfRange(d, s[0], s[1]);
          String tag = (String) p.tags.elementAt(k);
          if (ga != null && (tag.equals("ISA") || tag.equals("UNB"))) {
            byte[][] gx = {c, null};
            // The partner change runs before separator mapping, so setPartner still splits on the
            // original separators.
            if (setPartner(gx, ga)) c = gx[1];
          }
          map(c, p.dl, elem, sub);
          o.write(c);
          if (nl != 0) {
            // With nl, the terminator byte is kept unless it is itself CR or LF, and the old CR/LF
            // is replaced by the chosen line break.
            if (s[1] < s[2] && !crlf(d[s[1]])) o.write(d[s[1]]);
            if (nl == 13) o.write(13);
            o.write(10);
          } else if (term != null && term.length > 0) {
            o.write(term);
          } else {
            o.write(d, s[1], s[2] - s[1]);
          }
        }
      }
      if (ids != null) ids.close();
      // When nothing was rewritten, out is not written and the result is {false, true}.
      if (!edi) {
        r[1] = true;
        return r;
      }
      r[0] = Base64.writeBytes(new File(out), o.toByteArray());
    } catch (Exception e) {
    }
    return r;
  }

  /** Maps, in place, element and component separators to elem and sub (when >= 0); released bytes stay. */
  private void map(byte[] c, Dl dl, int elem, int sub)
  {
    for (int i = 0; i < c.length; i++) {
      int b = c[i] & 0xff;
      // A release character protects the byte after it, which is skipped unchanged. X12 has rel
      // -1, which no byte matches.
      if (b == dl.rel) i++;
      else if (b == dl.elem && elem >= 0) c[i] = (byte) elem;
      else if (b == dl.sub && sub >= 0) c[i] = (byte) sub;
    }
  }

  // ------------------------------------------------------------------------------------------
  // matching (row layout in the class comment)

  /** The match of file in transFile (see the class comment). */
  public String[] getMatch(String file, String origName, String transFile, String ediType, String xmlType, String partner, Mt mt)
  {
    return match(file, origName, transFile, ediType, xmlType, partner);
  }

  /** The same with file as its own original name (XmlCtrl with xml.lst). */
  public String[] getMatch(String file, String listFile, String ediType, String xmlType, String partner)
  {
    return match(file, file, listFile, ediType, xmlType, partner);
  }

  /** {control number, second name} of a row matched for XML content (its [3] and [4]). */
  public String[] getMsgCtrlXml(String[] row)
  {
    String[] r = {"", ""};
    if (row != null && row.length > 3 && row[3] != null) r[0] = row[3];
    if (row != null && row.length > 4 && row[4] != null) r[1] = row[4];
    return r;
  }

  private String[] match(String file, String origName, String transFile, String ediType, String xmlType, String partner)
  {
    try {
      // With no trans file there is no match.
      if (transFile == null || !new File(transFile).isFile()) return new String[0];
      byte[] top = readTop(file);
      String[] par = partner(top);
      String sec = ediType, k1 = par[1], k2 = par[3], xml = null;
      // Only content with neither a sender nor a receiver id is tried as XML or by file extension.
      if (k1.length() == 0 && k2.length() == 0) {
        if (new FileTypes().isXml(top, true)) {
          // XML is read whole as UTF-8, so element values anywhere in the file can be found, not
          // just in the top.
          xml = new String(readAll(file), StandardCharsets.UTF_8);
          sec = xmlType;
          // key2 stays empty for XML, so only rows with "default" as key2 can match.
          k1 = root(xml);
        } else {
          k2 = extension(origName == null ? file : origName);
        }
      }
      Trans t = new Trans(transFile);
      String[] f = lookup(t, sec, new String[] {k1, partner, "def"}, new String[] {k2, "default"});
      t.close();
      if (f == null) return new String[0];
      String[] r = new String[Math.max(10, f.length + 1)];
      // Values from index 7 on move up one place to make room for the generated name. Example: f =
      // {a,b,c,d,e,g,h,i} gives r[6]=h, r[7]=name, r[8]=i, r[9]="".
      for (int i = 0; i < r.length; i++) r[i] = i < 7 ? at(f, i) : i == 7 ? "" : at(f, i - 1);
      if (r[6].length() > 0) r[7] = uniqueName(file, origName, r[6]);
      if (xml != null) {
        if (r[3].length() > 0) r[3] = xmlValue(xml, r[3]);
        if (r[4].length() > 0) r[4] = xmlValue(xml, r[4]);
      }
      return r;
    } catch (Exception e) {
      return new String[0];
    }
  }

  /** The values (fields after the two keys) of the first row of sec matching key1 k1[a] and key2 k2[b], a and b in order; null when none. */
  private String[] lookup(Trans t, String sec, String[] k1, String[] k2)
  {
    String[][] rows = t.rows(sec);
    for (int a = 0; a < k1.length; a++) {
      // Empty keys, such as an unknown sender or no partner, are skipped.
      if (k1[a] == null || k1[a].length() == 0) continue;
      for (int b = 0; b < k2.length; b++) {
        if (k2[b] == null || k2[b].length() == 0) continue;
        for (int i = 0; i < rows.length; i++) {
          // An empty key1 in a row counts as "def". Rows with only one field never match.
          String key1 = rows[i][0].trim().length() == 0 ? "def" : rows[i][0].trim();
          if (rows[i].length > 1 && key1.equals(k1[a]) && rows[i][1].trim().equals(k2[b]))
            return Arrays.copyOfRange(rows[i], 2, rows[i].length);
        }
      }
    }
    return null;
  }

  /** A file name from a name spec: Io.setUniqueName with the Io from initSeq, else the original name, a time and a count. */
  private String uniqueName(String file, String origName, String spec)
  {
    if (io != null) {
      String n = io.setUniqueName(file, origName, spec);
      if (n != null && n.length() > 0) return n;
    }
    // Without an Io, or when it gives no name, the name is the original base name, the time to the
    // second and a per-instance count. The count keeps two names made in the same second apart.
    return new File(origName == null ? file : origName).getName() + "_" + getDate("yyMMddHHmmss") + "_" + (++nameCount);
  }

  private static String extension(String name)
  {
    String n = new File(name).getName();
    int i = n.lastIndexOf('.');
    return i < 0 ? "" : n.substring(i + 1).toLowerCase();
  }

  /** The local name of the first element of xml. */
  private static String root(String xml)
  {
    Matcher m = Pattern.compile("<([A-Za-z_][\\w.:-]*)").matcher(xml);
    if (!m.find()) return "";
    String n = m.group(1);
    // A namespace prefix is dropped: "ns:Order" gives "Order".
    return n.substring(n.lastIndexOf(':') + 1);
  }

  /** The text of the first element named name (any prefix) in xml, entities decoded. */
  private static String xmlValue(String xml, String name)
  {
    // Only the text up to the first '<' after the start tag is taken, so an element holding child
    // elements gives only its leading text.
    Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + Pattern.quote(name.trim()) + "(?:\\s[^>]*)?>([^<]*)").matcher(xml);
    if (!m.find()) return "";
    String v = m.group(1).trim();
    byte[] b = new Xml().rmEscape(v.getBytes(StandardCharsets.UTF_8));
    return b == null ? v : new String(b, StandardCharsets.UTF_8);
  }

  // ------------------------------------------------------------------------------------------
  // directory listing

  /** Writes into column 0 of fv up to max names of the files in dir matching pattern, oldest first, skipping names that end in a skip entry (digits may follow it). */
  public void sortCtrl(String dir, String pattern, String[] skip, int max, FileVect fv)
  {
    try {
      File[] fs = new File(dir == null || dir.length() == 0 ? "." : dir).listFiles();
      if (fs == null) return;
      NameFilter nf = new NameFilter();
      String pat = pattern == null || pattern.length() == 0 ? "*" : pattern;
      Pattern[] sp = new Pattern[skip == null ? 0 : skip.length];
      for (int k = 0; k < sp.length; k++)
        if (skip[k] != null && skip[k].length() > 0) sp[k] = Pattern.compile(".*" + Pattern.quote(skip[k]) + "\\d*");
      Vector v = new Vector();
      for (int i = 0; i < fs.length; i++) {
        String n = fs[i].getName();
        boolean skipped = false;
        for (int k = 0; k < sp.length; k++)
          skipped |= sp[k] != null && sp[k].matcher(n).matches();
        if (fs[i].isFile() && !skipped && nf.match(n, pat, false)) v.addElement(fs[i]);
      }
      File[] a = new File[v.size()];
      v.copyInto(a);
      Arrays.sort(a, new Comparator()
      {
        public int compare(Object x, Object y)
        {
          // Times are compared by sign rather than by casting the long difference to int. Equal
          // times fall back to the name.
          long d = ((File) x).lastModified() - ((File) y).lastModified();
          return d != 0 ? (d < 0 ? -1 : 1) : ((File) x).getName().compareTo(((File) y).getName());
        }
      });
      // max <= 0 lists every matching file.
      for (int i = 0; i < a.length && (max <= 0 || i < max); i++) fv.write(a[i].getName(), 0);
    } catch (Exception e) {
    }
  }

  // ------------------------------------------------------------------------------------------
  // the envelope scanner

  /** The header of one interchange: its position and delimiters (-1 when there is none). */
  private static class Dl
  {
    boolean x12, una;
    /**
     * sub and rel are -1 when there is none. EDIFACT always has a sub; X12 found from a GS has
     * none.
     */
    int pos, elem, sub = -1, term, rel = -1;
  }

  /** An interchange, or a stretch of bytes outside any interchange (dl null). */
  private static class Part
  {
    Dl dl;
    int start, end;
    Vector segs = new Vector(); // int[] {start, end of content, end after terminator and CR/LF}
    Vector tags = new Vector();
    /**
     * err stays null for a well-formed interchange and for gaps.
     */
    String err = null, ctrl = "";
  }

  /** d as interchanges and the bytes between them, in order. */
  private Vector parts(byte[] d)
  {
    Vector v = new Vector();
    int pos = 0;
    while (pos < d.length) {
      Dl dl = findHeader(d, pos);
      // Bytes before the next header, or up to the end of d when there is none, form a gap part.
      int end = dl == null ? d.length : dl.pos;
      if (end > pos) {
        Part gap = new Part();
        gap.start = pos;
        gap.end = end;
        v.addElement(gap);
      }
      if (dl == null) break;
      Part p = parse(d, dl);
      v.addElement(p);
      // parse always takes at least the header segment, so p.end is past dl.pos and the loop moves
      // forward.
      pos = p.end;
    }
    return v;
  }

  /** The first interchange header at or after from; null when there is none. */
  private Dl findHeader(byte[] d, int from)
  {
    // A header needs at least four bytes.
    for (int i = from; i + 3 < d.length; i++) {
      Dl dl = header(d, i);
      if (dl != null) return dl;
    }
    return null;
  }

  /** The interchange header (ISA, UNA, or UNB with default delimiters) at i; null when there is none. */
  private Dl header(byte[] d, int i)
  {
    Dl dl = new Dl();
    dl.pos = i;
    if (at(d, i, "ISA") && i + 3 < d.length) {
      dl.x12 = true;
      dl.elem = d[i + 3] & 0xff;
      // The ISA separator cannot be a letter, digit or blank, so text that merely starts with
      // "ISA" is not taken as a header.
      if (Character.isLetterOrDigit(dl.elem) || blank(d[i + 3])) return null;
      int n = 0, q = i + 3;
      // ISA16 must appear within 200 bytes. The component separator is the byte after the 16th
      // separator, and the terminator is the byte after that.
      for (; q < d.length && q < i + 200; q++)
        if ((d[q] & 0xff) == dl.elem && ++n == 16) break;
      // q + 2 must lie inside d so both bytes can be read.
      if (n < 16 || q + 2 >= d.length) return null;
      dl.sub = d[q + 1] & 0xff;
      dl.term = d[q + 2] & 0xff;
      return dl;
    }
    if (at(d, i, "UNA") && i + 8 < d.length) {
      // The UNA is 9 bytes. CR/LF may come between it and the UNB, and a UNB must follow for this
      // to count as a header.
      int j = i + 9;
      while (j < d.length && crlf(d[j])) j++;
      if (!at(d, j, "UNB")) return null;
      dl.una = true;
      dl.sub = d[i + 3] & 0xff;
      dl.elem = d[i + 4] & 0xff;
      // A blank in the release position of the UNA means there is no release character.
      dl.rel = d[i + 6] == ' ' ? -1 : d[i + 6] & 0xff;
      dl.term = d[i + 8] & 0xff;
      return dl;
    }
    // Without a UNA, only a UNB with default delimiters counts: four letters of the syntax id,
    // then ':'.
    if (at(d, i, "UNB+") && i + 8 < d.length && d[i + 8] == ':') {
      for (int k = i + 4; k < i + 8; k++)
        if (!Character.isLetter(d[k] & 0xff)) return null;
      dl.sub = ':';
      dl.elem = '+';
      dl.rel = '?';
      dl.term = '\'';
      return dl;
    }
    return null;
  }

  /** The header of data starting with a GS segment at i (no ISA); null when it does not. */
  private Dl gsHeader(byte[] d, int i)
  {
    if (!at(d, i, "GS") || i + 2 >= d.length) return null;
    Dl dl = new Dl();
    dl.pos = i;
    dl.x12 = true;
    dl.elem = d[i + 2] & 0xff;
    if (Character.isLetterOrDigit(dl.elem) || blank(d[i + 2])) return null;
    int n = 0, q = i + 2;
    // The version GS08 starts after the 8th separator. The run of letters and digits there is the
    // version, and the byte after it is the terminator.
    for (; q < d.length && n < 8; q++)
      if ((d[q] & 0xff) == dl.elem) n++;
    // q is past the 8th separator; GS08, the version, runs to the terminator
    while (q < d.length && Character.isLetterOrDigit(d[q] & 0xff)) q++;
    if (n < 8 || q >= d.length) return null;
    dl.term = d[q] & 0xff;
    return dl;
  }

  /** The interchange with header dl: its segments up to the trailer, the next header or the end of d. */
  private Part parse(byte[] d, Dl dl)
  {
    int h = dl.pos;
    Part p = new Part();
    p.dl = dl;
    p.start = h;
    int pos = h;
    if (dl.una) {
      pos = h + 9;
      while (pos < d.length && crlf(d[pos])) pos++;
      // The UNA is a segment of its own: content h..h+8, and its 9th byte plus any CR/LF as the
      // terminator.
      p.segs.addElement(new int[] {h, h + 8, pos});
      p.tags.addElement("UNA");
    }
    String trailer = dl.x12 ? "IEA" : "UNZ";
    int[] last = null;
    while (pos < d.length && last == null) {
      // Once the header segment is in, a new header before the trailer ends this interchange and
      // starts the next part.
      if (p.segs.size() > (dl.una ? 1 : 0) && header(d, pos) != null) break;
      int e = segEnd(d, pos, dl), t = e;
      // A segment that reaches the end of d with no terminator keeps t = e = d.length, so its
      // terminator range is empty.
      if (e < d.length) {
        t = e + 1;
        while (t < d.length && crlf(d[t])) t++;
      } else if (blank(d, pos, e)) {
        break;
      }
      int[] s = {pos, e, t};
      String tag = tag(d, s, dl);
      p.segs.addElement(s);
      p.tags.addElement(tag);
      // The trailer ends the interchange; bytes after it start a new part.
      if (tag.equals(trailer)) last = s;
      pos = t;
    }
    p.end = pos;
    check(d, p, last);
    return p;
  }

  /** Sets the control number of p and, when the trailer is missing or does not match, its error. */
  private void check(byte[] d, Part p, int[] last)
  {
    Dl dl = p.dl;
    // With a UNA, the UNB is the second segment.
    int hi = dl.una ? 1 : 0;
    String[] hd = fields(d, (int[]) p.segs.elementAt(hi), dl);
    // ISA13, or the first component of UNB05, is the interchange control number.
    p.ctrl = dl.x12 ? at(hd, 13).trim() : comp(at(hd, 5), 0, dl);
    String what = (dl.x12 ? "X12" : "EDIFACT") + " interchange " + p.ctrl + " at byte " + p.start;
    if (last == null) {
      p.err = what + " has no " + (dl.x12 ? "IEA" : "UNZ") + " trailer";
      return;
    }
    int groups = 0, ung = 0, unh = 0;
    for (int k = 0; k < p.tags.size(); k++) {
      String t = (String) p.tags.elementAt(k);
      if (t.equals("GS")) groups++;
      if (t.equals("UNG")) ung++;
      if (t.equals("UNH")) unh++;
    }
    // EDIFACT trailers count groups when there are UNG segments, else messages.
    int count = dl.x12 ? groups : ung > 0 ? ung : unh;
    String[] tr = fields(d, last, dl);
    String tctrl = dl.x12 ? at(tr, 2).trim() : comp(at(tr, 2), 0, dl);
    String tcount = dl.x12 ? at(tr, 1).trim() : comp(at(tr, 1), 0, dl);
    // The control number is checked before the count, and only the first mismatch is reported.
    if (!tctrl.equals(p.ctrl))
      p.err = what + ": trailer control number " + tctrl + " does not match";
    else if (!tcount.equals(Integer.toString(count)))
      p.err = what + ": trailer count " + tcount + " does not match " + count;
  }

  /** Index of the segment terminator at or after i (released terminators skipped), or d.length. */
  private static int segEnd(byte[] d, int i, Dl dl)
  {
    for (; i < d.length; i++) {
      int b = d[i] & 0xff;
      // A release character hides the next byte, so a released terminator does not end the
      // segment.
      if (b == dl.rel) i++;
      else if (b == dl.term) return i;
    }
    return d.length;
  }

  /** The tag of segment s: its text up to the first element or component separator, trimmed. */
  private static String tag(byte[] d, int[] s, Dl dl)
  {
    int i = s[0];
    while (i < s[1] && (d[i] & 0xff) != dl.elem && (d[i] & 0xff) != dl.sub) i++;
    return new String(d, s[0], i - s[0], L1).trim();
  }

  /** The elements of segment s as raw text (release characters kept). */
  private static String[] fields(byte[] d, int[] s, Dl dl)
  {
    return split(new String(d, s[0], s[1] - s[0], L1), dl.elem, dl.rel);
  }

  /** The message type in the fields f of an ST (ST01) or UNH (UNH02) segment. */
  private static String msgType(String tag, String[] f, Dl dl)
  {
    return tag.equals("ST") ? at(f, 1).trim() : comp(at(f, 2), 0, dl);
  }

  /** Component n of element e, release characters removed and trimmed; "" when missing. */
  private static String comp(String e, int n, Dl dl)
  {
    // Without a component separator, as for X12 found from a GS, the element is one component.
    String[] c = dl.sub < 0 ? new String[] {e} : split(e, dl.sub, dl.rel);
    return n < c.length ? unrelease(c[n], dl.rel).trim() : "";
  }

  private static String[] split(String s, int sep, int rel)
  {
    Vector v = new Vector();
    int a = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A released character stays in the field along with its release character; unrelease
      // removes the release character later.
      if (c == rel) {
        i++;
      } else if (c == sep) {
        v.addElement(s.substring(a, i));
        a = i + 1;
      }
    }
    // The text after the last separator is always a field, so n separators give n+1 fields and ""
    // gives one empty field.
    v.addElement(s.substring(a));
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  private static String unrelease(String s, int rel)
  {
    if (rel < 0 || s.indexOf(rel) < 0) return s;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      // A trailing release character with nothing after it is kept.
      if (s.charAt(i) == rel && i + 1 < s.length()) i++;
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /** A UNB party element "id:qualifier..." with id and qualifier replaced when given. */
  private static String party(String el, byte[] id, byte[] q, int sub)
  {
    String[] c = split(el, sub, '?');
    // A qualifier given for an element that has none adds the second component.
    if (c.length < 2 && q.length > 0) c = new String[] {c[0], ""};
    if (id.length > 0) c[0] = new String(id, L1);
    if (q.length > 0) c[1] = new String(q, L1);
    return UTIL.appnd(c, ch(sub));
  }

  /** v space padded or cut to w characters; old when v is empty. */
  private static String fixed(byte[] v, String old, int w)
  {
    // The result is cut to w, so a longer value is truncated.
    return v.length == 0 ? old : UTIL.padStr(new String(v, L1), w).substring(0, w);
  }

  /** a[i], or byte[0] when it is missing. */
  private static byte[] at(byte[][] a, int i)
  {
    return a != null && i < a.length && a[i] != null ? a[i] : new byte[0];
  }

  // ------------------------------------------------------------------------------------------
  // small helpers

  private static boolean at(byte[] d, int i, String s)
  {
    if (i < 0 || i + s.length() > d.length) return false;
    for (int k = 0; k < s.length(); k++)
      if (d[i + k] != s.charAt(k)) return false;
    return true;
  }

  private static String at(String[] f, int n)
  {
    return n < f.length && f[n] != null ? f[n] : "";
  }

  private static String ch(int b)
  {
    return b < 0 ? "" : String.valueOf((char) b);
  }

  private static byte[] bytes(String s)
  {
    return s.getBytes(L1);
  }

  private static boolean crlf(byte b)
  {
    return b == 10 || b == 13;
  }

  private static boolean blank(byte b)
  {
    // All control bytes and the space count as blank.
    return (b & 0xff) <= 32;
  }

  private static boolean blank(byte[] d, int from, int to)
  {
    for (int i = from; i < to; i++)
      if (!blank(d[i])) return false;
    return true;
  }

  private static Vector[] vectors(int n)
  {
    Vector[] v = new Vector[n];
    for (int i = 0; i < n; i++) v[i] = new Vector();
    return v;
  }

  // the whole file, or null when it is not there
  private static byte[] readAll(String file)
  {
    // A null path, a missing file or a directory gives null. A file that exists but cannot be read
    // gives byte[0] through readBytes.
    return file != null && new File(file).isFile() ? Base64.readBytes(new File(file)) : null;
  }
}
