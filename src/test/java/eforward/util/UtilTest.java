/*
 * Pins Util's string splitting, path handling and CSV round trip.
 */
package eforward.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Util rules the callers rely on: splitting, paths and csv. */
class UtilTest
{
  private final Util u = new Util();
  private final String s = File.separator;

  @Test
  void stringToArrayPadsAndNeverTruncates()
  {
    // The 2 is a minimum: "a,,b," still gives four fields, including the empty last one.
    assertArrayEquals(new String[] {"a", "", "b", ""}, u.stringToArray("a,,b,", ',', 2, false));
    // With trim set, blanks are stripped and the result is padded with empty fields up to 4.
    assertArrayEquals(new String[] {"x", "y", "", ""}, u.stringToArray(" x , y", ',', 4, true));
    assertArrayEquals(new String[] {"S ", "1"}, u.stringToArray("S ,1", ',', 1, false));
    // null gives a single empty field.
    assertArrayEquals(new String[] {""}, u.stringToArray(null, ',', 1, true));
  }

  @Test
  void pathsAreSplitAndNormalised(@TempDir Path tmp)
  {
    // Both kinds of slash become File.separator, the outer blanks are trimmed and a trailing
    // separator is added.
    assertEquals(s + "Eforward" + s + "recv2" + s, u.setPath(" \\Eforward/recv2\\ "));
    assertTrue(u.separatePath("a/b\\c.edi"));
    // filePath keeps the separators exactly as they were given.
    assertEquals("a/b\\", u.filePath);
    assertEquals("c.edi", u.fileName);
    assertTrue(u.separatePath("a/b/"));
    assertEquals("", u.fileName);

    String base = tmp.toString() + s;
    assertEquals(base + "d1" + s, u.mkdirs(base + "d1"));
    assertTrue(new File(base + "d1").isDirectory());
    // A wildcard last part is returned but not created, so only d2 becomes a directory.
    assertEquals(base + "d2" + s + "*.edi", u.mkdirs(base + "d2/*.edi"));
    assertTrue(new File(base + "d2").isDirectory());
    assertFalse(new File(base + "d2" + s + "*.edi").exists());
  }

  @Test
  void csvRoundTripsCommasAndQuotes()
  {
    String[] a = {"-rj,mv x", "say \"hi\"", "", "plain"};
    String line = u.setCsv(a);
    assertArrayEquals(a, u.getCsv(line));
    // A quoted field keeps its comma, and a trailing comma adds an empty field.
    assertArrayEquals(new String[] {"a", "b,c", ""}, u.getCsv("a,\"b,c\","));
  }
}
