/*
 * Drives EdiSend end to end against a TransferServer that each test starts on a free loopback
 * port, with two mailboxes: IBOXA with password pa and IBOXB with pb. Each run passes command-line
 * options to runEdiSend. When constructed with false, EdiSend is expected to still be running when
 * that call returns, so the helper polls msg.isRunning for up to 300 × 50 ms (15 s) before the
 * return value, file counts and message text are checked. The tests cover sending with an archive,
 * receiving with append, a request program whose return file travels back, login and connection
 * failures, and the listener callback.
 */
package eforward.client;

import static org.junit.jupiter.api.Assertions.*;

import brinevik.receiver.req.Call;
import eforward.util.Mt;
import eforward.util.Util;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import transfer.TransferServer;

class EdiSendTest
{
  @TempDir Path tmp;
  TransferServer server;
  String port;

  /** A request program that keeps its parameters, then answers like Call. */
  public static class Probe
  {
    /**
     * Probe is named only as a class inside the -r option, so the test never holds an instance;
     * this static field is how the parameters reach the test.
     */
    static String[] parms;

    public Probe(String[] p, EdiSendEMsg m, Mt t)
    {
      // The copy is taken before Call gets the array, so the test reads the parameters as they
      // were passed in.
      parms = p.clone();
      new Call(p, m);
    }
  }

  @BeforeEach
  void start() throws Exception
  {
    Path users = tmp.resolve("mailboxes.txt");
    Files.writeString(users, "IBOXA=pa\nIBOXB=pb\n");
    // Port 0 lets the server bind any free port; getPort below reads back the one it got.
    server = TransferServer.start(users.toFile(), tmp.resolve("data").toFile(), "127.0.0.1", 0);
    port = Integer.toString(server.getPort());
  }

  @AfterEach
  void stop()
  {
    server.stop();
  }

  private String dir(String name) throws Exception
  {
    // The trailing separator lets callers add file names directly, as in send + "a.txt".
    return Files.createDirectories(tmp.resolve(name)).toString() + File.separator;
  }

  private EdiSendMsg run(EdiSend es, String... args) throws Exception
  {
    es.runEdiSend(args);
    assertTrue(es.msg.isRunning);
    for (int i = 0; i < 300 && es.msg.isRunning; i++) Thread.sleep(50);
    assertFalse(es.msg.isRunning);
    return es.msg;
  }

  private EdiSendMsg run(String... args) throws Exception
  {
    return run(new EdiSend(false, null), args);
  }

  private EdiSendMsg sendAsA(String send, String arc, String... more) throws Exception
  {
    // Logs in as IBOXA and sends to IBOXB from the send folder (-j), moving sent files to the
    // archive folder (-k); extra options are appended after these through Util.append.
    String[] a = {"-h127.0.0.1", "-t" + port + ",,,10,,,f", "-oIBOXA", "-wpa", "-dIBOXB", "-f*", "-j" + send,
      "-k" + arc, "-p", "-a,,f"};
    return run(new Util().append(a, more));
  }

  private static String text(EdiSendMsg m)
  {
    // Drains every queued message line, so the text can be used as an assertion message.
    StringBuffer sb = new StringBuffer();
    while (m.isTextAvailable()) sb.append(m.getMsgText()).append('\n');
    return sb.toString();
  }

  @Test
  void sentFileIsArchivedOnceAndAppendedAtTheReceiver() throws Exception
  {
    String send = dir("send"), arc = dir("arc"), recv = dir("recv");
    Files.writeString(Path.of(send + "a.txt"), "one\n");
    // The file ending in _temp must be left alone by the send, as the check below shows.
    Files.writeString(Path.of(send + "b.txt_temp"), "half");
    EdiSendMsg m = sendAsA(send, arc);
    assertEquals(0, m.getReturn_value(), text(m));
    assertEquals(1, m.getFilesSent());
    assertTrue(new File(arc + "a.txt").isFile());
    assertFalse(new File(send + "a.txt").exists());
    assertTrue(new File(send + "b.txt_temp").exists());
    // a.txt has already been moved to the archive, so a second run finds nothing to send.
    assertEquals(0, sendAsA(send, arc).getFilesSent());

    // one element holding the whole line, as Send passes it
    String target = tmp.resolve("out").resolve("all.txt").toString();
    // The quoted -r value keeps its blanks, including the one after the target path.
    String[] line = {"-h127.0.0.1 -t" + port + " -oIBOXB -wpb -k" + recv + " \"-rj,append " + target + " \""};
    m = run(line);
    assertEquals(0, m.getReturn_value(), text(m));
    assertEquals("one\n", Files.readString(Path.of(target)));
    // The first run took the message, so a second receive adds nothing and the target still holds
    // one copy.
    run(line);
    assertEquals("one\n", Files.readString(Path.of(target)));
  }

  @Test
  void requestProgramRunsAndItsReturnFileGoesBack() throws Exception
  {
    String send = dir("send"), recv = dir("recv"), recvA = dir("recvA");
    Files.writeString(Path.of(send + "c.txt"), "ask");
    // The extra -x value goes with the sent file; the IBOXB run below starts the program named in
    // its -r option.
    assertEquals(0, sendAsA(send, dir("arc"), "-xujar,r,d,IBOX9 x").getReturn_value());

    EdiSendMsg m = run("-h127.0.0.1", "-t" + port, "-oIBOXB", "-wpb", "-k" + recv, "-l" + tmp.resolve("log"),
      "-rj,eforward.client.EdiSendTest$Probe");
    assertEquals(0, m.getReturn_value(), text(m));
    // parms[0] is the path of the received file, which still holds the sent text.
    assertEquals("ask", Files.readString(Path.of(Probe.parms[0])));
    // The one file counted here is the request program's return file, which goes back to IBOXA.
    assertEquals(1, m.getFilesSent());

    m = run("-h127.0.0.1", "-t" + port, "-oIBOXA", "-wpa", "-k" + recvA, "-r");
    assertEquals(0, m.getReturn_value(), text(m));
    File[] got = new File(recvA).listFiles();
    assertEquals(1, got.length);
    assertEquals("hello IBOXA", Files.readString(got[0].toPath()).trim());
  }

  @Test
  void wrongPasswordOrNoServerFails() throws Exception
  {
    String send = dir("send");
    Files.writeString(Path.of(send + "a.txt"), "x");
    // With a wrong password the run returns 1, the text says refused and the file stays in the
    // send folder.
    EdiSendMsg m = run("-h127.0.0.1", "-t" + port, "-oIBOXA", "-wbad", "-dIBOXB", "-f*", "-j" + send);
    assertEquals(1, m.getReturn_value());
    assertTrue(text(m).contains("refused"));
    assertTrue(new File(send + "a.txt").exists());

    int free;
    // Closing the socket frees the port, so nothing listens there and the connection must fail.
    try (ServerSocket s = new ServerSocket(0)) {
      free = s.getLocalPort();
    }
    // Built with true, runEdiSend has already finished when it returns, so no polling is needed.
    EdiSend es = new EdiSend(true, null);
    es.runEdiSend(new String[] {"-h127.0.0.1", "-t" + free, "-oIBOXA", "-wpa", "-r"});
    assertFalse(es.msg.isRunning);
    assertEquals(1, es.msg.getReturn_value());
  }

  @Test
  void serverCallsTheListenerWhenAMessageArrives() throws Exception
  {
    // An empty address with port 0 leaves the listener not listening.
    assertFalse(new EdiSendListenC("", "", InetAddress.getLoopbackAddress(), 0, null, null).isListen());
    int lp;
    try (ServerSocket s = new ServerSocket(0)) {
      lp = s.getLocalPort();
    }
    Vector sessions = new Vector();
    EdiSendListenC esl = new EdiSendListenC("127.0.0.1", Integer.toString(lp),
      InetAddress.getLoopbackAddress(), server.getPort(), sessions, null);
    try {
      assertTrue(esl.isListen());
      EdiSend rcv = new EdiSend(false, null);
      // Copying the listener's address, port and session into the message lets this IBOXB login
      // register them with the server.
      rcv.msg.setListenAddr(esl.getListenAddr());
      rcv.msg.setListenPort(esl.getListenPort());
      rcv.msg.setSession(esl.getSession());
      assertEquals(0, run(rcv, "-h127.0.0.1", "-t" + port, "-oIBOXB", "-wpb", "-k" + dir("recv"), "-r")
        .getReturn_value());
      assertFalse(esl.data(false));

      String send = dir("send");
      Files.writeString(Path.of(send + "a.txt"), "x");
      assertEquals(1, sendAsA(send, dir("arc")).getFilesSent());
      // Waits up to 5 s for the server's callback after IBOXA sends to IBOXB.
      for (int i = 0; i < 100 && !esl.data(false); i++) Thread.sleep(50);
      // data(true) reports the signal and resets it, as the false that follows shows.
      assertTrue(esl.data(true));
      assertFalse(esl.data(false));
      assertEquals(esl.getSession(), sessions.elementAt(0));
    } finally {
      // Stopping in finally shuts the listener down even when an assertion fails.
      esl.stopRun();
    }
  }
}
