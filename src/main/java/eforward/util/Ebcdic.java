package eforward.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Converts files between EBCDIC and ASCII, byte by byte through a 256-entry table.
 * <p>
 * The table maps each EBCDIC byte to its ASCII (Latin-1) byte. The default is code page IBM037 (EBCDIC
 * 0x15 and 0x25 both give LF; LF gives 0x15). A map argument names either
 * <ul>
 * <li>an existing file whose numbers (decimal or 0x hex, split by blanks, commas or lines, '#'
 * starts a comment) change the default table: a plain number sets the next entry, starting at
 * EBCDIC 0, and an ebcdic=ascii pair sets that one entry; or</li>
 * <li>a Java charset name (e.g. "IBM1047") that replaces IBM037.</li>
 * </ul>
 * ASCII to EBCDIC uses the inverse table (the lowest EBCDIC byte wins; ASCII bytes with no EBCDIC
 * byte become the EBCDIC '?'). When a conversion fails, out is written as an unchanged copy of in.
 */
public class Ebcdic
{
  public Ebcdic(Util u)
  {
  }

  /**
   * True when the file starts with ISA, UNA or UNB in EBCDIC, or when its top holds over twice as
   * many EBCDIC letters and digits as ASCII ones.
   */
  public boolean isEbcdic(String file)
  {
    FileTypes ft = new FileTypes();
    byte[] t = ft.readTop(file);
    if (ft.isEbcdicEdi(t)) return true;
    int e = 0, a = 0;
    for (int i = 0; i < t.length; i++) {
      int b = t[i] & 0xff;
      int lo = b & 0x0f;
      // EBCDIC digits are F0-F9. EBCDIC letters lie in 81-E9 with a low nibble of 1-9, leaving out
      // the B0 row; none of these overlap ASCII letters or digits.
      if (b >= 0xf0 && b <= 0xf9) e++;
      else if (b >= 0x81 && b <= 0xe9 && (b & 0xf0) != 0xb0 && lo >= 1 && lo <= 9) e++;
      else if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) a++;
    }
    // e > 0 keeps a file with neither kind of character from counting as EBCDIC.
    return e > 0 && e > 2 * a;
  }

  public void toAsci(String in, String out, String map)
  {
    try {
      convert(in, out, table(map));
    } catch (Exception ex) {
      // Any failure, including an unknown charset name or a bad number in a map file, leaves out
      // as a plain copy of in.
      copy(in, out);
    }
  }

  public void toEbcdic(String in, String out, String map)
  {
    try {
      convert(in, out, invert(table(map)));
    } catch (Exception ex) {
      copy(in, out);
    }
  }

  public void toEbcdic(String in, String out)
  {
    toEbcdic(in, out, "");
  }

  private void convert(String in, String out, byte[] tab) throws Exception
  {
    byte[] b = Files.readAllBytes(new File(in).toPath());
    // The table is applied in place. The & 0xff turns the signed byte into an index 0..255.
    for (int i = 0; i < b.length; i++) b[i] = tab[b[i] & 0xff];
    Files.write(new File(out).toPath(), b);
  }

  private void copy(String in, String out)
  {
    try {
      Files.copy(new File(in).toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception ex) {
      // When even the copy fails, out is created empty if it does not exist yet.
      try { new File(out).createNewFile(); } catch (Exception e) {}
    }
  }

  // EBCDIC -> ASCII table for map ("" or null: IBM037)
  private byte[] table(String map) throws Exception
  {
    boolean isFile = map != null && map.length() > 0 && new File(map).isFile();
    String cs = map == null || map.length() == 0 || isFile ? "IBM037" : map;
    byte[] all = new byte[256];
    for (int i = 0; i < 256; i++) all[i] = (byte) i;
    // Decoding all 256 byte values at once gives the character of each EBCDIC byte, in byte order.
    String s = new String(all, Charset.forName(cs));
    byte[] tab = new byte[256];
    for (int i = 0; i < 256; i++) {
      // Characters outside Latin-1, or positions a short decode leaves out, map to ASCII '?'.
      char c = i < s.length() ? s.charAt(i) : '?';
      tab[i] = (byte) (c < 256 ? c : '?');
    }
    // A map file is applied on top of the IBM037 table, so entries it does not set keep their
    // default.
    if (isFile) readMap(map, tab);
    return tab;
  }

  private void readMap(String map, byte[] tab) throws Exception
  {
    BufferedReader r = new BufferedReader(new FileReader(map));
    try {
      int next = 0;
      String line;
      while ((line = r.readLine()) != null) {
        int c = line.indexOf('#');
        if (c >= 0) line = line.substring(0, c);
        String[] w = line.trim().split("[\\s,;]+");
        for (int i = 0; i < w.length; i++) {
          if (w[i].length() == 0) continue;
          int e = w[i].indexOf('=');
          // A pair does not move the position of plain numbers. Plain numbers after the 256th are
          // ignored.
          if (e >= 0) tab[num(w[i].substring(0, e))] = (byte) num(w[i].substring(e + 1));
          else if (next < 256) tab[next++] = (byte) num(w[i]);
        }
      }
    } finally {
      r.close();
    }
  }

  private int num(String s)
  {
    s = s.trim().toLowerCase();
    int v = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    // An out-of-range value throws, which makes the whole conversion fall back to a copy.
    if (v < 0 || v > 255) throw new NumberFormatException(s);
    return v;
  }

  private byte[] invert(byte[] tab)
  {
    byte[] inv = new byte[256];
    boolean[] set = new boolean[256];
    for (int e = 0; e < 256; e++) {
      int a = tab[e] & 0xff;
      // Lower EBCDIC bytes come first, so the first one found for an ASCII byte wins.
      if (!set[a]) {
        inv[a] = (byte) e;
        set[a] = true;
      }
    }
    for (int a = 0; a < 256; a++) {
      if (!set[a]) inv[a] = (byte) 0x6f;
    }
    return inv;
  }
}
