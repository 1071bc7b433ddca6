/*
 * Sdat is a sorted key-value store kept in files under a base path. Updates and deletes are
 * written to the files and replayed when the store is opened again with false; compress rewrites
 * the store, and clear removes its files. sortArray and sortArrayM order rows by chosen columns,
 * comparing numbers by value and keeping equal rows in input order.
 */
package eforward.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SdatTest
{
  @TempDir
  Path dir;

  @Test
  void keysStaySortedAndSurviveReopening()
  {
    String base = dir.resolve("db_r").toString();
    Sdat s = new Sdat(base, true);
    s.update("3^ses^1", "b");
    s.update("2^x", "ses^1");
    s.update("3^ses^0", "a");
    s.update("1^ses", "");
    // Updating an existing key replaces its value, so a reopen reads b2.
    s.update("3^ses^1", "b2");
    s.update("3^other^0", "c");
    s.delete("3^other^0");
    // Deleting a key that is absent does not fail.
    s.delete("9^absent");
    // An empty value is a stored entry, unlike a deleted key, which reads as null.
    assertEquals("", s.get("1^ses"));
    assertNull(s.get("3^other^0"));

    // reopened before compress: the appended changes are replayed
    Sdat r = new Sdat(base, false);
    assertEquals("b2", r.get("3^ses^1"));
    r.update("4^ses^0", "d");
    r.compress();
    Vector keys = new Vector();
    // getKeys returns the keys with the given prefix in sorted order.
    r.getKeys("3^ses^", keys);
    assertEquals(Arrays.asList("3^ses^0", "3^ses^1"), keys);

    Sdat r2 = new Sdat(base, false);
    Vector all = new Vector();
    r2.getKeys("", all);
    assertEquals(Arrays.asList("1^ses", "2^x", "3^ses^0", "3^ses^1", "4^ses^0"), all);
    assertEquals("", r2.get("1^ses"));
    assertEquals("ses^1", r2.get("2^x"));
    // Two keys start with 3^, so the size is 2.
    assertEquals(2, r2.size("3^"));

    r2.clear();
    // clear removes the .sdd file, and a store opened afterwards is empty.
    assertFalse(new File(base + ".sdd").exists());
    assertEquals(0, new Sdat(base, false).size(""));
  }

  @Test
  void sortsRowsStablyWithNumbers()
  {
    Vector rows = new Vector();
    rows.addElement(new String[] {"4", "a", "10,x"});
    rows.addElement(new String[] {"4", "b", "9,y"});
    rows.addElement(new String[] {"4", "c", "10,x"});
    Vector[] out = {new Vector()};
    // Sorting on column 2 compares the leading numbers: 9 comes before 10, and the two equal rows
    // a and c keep their input order.
    new Sdat().sortArray(rows, new int[] {2}, out);
    assertEquals("b", ((String[]) out[0].elementAt(0))[1]);
    assertEquals("a", ((String[]) out[0].elementAt(1))[1]);
    assertEquals("c", ((String[]) out[0].elementAt(2))[1]);

    String[][] m = {{"x", "b"}, {"a", "z"}, {"x", "a"}};
    int[] order = new int[3];
    // Sorting by column 0 and then column 1 gives (a,z), then (x,a), then (x,b), which are
    // original rows 1, 2 and 0.
    new Sdat().sortArrayM(m, new int[] {0, 1}, null, order);
    assertArrayEquals(new int[] {1, 2, 0}, order);
  }
}
