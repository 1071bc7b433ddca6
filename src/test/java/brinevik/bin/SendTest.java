/*
 * Drives Send, which reads command lines from send.properties and runs one send client per line
 * against a TransferServer on loopback. The first test runs Send on a thread with a fast clock. It
 * swaps the properties file and checks that the removed line's client stops and the new line's
 * file is sent. Then a stop over the -S service port ends the run with no clients left. The second
 * test starts Send as its own java process, since its real stop handler ends the JVM. It checks
 * the log after a service stop.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.*;

import brinevik.bin.nt.SCMEvent;
import eforward.client.EdiSendMsg;
import eforward.util.Util;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import transfer.TransferServer;

class SendTest
{
  @TempDir Path tmp;

  /**
   * Send on a fast clock (a second of its pauses and stop checks is 1 ms, so a pass of 700 ticks
   * takes about a second instead of 12 minutes). Its stop event handler, which ends the JVM, is
   * left out; the -S stop still ends the run through Sv's active state.
   */
  static class FastSend extends Send
  {
    FastSend()
    {
      // Replacing iUtil in the constructor makes every pause and stop check sleep milliseconds
      // instead of seconds.
      iUtil = new Util()
      {
        public void pause(int sec)
        {
          nap(sec);
        }

        public boolean checkStop(String f, int amount, boolean seconds)
        {
          nap(amount);
          // The zero amount makes the inherited check return at once after the short nap.
          return super.checkStop(f, 0, seconds);
        }
      };
    }

    /**
     * Left empty so a stop event cannot end the test JVM.
     */
    public void handleSCMEvent(SCMEvent e)
    {
    }
  }

  static void nap(long ms)
  {
    try {
      // An interrupt only shortens the nap; it is swallowed.
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  static void await(BooleanSupplier c, String what)
  {
    // Up to 300 polls of 50 ms, about 15 s, before the final assertion.
    for (int i = 0; i < 300 && !c.getAsBoolean(); i++) nap(50);
    assertTrue(c.getAsBoolean(), what);
  }

  @Test
  void picksUpANewCmdLineStopsARemovedOneAndEndsOnServiceStop() throws Exception
  {
    Path users = tmp.resolve("mailboxes.txt");
    Files.writeString(users, "IBOXA=pa\nIBOXB=pb\n");
    TransferServer server = TransferServer.start(users.toFile(), tmp.resolve("data").toFile(), "127.0.0.1", 0);
    int sv;
    // Binds and releases port 0 to get a free port for the -S service listener.
    try (ServerSocket s = new ServerSocket(0)) {
      sv = s.getLocalPort();
    }
    Path a = Files.createDirectories(tmp.resolve("a")), b = Files.createDirectories(tmp.resolve("b"));
    Path arc = tmp.resolve("arc"), props = tmp.resolve("send.properties");
    // The line ends in -j so each test can append the folder to send from.
    String cmd = "cmd=-h127.0.0.1 -t" + server.getPort() + " -oIBOXA -wpa -dIBOXB -f* -k" + arc + File.separator
      + " -j";
    Files.writeString(a.resolve("x.txt"), "x");
    Files.writeString(props, cmd + a + File.separator + "\n");

    FastSend send = new FastSend();
    assertTrue(send.setup(new String[] {"-p" + props, "-q" + tmp.resolve("stop"), "-S" + sv}));
    Thread t = new Thread(send::run);
    t.start();
    try {
      await(() -> Files.isRegularFile(arc.resolve("x.txt")), "first line's file sent");
      assertFalse(Files.exists(a.resolve("x.txt")));
      // Keeps the client of the first line so its isRunning can be checked after that line is
      // gone.
      EdiSendMsg first = ((ISend)send.cli.elementAt(1)).eMsg;

      Files.writeString(b.resolve("y.txt"), "y");
      Path next = Files.writeString(tmp.resolve("next"), cmd + b + File.separator + "\n");
      // Replaces the file in one atomic move, so Send never reads a half-written file.
      Files.move(next, props, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      await(() -> !first.isRunning, "removed line's client stopped");
      await(() -> Files.isRegularFile(arc.resolve("y.txt")), "new line's file sent");
      // After the swap, cli still holds two elements, as it did for the first line.
      assertEquals(2, send.cli.size());

      try (Socket s = new Socket("127.0.0.1", sv)) {
        // The service answers the line "stop" with "stopped" before Send ends.
        s.getOutputStream().write("stop\n".getBytes());
        assertEquals("stopped", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
      }
      t.join(10000);
      assertFalse(t.isAlive());
      // All clients are gone once the run ends.
      assertEquals(0, send.cli.size());
    } finally {
      // Clears the active state even when an assertion fails, so the run thread can end.
      send.service.setActive(false);
      server.stop();
    }
  }

  @Test
  void serviceStopEndsTheProcessWithoutAnException() throws Exception
  {
    Path users = Files.writeString(tmp.resolve("mailboxes.txt"), "IBOXA=pa\n");
    TransferServer server = TransferServer.start(users.toFile(), tmp.resolve("data").toFile(), "127.0.0.1", 0);
    int sv;
    try (ServerSocket s = new ServerSocket(0)) {
      sv = s.getLocalPort();
    }
    Path a = Files.createDirectories(tmp.resolve("a")), arc = tmp.resolve("arc");
    Files.writeString(a.resolve("x.txt"), "x");
    Path props = Files.writeString(tmp.resolve("send.properties"), "cmd=-h127.0.0.1 -t" + server.getPort()
      + " -oIBOXA -wpa -dIBOXA -f* -k" + arc + File.separator + " -j" + a + File.separator + "\n");
    Path out = tmp.resolve("out.txt");
    // A separate JVM on the same class path, with all output merged into out.txt for the log
    // checks.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "brinevik.bin.Send",
      "-p" + props, "-q" + tmp.resolve("stop"), "-v", "-S" + sv).redirectErrorStream(true).redirectOutput(out.toFile())
      .start();
    try {
      await(() -> Files.isRegularFile(arc.resolve("x.txt")), "file sent");
      // Waits so the stop arrives while Send is in its polling loop rather than during startup.
      nap(3000); // Send is in its polling loop, which watches the service state
      try (Socket s = new Socket("127.0.0.1", sv)) {
        s.getOutputStream().write("stop\n".getBytes());
      }
      assertTrue(p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
      String log = Files.readString(out);
      assertTrue(log.contains("service stopped"), log);
      // A clean stop logs "service stopped" and no exception trace.
      assertFalse(log.contains("Exception"), log);
    } finally {
      p.destroy();
      server.stop();
    }
  }
}
