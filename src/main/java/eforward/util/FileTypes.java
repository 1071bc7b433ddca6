package eforward.util;

import java.io.FileInputStream;

/**
 * Tells the kind of a file from its first bytes. Type numbers:
 * <pre>
 *   0  X12 interchange, "ISA" at byte 0                       (.edi)
 *   1  HDR record file: "HDR" then a delimiter byte           (.cmr)
 *   2  EDIFACT, "UNA" or "UNB" (after any BOM or blanks)      (.edf)
 *   3  EBCDIC EDI: ISA, UNA or UNB in EBCDIC at byte 0
 *   4  other X12: ISA after a BOM or blanks, or a group (GS) or set (ST) without ISA   (.edi)
 *   7  XML with an "&lt;?xml" declaration                      (.xml)
 *   8  XML without a declaration (first mark-up is a tag or comment)   (.xml)
 *   9  text, empty or missing file, or anything else
 *  10  zip, 11 gzip, 12 pdf, 19 other binary (a NUL byte, or over 10% control bytes)
 * </pre>
 * Only the content is examined.
 */
public class FileTypes
{
  private static final int TOP = 1024;
  private int type = 9;

  public FileTypes()
  {
  }

  public FileTypes(String file, String name)
  {
    type = getType(file, name);
  }

  /** The type found by the constructor (9 when none was examined). */
  public int getTypeNumber()
  {
    return type;
  }

  public int getType(String file, String name)
  {
    byte[] t = readTop(file);
    // Binary signatures are tested first, so a zip, gzip or pdf is never taken for EDI or text.
    if (starts(t, 0, new byte[] {'P', 'K', 3, 4})) return 10;
    if (starts(t, 0, new byte[] {(byte) 0x1f, (byte) 0x8b})) return 11;
    if (starts(t, 0, "%PDF".getBytes())) return 12;
    // Only ISA exactly at byte 0 gives 0; ISA after a BOM or blanks falls through to type 4.
    if (isX12(t)) return 0;
    if (starts(t, 0, "HDR".getBytes()) && t.length > 3 && !Character.isLetterOrDigit(t[3])) return 1;
    // EBCDIC is tested before skip, which only knows ASCII blanks and the UTF-8 BOM.
    if (isEbcdicEdi(t)) return 3;
    int s = skip(t);
    if (isEdifact(cut(t, s))) return 2;
    if (starts(t, s, "ISA".getBytes()) || seg(t, s, "GS") || seg(t, s, "ST")) return 4;
    // The strict test comes first, so a declared document is always 7, never 8.
    if (isXml(t, false)) return 7;
    if (isXml(t, true)) return 8;
    int ctl = 0;
    for (int i = 0; i < t.length; i++) {
      int b = t[i] & 0xff;
      if (b == 0) return 19;
      if ((b < 32 && b != '\t' && b != '\n' && b != '\r' && b != '\f') || b == 127) ctl++;
    }
    // 103 control bytes in 1024 give 1030 > 1024, so 19; an empty top gives 0 > 0, false, so 9.
    return ctl * 10 > t.length ? 19 : 9;
  }

  public boolean isX12(byte[] top)
  {
    return starts(top, 0, "ISA".getBytes());
  }

  public boolean isEdifact(byte[] top)
  {
    return starts(top, 0, "UNA".getBytes()) || starts(top, 0, "UNB".getBytes());
  }

  /** True when the top starts with ISA, UNA or UNB in EBCDIC. */
  boolean isEbcdicEdi(byte[] top)
  {
    return starts(top, 0, new byte[] {(byte) 0xc9, (byte) 0xe2, (byte) 0xc1})
        || starts(top, 0, new byte[] {(byte) 0xe4, (byte) 0xd5, (byte) 0xc1})
        || starts(top, 0, new byte[] {(byte) 0xe4, (byte) 0xd5, (byte) 0xc2});
  }

  /**
   * True when the top, after any BOM and blanks, starts with an XML declaration; when lenient, also
   * when it starts with a tag, comment or doctype ("&lt;" then a letter, '_' or '!').
   */
  public boolean isXml(byte[] top, boolean lenient)
  {
    int s = skip(top);
    if (starts(top, s, "<?xml".getBytes())) return true;
    // The s + 1 bound keeps top[s + 1] in range when '<' is the last byte read.
    if (!lenient || !starts(top, s, "<".getBytes()) || s + 1 >= top.length) return false;
    byte c = top[s + 1];
    return Character.isLetter(c) || c == '_' || c == '!';
  }

  /** True when the file starts with the zip magic PK\3\4, whatever its name. */
  public boolean isZip(String path)
  {
    return starts(readTop(path), 0, new byte[] {'P', 'K', 3, 4});
  }

  /** The first 1024 bytes of the file (fewer when it is shorter); byte[0] when it cannot be read. */
  public byte[] readTop(String path)
  {
    return readTop(path, TOP);
  }

  /** The first n bytes of the file (fewer when it is shorter); byte[0] when it cannot be read. */
  byte[] readTop(String path, int n)
  {
    FileInputStream in = null;
    try {
      in = new FileInputStream(path);
      // Reads until n bytes or end of file, so a short file gives a shorter array.
      return in.readNBytes(n);
    } catch (Exception e) {
      return new byte[0];
    } finally {
      try { if (in != null) in.close(); } catch (Exception e) {}
    }
  }

  private boolean starts(byte[] b, int off, byte[] tag)
  {
    return new Array().isEqual(b, off, tag.length, tag, 0);
  }

  // a segment tag followed by an element separator (not a letter, digit or blank)
  private boolean seg(byte[] b, int off, String tag)
  {
    int n = off + tag.length();
    // The length test keeps b[n] in range; "GSX" or "GS " is no segment.
    return starts(b, off, tag.getBytes()) && b.length > n
        && !Character.isLetterOrDigit(b[n]) && !Character.isWhitespace(b[n]);
  }

  // index after a UTF-8 BOM and leading blanks
  private int skip(byte[] b)
  {
    if (b == null) return 0;
    int i = starts(b, 0, new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}) ? 3 : 0;
    while (i < b.length && (b[i] == ' ' || b[i] == '\t' || b[i] == '\r' || b[i] == '\n')) i++;
    return i;
  }

  private byte[] cut(byte[] b, int s)
  {
    return new Array().subarray(b, s, b.length);
  }
}
