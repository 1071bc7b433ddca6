/*
 * Runs Clear through its main method with file patterns and a five-day age limit. The tests check
 * which files it deletes or moves into dated folders. They also check how the last-run time in
 * clear.dat keeps a second run on the same day from acting. A separate JVM checks that the looping
 * mode ends when the stop file appears.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eforward.util.Util;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClearTest
{
  /**
   * One day in milliseconds.
   */
  static final long DAY = 24L * 3600L * 1000L;

  @TempDir
  Path tmp;

  /** Creates dir/name, last modified ms ago. */
  File file(String name, long ms) throws Exception
  {
    Path p = tmp.resolve(name);
    Files.createDirectories(p.getParent());
    Files.writeString(p, name);
    // Back-dating the modification time sets the file's age; ms 0 gives a fresh file.
    p.toFile().setLastModified(System.currentTimeMillis() - ms);
    return p.toFile();
  }

  void clear(String... opts)
  {
    // Every call appends a -q stop file under tmp to the given options.
    Clear.main(new Util().append(opts, new String[] {"-q" + tmp + "/stop"}));
  }

  @Test
  void deletesRecursivelyOrMovesIntoDatedFolders() throws Exception
  {
    File old = file("data/old.txt", 10 * DAY);
    File subOld = file("data/sub/old.txt", 10 * DAY);
    File fresh = file("data/new.txt", 0);
    File log = file("data/old.log", 10 * DAY);
    // With -r the *.txt pattern also reaches data/sub/old.txt; old.log fails the pattern and
    // new.txt is younger than five days, so both stay.
    clear("-f" + tmp + "/data/*.txt", "-d5", "-r", "-l" + tmp + "/l1/");
    assertFalse(old.exists() || subOld.exists());
    assertTrue(fresh.exists() && log.exists());

    File old2 = file("data/old2.txt", 10 * DAY);
    // The dated folder is 'c' followed by the file's modification day as yyMMdd.
    String day = new SimpleDateFormat("yyMMdd").format(new Date(old2.lastModified()));
    clear("-f" + tmp + "/data/*.txt", "-d5", "-s", "-l" + tmp + "/l2/");
    assertTrue(tmp.resolve("data/c" + day + "/old2.txt").toFile().isFile());
    assertFalse(old2.exists());
  }

  @Test
  void ageAndPeriodRules() throws Exception
  {
    String[] opts = {"-f" + tmp + "/data/*", "-d5", "-l" + tmp + "/log/"};
    // One hour under and one hour over five days brackets the age limit.
    File under = file("data/under", 5 * DAY - 3600000L);
    File over = file("data/over", 5 * DAY + 3600000L);
    clear(opts);
    assertTrue(under.exists());
    assertFalse(over.exists());
    assertTrue(tmp.resolve("log/clear.dat").toFile().isFile());

    // a second run in the same day does nothing
    over = file("data/over", 6 * DAY);
    clear(opts);
    assertTrue(over.exists());

    // a last run on an earlier day lets it run again
    Files.writeString(tmp.resolve("log/clear.dat"), (System.currentTimeMillis() / 1000L - 86400L) + "\r\n");
    clear(opts);
    assertFalse(over.exists());
  }

  @Test
  void loopEndsWhenTheStopFileAppears() throws Exception
  {
    File old = file("data/old.txt", 10 * DAY);
    String java = System.getProperty("java.home") + "/bin/java";
    // The classpath entry Clear was loaded from lets the child JVM find the class.
    String cp = new File(Clear.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Process p = new ProcessBuilder(java, "-cp", cp, "brinevik.bin.Clear",
        "-f" + tmp + "/data/*", "-d5", "-c5", "-q" + tmp + "/stop").directory(tmp.toFile()).inheritIO().start();
    try {
      // Polls up to 100 times every 100 ms, about ten seconds in all.
      for (int i = 0; i < 100 && old.exists(); i++) Thread.sleep(100);
      assertFalse(old.exists());
      // Still running after the delete shows -c5 made it loop rather than exit after one pass.
      assertTrue(p.isAlive());
      Files.writeString(tmp.resolve("stop"), "");
      assertTrue(p.waitFor(5, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
    } finally {
      // Runs even when an assert fails, so the child JVM cannot outlive the test.
      p.destroyForcibly();
    }
  }
}
