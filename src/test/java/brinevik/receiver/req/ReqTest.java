/*
 * Covers the other request programs, each run on messages sent through a Relay: do, ed with
 * filresp, mail and mv's mail option, regroup and jproc. The ed test runs its receives in a child
 * JVM whose main runs each argument as one EdiSend command line. That lets the editor script be
 * found on a PATH set only for the child, with the temp folder as working folder. The mail test
 * needs TestSmtp as its mail receiver. The jproc test uses Part, which the program instantiates
 * for each file.
 */
package brinevik.receiver.req;

import static brinevik.receiver.req.MvTest.ISA;
import static brinevik.receiver.req.MvTest.X12;
import static brinevik.receiver.req.MvTest.read;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import eforward.client.EdiSend;
import eforward.client.EdiSendEMsg;
import eforward.util.Io;
import eforward.util.TestSmtp;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The other request programs run by a receiving EdiSend on files sent through the stand-in server. */
class ReqTest
{
  @TempDir Path tmp;

  /** A processor class for Jproc: keeps "original name:content" of each file it is run on. */
  public static class Part
  {
    /**
     * Static so the test can read what jproc's own Part instances record; it outlives each test,
     * so it is cleared before use.
     */
    static Vector seen = new Vector();

    public Part(String[] a, EdiSendEMsg m) throws Exception
    {
      // a[0] is the path of the file being processed, read whole into the entry.
      seen.addElement(m.getOriginalFilename() + ":" + read(a[0]));
    }
  }

  /** The child process of the Ed and Filresp test: each argument is one EdiSend command line. */
  public static void main(String[] a)
  {
    // Return values are not checked here; the parent checks the files each line should leave.
    for (String line : a) new EdiSend(true, null).runEdiSend(new String[] {line});
  }

  private String d(String name)
  {
    return tmp.resolve(name) + File.separator;
  }

  /**
   * The folder or jar the class was loaded from, so the child's class path holds both the test
   * classes and EdiSend's classes.
   */
  private static String where(Class c) throws Exception
  {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  @Test
  void doLeavesTheFileAsReceived() throws Exception
  {
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "d.txt", "kept".getBytes());
      // do leaves exactly one file in the receive folder; its name is not asserted, only its
      // content.
      String recv = r.receive("IBOXB", "recv", "do");
      String[] got = new File(recv).list();
      assertEquals(1, got.length);
      assertEquals("kept", read(recv + got[0]));
    }
  }

  @Test
  void edOpensTheFileUnderItsNameAndFilrespSendsBackFromTheWorkingFolder() throws Exception
  {
    assumeTrue(File.separatorChar == '/'); // Ed starts gedit on Unix
    // a stand-in gedit that notes the file it is given, found first on the child's PATH
    Path bin = Files.createDirectories(tmp.resolve("bin"));
    // The script appends its first argument, the file path, as one line of the edited file.
    Files.writeString(bin.resolve("gedit"), "#!/bin/sh\necho \"$1\" >> " + tmp.resolve("edited") + "\n");
    assertTrue(bin.resolve("gedit").toFile().setExecutable(true));
    Files.createDirectories(tmp.resolve("back"));
    Files.writeString(tmp.resolve("back/r.txt"), "reply");
    try (Relay r = new Relay(tmp)) {
      Files.writeString(tmp.resolve("filresp.IBOXA"), "# back to IBOXA\n-h127.0.0.1\n-t" + r.server.getPort()
        + "\n-oIBOXD\n-wpw\n-f*.txt\n-j" + d("back") + "\n");
      r.send("IBOXA", "IBOXB", "note.txt", "n1".getBytes());
      r.send("IBOXA", "IBOXC", "memo.txt", "n2".getBytes());
      // any.dat is what the IBOXD receive runs filresp on.
      r.send("IBOXA", "IBOXD", "any.dat", "x".getBytes());
      String rb = d("rb"), rc = d("rc");
      // Three receive lines go to the child: ed, Ed by its full class name, and filresp. The
      // working folder is tmp, where filresp.IBOXA sits.
      ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        where(ReqTest.class) + File.pathSeparator + where(EdiSend.class), ReqTest.class.getName(),
        r.receiveLine("IBOXB", rb, "ed"), r.receiveLine("IBOXC", rc, "brinevik.sender.req.Ed"),
        r.receiveLine("IBOXD", d("rd"), "filresp")).directory(tmp.toFile()).inheritIO();
      // Putting bin first makes the script shadow any editor of the same name for the child only.
      pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
      Process p = pb.start();
      try {
        // The child must finish within 30 seconds; destroyForcibly covers both outcomes.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      } finally {
        p.destroyForcibly();
      }
      assertEquals("n1", read(rb + "note.txt"));
      assertEquals("n2", read(rc + "memo.txt"));
      Path ed = tmp.resolve("edited");
      // The edited file may lag the child's exit, so this polls until it holds two lines, about
      // five seconds at most.
      for (int i = 0; i < 50 && (!ed.toFile().exists() || Files.readAllLines(ed).size() < 2); i++) Thread.sleep(100);
      // A set, since the order of the two entries is not fixed; each entry is the full path in its
      // receive folder.
      assertEquals(Set.of(rb + "note.txt", rc + "memo.txt"), Set.copyOf(Files.readAllLines(ed)));

      // Filresp sent back/*.txt to the mailbox the message came from
      String ra = r.receive("IBOXA", "ra", "");
      assertEquals("reply", read(ra + new File(ra).list()[0]));
    }
  }

  @Test
  void mailAndMvMailReachTheMailServer() throws Exception
  {
    // Both resources close in reverse order, the Relay first and then the mail receiver.
    try (TestSmtp gm = new TestSmtp(); Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "m.txt", "mail me".getBytes());
      r.send("IBOXA", "IBOXC", "o.edi", X12.getBytes());
      // Besides the queue folder, the line gives a subject, sender and recipients, a mail host, a
      // copy folder and -r.
      String recv = r.receive("IBOXB", "recv", "mail " + d("mq") + " -sGot -tedi@from.example,ops@to.example -h127.0.0.1 -c"
        + d("copy") + " -r");
      r.receive("IBOXC", "rc", "mv " + d("out") + " -v127.0.0.1,edi@from.example,ops@to.example");
      // Waits up to 5000 ms for two messages, one from mail and one from mv's -v option.
      assertTrue(gm.waitForIncomingEmail(5000, 2));
      MimeMessage[] m = gm.getReceivedMessages();
      assertEquals("Got", m[0].getSubject());
      // The mv message subject starts with SeIM, IBOXA twice and the Q prefix of the queue name.
      assertTrue(m[1].getSubject().startsWith("SeIM IBOXA IBOXA Q"));
      String[] body = {"mail me", X12};
      for (int i = 0; i < 2; i++) {
        assertEquals("edi@from.example", m[i].getFrom()[0].toString());
        assertEquals("ops@to.example", m[i].getAllRecipients()[0].toString());
        // Body part 1 holds the file's contents in both messages; part 0 is not checked.
        assertEquals(body[i], new String(((MimeMultipart) m[i].getContent()).getBodyPart(1).getInputStream().readAllBytes()));
      }
      assertEquals(0, new File(recv).list().length);
      assertTrue(new File(d("copy")).list()[0].matches("Q\\d+_m\\.txt"));
      assertEquals(X12, read(d("out") + "o.edi"));
      // The attachment keeps the received file name.
      assertEquals("o.edi", ((MimeMultipart) m[1].getContent()).getBodyPart(1).getFileName());
    }
  }

  @Test
  void regroupWritesEachGroupWithTheNextControlNumbers() throws Exception
  {
    Path ctrl = tmp.resolve("rg.properties");
    // Control numbers start from 41 and 7, unique is off, and mv_path is the folder the groups go
    // to.
    Files.writeString(ctrl, "isa_control=41\ngs_control=7\nunique=false\nmv_path=" + d("rg") + "\n");
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "po.edi", X12.getBytes());
      r.receive("IBOXB", "recv", "regroup " + ctrl);
    }
    // One file per group, named by transaction type, received name and group index: st850_po.edi_1
    // and st810_po.edi_2.
    String g1 = read(d("rg") + "st850_po.edi_1"), g2 = read(d("rg") + "st810_po.edi_2");
    // Each group becomes its own interchange, numbered one past the stored values: 41+1=42 and
    // 7+1=8 for the first, then 43 and 9.
    assertTrue(g1.startsWith(ISA.replace("000000001", "000000042") + "GS*PO*SENDER1*RECEIVER1*20240101*1200*8*X"), g1);
    assertTrue(g1.endsWith("~GE*1*8~IEA*1*000000042~"), g1);
    assertTrue(g2.startsWith(ISA.replace("000000001", "000000043") + "GS*IN*SENDER1*RECEIVER1*20240101*1200*9*X"), g2);
    assertTrue(g2.endsWith("~GE*1*9~IEA*1*000000043~"), g2);
    List<String> c = Files.readAllLines(ctrl);
    // The file keeps the last numbers used, 43 and 9, so the next run continues from there.
    assertTrue(c.contains("isa_control=43") && c.contains("gs_control=9"), c.toString());
  }

  @Test
  void jprocRunsItsClassOnEachPartAndTakesUpdatesOnlyFromTheAllowedMailbox() throws Exception
  {
    Path props = tmp.resolve("recv.properties"), list = tmp.resolve("list.txt");
    // The control file names Part as the class, allows list updates only from IBOXA, and gives the
    // list path.
    Files.writeString(props, "class=" + Part.class.getName() + "\nallow_update_list_ibox=IBOXA\nlist=" + list + "\n");
    Files.writeString(list, "old");
    String in = Files.createDirectories(tmp.resolve("in")) + File.separator;
    Files.writeString(Path.of(in + "m1.txt"), "one");
    Files.writeString(Path.of(in + "m2.txt"), "two");
    Vector packs = new Vector();
    new Io().setPack(new String[] {in + "*", "", "A", "B", null, "", ""}, new int[3], new boolean[3], null, packs);
    Part.seen.clear();
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "p.pack", Files.readAllBytes(Path.of(in + packs.elementAt(0))));
      // Both u.txt files carry -xulist, one from IBOXA and one from IBOXC, to test the mailbox
      // check.
      r.send("IBOXA", "IBOXB", "u.txt", "new".getBytes(), "-xulist");
      r.send("IBOXC", "IBOXB", "u.txt", "bad".getBytes(), "-xulist");
      r.receive("IBOXB", "recv", "jproc " + props);
      // Only IBOXA's update replaced the list content.
      assertEquals("new", Files.readString(list));
      // the refused update is processed like any other file
      assertEquals(List.of("m1.txt:one", "m2.txt:two", "u.txt:bad"), Part.seen);

      // no class: each part of a pack stays, under its own name
      Path none = tmp.resolve("none-class.properties");
      // An empty class value means no processor runs.
      Files.writeString(none, "class=\n");
      r.send("IBOXA", "IBOXD", "p.pack", Files.readAllBytes(Path.of(in + packs.elementAt(0))));
      String rd = r.receive("IBOXD", "rd", "jproc " + none);
      String[] parts = new File(rd).list();
      // Sorted because list() gives no fixed order, so m1's content comes before m2's.
      Arrays.sort(parts);
      assertEquals(List.of("one", "two"), List.of(read(rd + parts[0]), read(rd + parts[1])));

      // no control file: the default one is written (to eforward.home) and "jproc" hands over to Mv
      r.send("IBOXA", "IBOXC", "h.edi", X12.getBytes());
      // none.properties does not exist, and Relay set eforward.home to tmp, so the default file
      // lands under tmp/properties.
      r.receive("IBOXC", "rc", "jproc " + tmp.resolve("none.properties") + " jproc " + d("out"));
      assertEquals(X12, read(d("out") + "h.edi"));
      // The written default file holds an allow_update_list_ibox entry with its default value.
      assertTrue(Files.readAllLines(tmp.resolve("properties/recv.properties")).contains("allow_update_list_ibox=CORVEDIA"));
    }
  }
}
