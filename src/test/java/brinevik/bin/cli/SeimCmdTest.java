/*
 * Starts a TransferServer with two mailboxes and writes a seim_cli.properties that names a cmd
 * control file, then drives SeimCmd through setParms and one run. The cmd line, split on '^', is
 * an EdiSend call that sends each file in send/ from BOXA to BOXB and archives it to arc/. The
 * test checks the archived copy and waits for the result line in resultList. It also checks that
 * no list change came off the event dispatch thread.
 */
package brinevik.bin.cli;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import transfer.TransferServer;

class SeimCmdTest
{
  @TempDir Path tmp;

  @Test
  void showsTheLinesOfTheCmdItRuns() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    Path users = tmp.resolve("mailboxes.txt");
    Files.writeString(users, "BOXA=pa\nBOXB=pb\n");
    // Port 0 lets the system pick a free port, which is read back through getPort for the cmd
    // line.
    TransferServer server = TransferServer.start(users.toFile(), tmp.resolve("data").toFile(), "127.0.0.1", 0);
    String d = tmp.toString() + "/";
    Files.createDirectories(tmp.resolve("send"));
    Files.writeString(tmp.resolve("send/x.txt"), "hello");
    Files.writeString(tmp.resolve("cmd.properties"), "cmd=1^eforward.client.EdiSend^-v^-h127.0.0.1^-t"
        + server.getPort() + "^-oBOXA^-wpa^-dBOXB^-f*^-j" + d + "send/^-k" + d + "arc/^-a\n");
    Files.writeString(tmp.resolve("seim_cli.properties"), "class=cmd\nargs=-v^-p" + d + "cmd.properties\n");
    SeimCmd c = new SeimCmd();
    try {
      assertTrue(c.setParms(new String[] {"-p" + d + "seim_cli.properties"}));
      boolean[] offEdt = new boolean[1]; // the list changes on the event thread only
      // The proxy handles every ListDataListener method the same way, so any add, remove or change
      // event fired off the event thread sets the flag.
      c.resultList.addListDataListener((ListDataListener) Proxy.newProxyInstance(null, new Class[] {ListDataListener.class},
        (o, m, a) -> offEdt[0] |= !SwingUtilities.isEventDispatchThread()));
      c.run(); // one pass of Cmd: it sends send/x.txt
      assertTrue(Files.isRegularFile(tmp.resolve("arc/x.txt")));
      // The result line arrives asynchronously, so this polls up to 50 times at 100 ms, about five
      // seconds, before the assertion reports the list.
      for (int i = 0; i < 50 && !c.resultList.contains("EdiSend sent 1 file(s) to BOXB"); i++) Thread.sleep(100);
      assertTrue(c.resultList.contains("EdiSend sent 1 file(s) to BOXB"), c.resultList.toString());
      assertFalse(offEdt[0]);
    } finally {
      // Both flags are cleared and iMt is ended before the server stops; the windows are then
      // disposed on the event thread.
      c.stop = true;
      c.running = false;
      c.iMt.end();
      server.stop();
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) w.dispose();
      });
    }
  }
}
