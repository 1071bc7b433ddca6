package eforward.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Standard Base64 (A-Z a-z 0-9 + /, '=' padding) for files, plus whole-file byte reads and writes.
 */
public class Base64
{
  /** The Base64 text of b, without line breaks. */
  public static char[] encode(byte[] b)
  {
    if (b == null) return new char[0];
    return java.util.Base64.getEncoder().encodeToString(b).toCharArray();
  }

  /**
   * Decodes the Base64 text in inFile (whitespace ignored) into outFile. Returns false, leaving no
   * outFile, when the text is not valid Base64.
   */
  public static boolean decode(String inFile, String outFile)
  {
    File out = new File(outFile == null ? "" : outFile);
    try {
      byte[] in = Files.readAllBytes(new File(inFile).toPath());
      StringBuffer sb = new StringBuffer(in.length);
      for (int i = 0; i < in.length; i++) {
        // Each byte is taken as one Latin-1 character, so the decoder sees the file text byte for
        // byte.
        char c = (char) (in[i] & 0xff);
        if (c != ' ' && c != '\t' && c != '\r' && c != '\n') sb.append(c);
      }
      // Padding is required, so the text without whitespace must be a multiple of 4 characters.
      // Otherwise no outFile is left.
      if (sb.length() % 4 != 0) {
        out.delete();
        return false;
      }
      byte[] b = java.util.Base64.getDecoder().decode(sb.toString());
      if (writeBytes(out, b)) return true;
    } catch (Exception e) {
      // not readable or not Base64
    }
    // Reached after a read, decode or write failure; any partial or old outFile is removed.
    out.delete();
    return false;
  }

  /** The whole file, or byte[0] when it cannot be read. */
  public static byte[] readBytes(File f)
  {
    try {
      return Files.readAllBytes(f.toPath());
    } catch (Exception e) {
      return new byte[0];
    }
  }

  /** Overwrites f with b. */
  public static boolean writeBytes(File f, byte[] b)
  {
    try {
      FileOutputStream o = new FileOutputStream(f);
      try {
        if (b != null) o.write(b);
      } finally {
        o.close();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Overwrites f with c in lines of lineLen characters, each ended by CRLF; lineLen<=0 is one line. */
  public static boolean writeChars(File f, char[] c, int lineLen)
  {
    if (c == null) c = new char[0];
    // With lineLen <= 0, n covers the whole text, so one line is written. The max with 1 keeps n
    // from being 0, which would divide by zero below; empty text still writes no line.
    int n = lineLen <= 0 ? Math.max(c.length, 1) : lineLen;
    StringBuffer sb = new StringBuffer(c.length + c.length / n * 2 + 2);
    for (int i = 0; i < c.length; i += n) {
      sb.append(c, i, Math.min(n, c.length - i)).append("\r\n");
    }
    // Base64 text is ASCII, so Latin-1 writes exactly one byte per character.
    return writeBytes(f, sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }
}
