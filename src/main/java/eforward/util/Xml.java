package eforward.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Lays out an XML file for viewing, one element to a line, indented by nesting depth.
 * <p>
 * getElemRefsArray splits the file into tokens with a small hand-written tokenizer and stores them
 * in vector 0 of a ListVect, each record a type byte followed by the raw token bytes:
 * 'S' start tag, 'E' end tag, 'M' empty element, 'T' text or CDATA, 'O' other markup (comment,
 * processing instruction, DOCTYPE). formatb turns them into display lines in vector 1. Entities are
 * left as they are; rmEscape decodes them for display.
 */
public class Xml
{
  private static int seq = 0;

  /**
   * Tokenizes xmlFile into vector 0 of a new two-vector ListVect stored under workDir. max &gt; 0
   * limits the number of tokens read (0 = the whole file). Never null; empty when the file cannot
   * be read.
   */
  public ListVect getElemRefsArray(String xmlFile, String workDir, int max)
  {
    ListVect lst = new ListVect();
    synchronized (Xml.class) {
      // The lock keeps seq++ atomic, so two lists created in the same millisecond still get
      // different names.
      lst.create(workDir + "xml_" + System.currentTimeMillis() + "_" + (seq++) + "_lst", 2);
    }
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(xmlFile));
      ByteArrayOutputStream tok = new ByteArrayOutputStream();
      int n = 0;
      int c = in.read();
      // max counts stored tokens only; skipped blank runs do not count.
      while (c != -1 && (max <= 0 || n < max)) {
        tok.reset();
        char type;
        if (c != '<') {
          type = 'T';
          while (c != -1 && c != '<') {
            tok.write(c);
            c = in.read();
          }
        } else {
          tok.write(c);
          type = markup(in, tok);
          c = in.read();
        }
        byte[] t = trim(tok.toByteArray());
        // Skipped without reading ahead, since c already holds the first byte of the next token.
        // Markup never trims to empty because it keeps its '<'.
        if (t.length == 0) continue; // only blanks between tags (mark-up always holds its '<')
        byte[] r = new byte[t.length + 1];
        r[0] = (byte) type;
        System.arraycopy(t, 0, r, 1, t.length);
        lst.write(r, 0, r.length, 0);
        n++;
      }
    } catch (Exception e) {
    } finally {
      try { if (in != null) in.close(); } catch (Exception e) {}
    }
    return lst;
  }

  /**
   * Fills vector 1 of lst with the display lines of the tokens in vector 0, each ending with LF.
   * level is the starting indent (two spaces a level). A start tag directly followed by its end
   * tag, or by one text and its end tag, stays on one line.
   */
  public void formatb(ListVect lst, String name, String workDir, int level)
  {
    if (lst == null) return;
    int depth = Math.max(level, 0);
    int n = lst.size(0);
    for (int i = 0; i < n; i++) {
      byte[] t = lst.read(i, 0);
      if (t.length == 0) continue;
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      if (t[0] == 'E') {
        // Decremented before printing so the end tag lines up with its start tag. It is clamped at
        // 0 for unbalanced input.
        depth = Math.max(depth - 1, 0);
        line.write(t, 1, t.length - 1);
      } else if (t[0] == 'S') {
        line.write(t, 1, t.length - 1);
        byte[] t1 = lst.read(i + 1, 0);
        // The third token is read only after a text, so <a>, x, </a> become the single line
        // <a>x</a>.
        byte[] t2 = type(t1) == 'T' ? lst.read(i + 2, 0) : new byte[0];
        if (type(t1) == 'E') {
          line.write(t1, 1, t1.length - 1);
          i++;
        } else if (type(t2) == 'E') {
          line.write(t1, 1, t1.length - 1);
          line.write(t2, 1, t2.length - 1);
          i += 2;
        } else {
          // A start tag that opens a block is printed at the current depth and indents what
          // follows. continue keeps it from being written twice.
          put(lst, depth++, line.toByteArray());
          continue;
        }
      } else {
        line.write(t, 1, t.length - 1);
      }
      put(lst, depth, line.toByteArray());
    }
  }

  /** Decodes &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and numeric references; other bytes are unchanged. */
  public byte[] rmEscape(byte[] b)
  {
    if (b == null) return b;
    ByteArrayOutputStream o = new ByteArrayOutputStream(b.length);
    for (int i = 0; i < b.length; i++) {
      int semi = -1;
      if (b[i] == '&') {
        // The ';' must come within 11 bytes of '&', so names of up to 10 characters, e.g.
        // "#x1F600", are decoded. An unmatched '&' is copied and scanning resumes at the next
        // byte.
        for (int j = i + 1; j < b.length && j < i + 12; j++) {
          if (b[j] == ';') {
            semi = j;
            break;
          }
        }
      }
      byte[] d = semi < 0 ? null : entity(new String(b, i + 1, semi - i - 1));
      if (d == null) {
        o.write(b[i]);
      } else {
        o.write(d, 0, d.length);
        // The loop's i++ then steps past the ';'.
        i = semi;
      }
    }
    return o.toByteArray();
  }

  // The bytes an entity name stands for (UTF-8 for numeric ones), or null when it is not one.
  private static byte[] entity(String e)
  {
    if (e.equals("lt")) return new byte[] {'<'};
    if (e.equals("gt")) return new byte[] {'>'};
    if (e.equals("amp")) return new byte[] {'&'};
    if (e.equals("quot")) return new byte[] {'"'};
    if (e.equals("apos")) return new byte[] {'\''};
    if (!e.startsWith("#")) return null;
    try {
      int cp = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16)
          : Integer.parseInt(e.substring(1));
      // E.g. "#233" gives code point 233, written as the two UTF-8 bytes C3 A9. An out-of-range
      // code point or unparsable number throws and yields null, so the reference is kept as
      // written.
      return new String(Character.toChars(cp)).getBytes("UTF-8");
    } catch (Exception ex) {
      return null;
    }
  }

  // Reads the rest of a markup token after '<' into tok and returns its type.
  private static char markup(InputStream in, ByteArrayOutputStream tok) throws Exception
  {
    int c = in.read();
    // A '<' at end of file stays a one-byte text token.
    if (c == -1) return 'T';
    tok.write(c);
    if (c == '?') return until(in, tok, "?>", 'O');
    if (c == '/') return until(in, tok, ">", 'E');
    if (c == '!') {
      String s = peekInto(in, tok, 2);
      if (s.equals("--")) return until(in, tok, "-->", 'O');
      s += peekInto(in, tok, 5);
      // Seven bytes after "<!" in all ("--" plus five). CDATA is typed 'T', so formatb treats it
      // like text.
      if (s.equals("[CDATA[")) return until(in, tok, "]]>", 'T');
      // DOCTYPE and other declarations: up to the '>' outside brackets and quotes
      return tag(in, tok, 'O');
    }
    return tag(in, tok, 'S');
  }

  // Copies up to n further bytes into tok and returns them as a string.
  private static String peekInto(InputStream in, ByteArrayOutputStream tok, int n) throws Exception
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < n; i++) {
      int c = in.read();
      if (c == -1) break;
      tok.write(c);
      s.append((char) c);
      if (c == '>') break;
    }
    return s.toString();
  }

  // Copies bytes into tok until it ends with end (or the file ends).
  private static char until(InputStream in, ByteArrayOutputStream tok, String end, char type) throws Exception
  {
    StringBuffer tail = new StringBuffer();
    while (!tail.toString().equals(end)) {
      int c = in.read();
      // At end of file the unterminated token is returned with the requested type.
      if (c == -1) break;
      tok.write(c);
      tail.append((char) c);
      // Keeps only the last end.length bytes, so the loop test compares just the tail.
      if (tail.length() > end.length()) tail.deleteCharAt(0);
    }
    return type;
  }

  // Copies a tag into tok up to its closing '>', skipping quoted values and [ ] subsets. A start
  // tag ending in "/>" is an empty element.
  private static char tag(InputStream in, ByteArrayOutputStream tok, char type) throws Exception
  {
    byte[] b = tok.toByteArray();
    // The token may already be complete, e.g. "<>" or a declaration whose peeked bytes stopped at
    // '>'.
    if (b[b.length - 1] == '>') return type;
    int quote = 0;
    int brackets = 0;
    int prev = 0;
    int c;
    while ((c = in.read()) != -1) {
      tok.write(c);
      if (quote != 0) {
        if (c == quote) quote = 0;
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '[') {
        brackets++;
      } else if (c == ']') {
        brackets--;
      } else if (c == '>' && brackets <= 0) {
        // Only a start tag whose byte before '>' is '/' becomes 'M'. prev also tracks quote bytes,
        // so in <a b="x/"> the '/' is followed by '"' and the tag stays 'S'.
        return type == 'S' && prev == '/' ? 'M' : type;
      }
      prev = c;
    }
    return type;
  }

  private static char type(byte[] t)
  {
    // Returns 0 for an empty record, which matches no type letter.
    return t.length > 0 ? (char) t[0] : 0;
  }

  // Writes one display line: indent, the token with each run of blanks that holds a line break
  // folded to one space, LF.
  private static void put(ListVect lst, int depth, byte[] t)
  {
    ByteArrayOutputStream o = new ByteArrayOutputStream(t.length + depth * 2 + 1);
    for (int i = 0; i < depth * 2; i++) o.write(' ');
    int i = 0;
    while (i < t.length) {
      if (!isBlank(t[i])) {
        o.write(t[i++]);
        continue;
      }
      int j = i;
      boolean lf = false;
      while (j < t.length && isBlank(t[j])) {
        if (t[j] == '\r' || t[j] == '\n') lf = true;
        j++;
      }
      // E.g. "a \n  b" becomes "a b", while "a  b" keeps both spaces.
      if (lf) o.write(' ');
      else o.write(t, i, j - i);
      i = j;
    }
    o.write('\n');
    byte[] r = o.toByteArray();
    lst.write(r, 0, r.length, 1);
  }

  private static boolean isBlank(byte b)
  {
    return b == ' ' || b == '\t' || b == '\r' || b == '\n';
  }

  // Cuts blanks off both ends.
  private static byte[] trim(byte[] b)
  {
    int s = 0;
    int e = b.length;
    while (s < e && isBlank(b[s])) s++;
    while (e > s && isBlank(b[e - 1])) e--;
    byte[] r = new byte[e - s];
    System.arraycopy(b, s, r, 0, r.length);
    return r;
  }
}
