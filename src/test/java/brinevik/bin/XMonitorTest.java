/*
 * Runs XMonitor against a list file that names a client, a mail host, email lines and a dir glob.
 * Test files are backdated with setLastModified. The tests check the text written to
 * logs/monitor.txt, the monitor.dat file and the mails caught by a TestSmtp server. The threshold
 * flag -d takes a unit letter and an amount. It is tested in minutes, hours and days and with a
 * recursive run. XMonitor spools mail in ./mail of the working folder. The fixture deletes that
 * folder afterwards only if the test created it.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import eforward.util.TestSmtp;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMonitorTest
{
  /**
   * Milliseconds in one minute.
   */
  static final long MIN = 60000L;

  @TempDir
  Path tmp;

  TestSmtp gm;
  // XMonitor spools its mail in ./mail of the working folder; removed after the test when it made it
  File spool = new File("mail");
  /**
   * Read when the test instance is created, before XMonitor runs, so a folder that was already
   * there is left alone.
   */
  boolean hadSpool = spool.exists();

  @BeforeEach
  void startMail()
  {
    // A new mail server for each test, so each test counts only its own messages.
    gm = new TestSmtp();
  }

  @AfterEach
  void stopMail()
  {
    gm.close();
    if (!hadSpool && spool.isDirectory()) {
      // Removes the spool files first, since delete fails on a folder that is not empty.
      for (File f : spool.listFiles()) f.delete();
      spool.delete();
    }
  }

  void file(String name, long age) throws Exception
  {
    Path p = Files.createDirectories(tmp.resolve("w")).resolve(name);
    Files.writeString(p, name);
    // Moves the modified time back by age ms; an age of 0 leaves the file current.
    p.toFile().setLastModified(System.currentTimeMillis() - age);
  }

  Path list(String... emails) throws Exception
  {
    Path lst = tmp.resolve("monitor.lst");
    // The dir line comes last and globs the w/ folder where file puts its files.
    Files.writeString(lst, "client=Demo\nhost=127.0.0.1\n" + String.join("", emails) + "dir=" + tmp + "/w/*\n");
    return lst;
  }

  @Test
  void writesAndMailsTheListOfOldFiles() throws Exception
  {
    file("stuck.edi", 2 * 24 * 60 * MIN);
    file("new.edi", 0);
    Path lst = list("email=ops@example.com\n", "email=boss@example.com,127.0.0.1\n");
    // -dd,1 means older than one day, so the two-day file is listed and the new one is not.
    XMonitor.main(new String[] {"-p" + lst, "-dd,1", "-l" + tmp + "/logs/"});

    String txt = Files.readString(tmp.resolve("logs/monitor.txt"));
    assertTrue(txt.startsWith("Files are not clearing for: Demo"));
    assertTrue(txt.contains(" " + tmp + "/w/stuck.edi"));
    assertFalse(txt.contains("new.edi"));
    assertTrue(tmp.resolve("logs/monitor.dat").toFile().isFile());
    MimeMessage[] got = gm.getReceivedMessages();
    // One mail for each email line, in list order; the host after a comma on the second line is
    // the given test host.
    assertEquals(2, got.length);
    assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
    assertEquals("boss@example.com", got[1].getAllRecipients()[0].toString());
    assertEquals("monitor@mail.example", got[0].getFrom()[0].toString());
    assertEquals("Files not clearing", got[0].getSubject());
    assertTrue(GreenMailUtil.getBody(got[1]).contains("stuck.edi"));
    // Sent mail does not stay in the spool.
    assertEquals(0, spool.list().length);
  }

  @Test
  void ageThresholdInMinutesHoursAndDays() throws Exception
  {
    file("m20.edi", 20 * MIN);
    file("h3.edi", 180 * MIN);
    file("d2.edi", 2 * 24 * 60 * MIN);
    Path lst = list("email=ops@example.com\n");
    // Each row pairs a threshold with the names expected in the mail. 30 minutes lists h3 and d2,
    // 4 hours only d2, and 3 days none, so no mail is sent.
    String[][] runs = {{"m,30", "h3 d2"}, {"h,4", "d2"}, {"d,3", ""}};
    int mails = 0;
    for (String[] r : runs) {
      XMonitor.main(new String[] {"-p" + lst, "-d" + r[0], "-l" + tmp + "/logs/"});
      MimeMessage[] got = gm.getReceivedMessages();
      // The mail server keeps earlier runs' messages, so the expected count grows by one per run
      // that finds old files.
      if (r[1].length() > 0) mails++;
      assertEquals(mails, got.length, r[0]);
      if (r[1].length() == 0) continue;
      String body = GreenMailUtil.getBody(got[mails - 1]);
      for (String n : new String[] {"m20", "h3", "d2"}) assertEquals(r[1].contains(n), body.contains(n + ".edi"), r[0] + " " + n);
    }
  }

  @Test
  void recursiveRunKeepsToThePatternOfDir() throws Exception
  {
    Files.createDirectories(tmp.resolve("w/sub"));
    // All three files are two days old, so only the name pattern and the recursion decide what is
    // listed.
    for (String n : new String[] {"a.edi", "b.txt", "sub/c.edi"}) file(n, 2 * 24 * 60 * MIN);
    Path lst = tmp.resolve("r.lst");
    Files.writeString(lst, "client=Demo\nhost=127.0.0.1\nemail=ops@example.com\ndir=" + tmp + "/w/*.edi\n");
    XMonitor.main(new String[] {"-p" + lst, "-dd,1", "-l" + tmp + "/logs/", "-r"});

    String txt = Files.readString(tmp.resolve("logs/monitor.txt"));
    assertTrue(txt.contains("/w/a.edi") && txt.contains("/w/sub/c.edi"), txt);
    // With -r, the *.edi pattern also applies in subfolders, so c.edi is found and b.txt is not.
    assertFalse(txt.contains("b.txt"), txt);
  }
}
