/*
 * Starts a local TransferServer with three mailboxes, queues one message for IBOXB, then runs Bulk
 * on its own thread with three cmd entries: an EdiSend from IBOXA to IBOXC of the send folder's
 * .txt files, an EdiSend receive for IBOXB into the in folder, and a Clear run over the old folder
 * with -d5. The test waits until the sent file is archived, the message is received and the old
 * file is gone, checks the results, and writes the stop file so Bulk ends.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.*;

import eforward.client.EdiSend;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import transfer.TransferServer;

class BulkTest
{
  @TempDir Path tmp;

  String dir(String name) throws Exception
  {
    return Files.createDirectories(tmp.resolve(name)) + File.separator;
  }

  @Test
  void sessionsSendReceiveAndStartEntriesRunUntilTheStopFile() throws Exception
  {
    Path users = tmp.resolve("mailboxes.txt");
    Files.writeString(users, "IBOXA=pa\nIBOXB=pb\nIBOXC=pc\n");
    Path data = tmp.resolve("data");
    // The server's port is read back with getPort rather than fixed.
    TransferServer server = TransferServer.start(users.toFile(), data.toFile(), "127.0.0.1", 0);
    int lport;
    // Binding port 0 lets the system pick a free port; the socket is closed at once so only its
    // number is passed on, to the cmd=2 entry.
    try (ServerSocket s = new ServerSocket(0)) {
      lport = s.getLocalPort();
    }
    String t = "-t" + server.getPort(), send = dir("send"), arc = dir("arc"), in = dir("in"), old = dir("old");
    // a message already waiting for IBOXB
    Path m = Files.writeString(tmp.resolve("m.txt"), "hello");
    new EdiSend(true, null).runEdiSend(new String[] {"-h127.0.0.1", t, "-oIBOXA", "-wpa", "-dIBOXB", "-f" + m});
    Files.writeString(Path.of(send, "b.txt"), "to C");
    Path x = Files.writeString(Path.of(old, "x.txt"), "old");
    // Ten days old, past the five-day limit of cmd=3, while y.txt keeps the current time and must
    // survive.
    Files.setLastModifiedTime(x, FileTime.fromMillis(System.currentTimeMillis() - 10 * 86400000L));
    Files.writeString(Path.of(old, "y.txt"), "new");
    Path props = tmp.resolve("bulk.properties");
    // Each cmd line's fields are separated by '^'.
    Files.writeString(props,
      "cmd=1^eforward.client.EdiSend^-h127.0.0.1^" + t + "^-oIBOXA^-wpa^-dIBOXC^-f*.txt^-j" + send + "^-k" + arc + "\n"
      + "cmd=2^eforward.client.EdiSend^-h127.0.0.1^" + t + "," + lport + ",127.0.0.1^-oIBOXB^-wpb^-k" + in + "^-r\n"
      + "cmd=3^eforward.Start^none.jar^brinevik.bin.Clear^-f" + old + "*^-d5\n");
    String db = dir("db"), stop = tmp.resolve("stop").toString();
    // On its own thread because the test must watch for results meanwhile and end the run with the
    // stop file.
    Thread run = new Thread(() -> Bulk.main(new String[] {"-p" + props, "-g" + db + "blk", "-c1,21", "-q" + stop}));
    run.start();
    try {
      CmdTest.await(() -> new File(arc, "b.txt").isFile() && CmdTest.only(in).equals("hello")
        && !x.toFile().exists(), "sent, received and cleared");
      // Exactly one .msg file in IBOXC's data folder shows the cmd=1 send arrived once.
      assertEquals(1, data.resolve("IBOXC").toFile().list((d, n) -> n.endsWith(".msg")).length);
      assertTrue(new File(old, "y.txt").isFile());
      // Each suffix names a file that must exist under the -g path prefix.
      for (String s : new String[] {"_c", "_r", "_s"})
        assertTrue(new File(db + "blk" + s + ".sdh").isFile(), s);
      Files.writeString(Path.of(stop), "");
      // The bounded join makes a Bulk that ignores the stop file fail the next assert instead of
      // hanging the build.
      run.join(15000);
      assertFalse(run.isAlive(), "the stop file ends Bulk");
    } finally {
      server.stop();
    }
  }
}
