package brinevik.receiver.req;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eforward.client.EdiSend;
import eforward.util.Util;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import transfer.TransferServer;

/**
 * The stand-in transfer server in a temp folder, with mailboxes IBOXA to IBOXD (password pw), and
 * EdiSend commands that send a file from one mailbox to another and receive with a request program.
 * While it is open, eforward.home names the temp folder, so the sequence and properties files the
 * programs keep go to its properties/ folder instead of the working folder.
 */
class Relay implements AutoCloseable
{
  final Path dir;
  final TransferServer server;
  private final String home;

  Relay(Path dir) throws Exception
  {
    this.dir = dir;
    // setProperty returns the earlier value, kept so close can restore it or clear it when there
    // was none.
    home = System.setProperty("eforward.home", dir.toString());
    Path boxes = dir.resolve("boxes");
    Files.writeString(boxes, "IBOXA=pw\nIBOXB=pw\nIBOXC=pw\nIBOXD=pw\n");
    // Port 0 lets the server take any free port, and line() reads the real one from getPort.
    server = TransferServer.start(boxes.toFile(), dir.resolve("data").toFile(), "127.0.0.1", 0);
  }

  /** Sends data as file name from box to dest, with more EdiSend options (e.g. -x...). */
  void send(String box, String dest, String name, byte[] data, String... more) throws Exception
  {
    Path f = Files.createDirectories(dir.resolve("send")).resolve(name);
    Files.write(f, data);
    // The whole command line is one argument, and any extra options are appended as further
    // elements.
    String[] a = {line(box) + " -d" + dest + " -f" + f + " -a"};
    run(a, more);
  }

  /** Receives the messages waiting for box into folder recv, running "-rj,{program}" on each. */
  String receive(String box, String recv, String program) throws Exception
  {
    String k = dir.resolve(recv) + File.separator;
    run(new String[] {receiveLine(box, k, program)});
    return k;
  }

  /** The receiving command line; program "" receives only. */
  String receiveLine(String box, String k, String program)
  {
    // The program is quoted so that its spaces stay inside one -rj option.
    return line(box) + " -k" + k + (program.length() > 0 ? " \"-rj," + program + "\"" : " -r");
  }

  private String line(String box)
  {
    return "-h127.0.0.1 -t" + server.getPort() + " -o" + box + " -wpw";
  }

  private static void run(String[] a, String... more)
  {
    EdiSend es = new EdiSend(true, null);
    es.runEdiSend(new Util().append(a, more));
    // Any nonzero return value fails the test at once.
    assertEquals(0, es.msg.getReturn_value());
  }

  public void close()
  {
    server.stop();
    if (home == null) System.clearProperty("eforward.home");
    else System.setProperty("eforward.home", home);
  }
}
