/*
 * Runs the Cmd scheduler end to end against an in-process TransferServer on a loopback port. Each
 * test writes a cmd.properties with numbered entries. One entry sends out/ from mailbox IBOXA to
 * IBOXB and archives to arc/. The last entry runs Clear on old/, and a test may add entries in
 * between. Tests then poll the folders until the expected moves and deletions happen. Writing the
 * stop file ends Cmd, and the test checks that its thread has finished. start creates all fixtures
 * before each test and end stops the server after it.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.*;

import eforward.util.Mt;
import eforward.util.Util;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import transfer.TransferServer;

class CmdTest
{
  /**
   * Fresh per test, so the out, arc, old and stop paths never carry files over between tests.
   */
  @TempDir Path tmp;
  TransferServer server;
  /**
   * Folder paths end in a file separator, so file names and the glob in props are appended
   * directly.
   */
  String out, arc, old, stop;

  @BeforeEach
  void start() throws Exception
  {
    Path users = tmp.resolve("mailboxes.txt");
    Files.writeString(users, "IBOXA=pa\nIBOXB=pb\n");
    // Port 0 lets the server pick a free port, which props reads back through getPort.
    server = TransferServer.start(users.toFile(), tmp.resolve("data").toFile(), "127.0.0.1", 0);
    out = dir("out");
    arc = dir("arc");
    old = dir("old");
    stop = tmp.resolve("stop").toString();
    Files.writeString(Path.of(out, "a.txt"), "one");
    // x.txt starts ten days old in old/, so the first Clear pass must delete it.
    aged("x.txt");
  }

  @AfterEach
  void end()
  {
    server.stop();
  }

  String dir(String name) throws Exception
  {
    // The trailing separator is what lets callers write out + "a.txt".
    return Files.createDirectories(tmp.resolve(name)) + File.separator;
  }

  /** A file in old/ ten days old, which the Clear entry (-d5) deletes. */
  void aged(String name) throws Exception
  {
    Path p = Files.writeString(Path.of(old, name), "old");
    // 10 * 86400000 ms is ten days, twice the five-day limit that -d5 gives Clear.
    Files.setLastModifiedTime(p, FileTime.fromMillis(System.currentTimeMillis() - 10 * 86400000L));
  }

  /** cmd.properties: send out/ as IBOXA to IBOXB, the extra entries, then Clear on old/. */
  String props(String... more) throws Exception
  {
    // Entry fields are separated by ^; -t carries the server's live port and -j/-k take the out
    // and arc folders.
    String p = "cmd=1^eforward.client.EdiSend^-h127.0.0.1^-t" + server.getPort()
      + "^-oIBOXA^-wpa^-dIBOXB^-f*.txt^-j" + out + "^-k" + arc + "^-a\n";
    for (String m : more) p += m + "\n";
    // The Clear entry is always last, after any extra entries.
    p += "cmd=3^eforward.Start^none.jar^brinevik.bin.Clear^-f" + old + "*^-d5\n";
    Path f = tmp.resolve("cmd.properties");
    Files.writeString(f, p);
    return f.toString();
  }

  static void await(BooleanSupplier c, String what) throws Exception
  {
    // Polls every 50 ms up to 400 times, about 20 s, then asserts once more so the failure shows
    // the message.
    for (int i = 0; i < 400 && !c.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(c.getAsBoolean(), what);
  }

  /** The text of the one file in dir, or "" while there is none. */
  static String only(String dir)
  {
    // listFiles gives null for a missing folder; the NullPointerException from f.length is caught
    // too, so that case also yields "".
    File[] f = new File(dir).listFiles();
    try {
      return f.length == 1 ? Files.readString(f[0].toPath()) : "";
    } catch (Exception e) {
      return "";
    }
  }

  static boolean exists(String f)
  {
    return new File(f).exists();
  }

  void stopAndJoin(Thread t) throws Exception
  {
    // An empty file at the -q path is enough; only its presence is used.
    Files.writeString(Path.of(stop), "");
    t.join(20000);
    assertFalse(t.isAlive(), "the stop file ends Cmd");
  }

  @Test
  void passSendsReceivesAndRunsClearUntilTheStopFile() throws Exception
  {
    int lport;
    // Binds port 0 to learn a free port, then closes it so the receive entry can use it for its
    // listener.
    try (ServerSocket s = new ServerSocket(0)) {
      lport = s.getLocalPort();
    }
    String in = dir("in");
    // y.txt has a current timestamp, so Clear must leave it while it deletes x.txt.
    Files.writeString(Path.of(old, "y.txt"), "new");
    String p = props("cmd=2^eforward.client.EdiSend^-h127.0.0.1^-t" + server.getPort() + "," + lport
      + ",127.0.0.1^-oIBOXB^-wpb^-k" + in + "^-r");
    Mt mt = new Mt();
    // The Cmd constructor runs the whole loop, so it sits on its own thread and the test stays
    // free to poll and stop it.
    Thread t = new Thread(() -> new Cmd(new String[] {"-p" + p, "-c1", "-q" + stop}, mt));
    t.start();
    try {
      // The receive entry has put the file sent by entry 1 into in/, and Clear has removed the
      // aged file.
      await(() -> only(in).equals("one") && !exists(old + "x.txt"), "received and cleared");
      assertTrue(exists(arc + "a.txt"));
      assertFalse(exists(out + "a.txt"));
      assertTrue(exists(old + "y.txt"));
      // the receive entry's -t fields set up the callback listener
      new Socket("127.0.0.1", lport).close();
      stopAndJoin(t);
    } finally {
      // Ends the Mt passed to Cmd even when an assertion fails.
      mt.end();
    }
  }

  @Test
  void onceRunsStartEntriesOnTheFirstPassOnly() throws Exception
  {
    String p = props();
    Cmd cmd = new Cmd();
    // a fast clock: each 12 s stop check of the wait takes 12 ms, so passes follow each other
    cmd.iUtil = new Util()
    {
      public boolean checkStop(String f, int amount, boolean seconds)
      {
        try {
          Thread.sleep(amount);
        } catch (InterruptedException e) {
        }
        return super.checkStop(f, 0, seconds);
      }
    };
    // Unlike the test above, setup and run are called separately so the Util can be replaced
    // first; -o gives the once mode this test checks.
    assertTrue(cmd.setup(new String[] {"-p" + p, "-o", "-c1", "-q" + stop}));
    Thread t = new Thread(cmd::run);
    t.start();
    await(() -> exists(arc + "a.txt") && !exists(old + "x.txt"), "first pass sent and cleared");
    // Made ten days old after the first pass; if Clear ran again it would be deleted.
    aged("z.txt");
    Files.writeString(Path.of(out, "b.txt"), "two");
    // b.txt reaching arc/ proves a later pass ran the send entry again, so z.txt surviving is not
    // just a lack of passes.
    await(() -> exists(arc + "b.txt"), "a later pass sent again");
    stopAndJoin(t);
    assertTrue(exists(old + "z.txt"), "Clear ran on the first pass only");
  }
}
