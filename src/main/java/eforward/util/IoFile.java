package eforward.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file opened for reading line by line (Io.openIoFile, Io.readLineFile and Io's other line
 * readers). A line ends at LF, CR LF or a lone CR.
 */
public class IoFile
{
  private InputStream in;

  IoFile(String file) throws IOException
  {
    in = new BufferedInputStream(new FileInputStream(file));
  }

  /** The next line as {text, terminator}; the terminator is empty for an unterminated last line. Null at the end. */
  byte[][] next() throws IOException
  {
    if (in == null) return null;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0) {
      if (c == '\n') return new byte[][] {b.toByteArray(), {'\n'}};
      if (c == '\r') {
        // One byte of look-ahead, so that a lone CR does not swallow the first byte of the next
        // line.
        in.mark(1);
        if (in.read() == '\n') return new byte[][] {b.toByteArray(), {'\r', '\n'}};
        in.reset();
        return new byte[][] {b.toByteArray(), {'\r'}};
      }
      b.write(c);
    }
    // A file that ends with a terminator yields no extra empty line.
    if (b.size() == 0) return null;
    return new byte[][] {b.toByteArray(), new byte[0]};
  }

  public void close()
  {
    try {
      if (in != null) in.close();
    } catch (IOException e) {
    }
    in = null;
  }
}
