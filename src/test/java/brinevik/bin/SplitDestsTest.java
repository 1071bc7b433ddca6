/*
 * Runs SplitDests on a folder of mixed files, with the sequence file and log paths placed under
 * the temp folder. Files are written into in/, the run processes them, and the output folders are
 * then checked. split builds the shared arguments, and each test adds its own -k target and flags.
 * X12 and EDIFACT input is split into one file per interchange, named by receiver and a sequence.
 * A route table can move these into other folders or copy them. A broken interchange is renamed
 * with _err and reported by mail.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.*;

import eforward.util.Mt;
import eforward.util.TestSmtp;
import eforward.util.Util;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitDestsTest
{
  @TempDir
  Path dir;

  static String x12(String r, String ctrl, String ieaCtrl)
  {
    // The receiver is padded to 15 characters as ISA needs. The ISA and IEA control numbers are
    // separate arguments so a mismatched pair can be built.
    return "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*" + String.format("%-15s", r)
        + "*240101*1200*U*00401*" + ctrl + "*0*P*>~GS*PO*SENDER1*" + r + "*20240101*1200*1*X*004010~"
        + "ST*850*0001~SE*2*0001~GE*1*1~IEA*1*" + ieaCtrl + "~";
  }

  /**
   * A single EDIFACT interchange from SENDER2 to RECEIVER3.
   */
  static final String EDF = "UNA:+.? 'UNB+UNOA:2+SENDER2:ZZ+RECEIVER3:ZZ+240101:1200+REF1'UNH+1+ORDERS:D:96A:UN'"
      + "UNT+2+1'UNZ+1+REF1'";

  Path in;
  Path out;

  @BeforeEach
  void folders() throws Exception
  {
    in = Files.createDirectories(dir.resolve("in"));
    out = Files.createDirectories(dir.resolve("out"));
  }

  /** Runs SplitDests on dir/in/* with its sequence file, mail spool and output capture under dir. */
  void split(String k, String... more) throws Exception
  {
    // -b holds the folder, subfolder and sequence file name, giving dir/prop/split.seq.
    String[] base = {"-f" + in + "/*", "-k" + k, "-b" + dir + "/,prop,split.seq", "-U" + dir + "/log/so", "-i0", "-r"};
    Mt mt = new Mt(300);
    // The constructor performs the whole run; Mt(300) is ended right after it returns.
    new SplitDests(new Util().append(base, more), mt);
    mt.end();
  }

  /** The one file in d, named receiver_seq_nnn seq. */
  static String only(Path d, String receiver, String nnn) throws Exception
  {
    String[] l = d.toFile().list();
    assertEquals(1, l.length, d.toString());
    // The regex needs the same nine digits twice, e.g. RECEIVER1_000000123_001000000123, with nnn
    // between them.
    assertTrue(l[0].matches(receiver + "_(\\d{9})_" + nnn + "\\1"), l[0]);
    return Files.readString(d.resolve(l[0]), StandardCharsets.ISO_8859_1);
  }

  @Test
  void splitsPerReceiverRoutesByTransAndMovesBinaries() throws Exception
  {
    Files.writeString(in.resolve("two.edi"), x12("RECEIVER1", "000000001", "000000001")
                                             + x12("RECEIVER2", "000000002", "000000002"));
    Files.writeString(in.resolve("one.edf"), EDF);
    Files.write(in.resolve("doc.pdf"), new byte[] {'%', 'P', 'D', 'F', 0, 1, 2});
    String o = out + File.separator;
    // Row s1 sends RECEIVER1 from SENDER1 to r1/, and s2 sends any SENDER2 receiver to both other/
    // and copy/. Row b1 moves binaries to bin/.
    Path trans = Files.writeString(dir.resolve("split.trans"),
        "s1=sender_dir-SENDER1,RECEIVER1," + o + "r1/\n"
        + "s2=sender_dir-SENDER2,default," + o + "other/|" + o + "copy/\n"
        + "b1=mvbin_type-def,default," + o + "bin/\n");
    // -k is the default output folder, then the route table after a comma.
    split(o + "," + trans);

    assertEquals(x12("RECEIVER1", "000000001", "000000001"), only(out.resolve("r1"), "RECEIVER1", "001"));
    assertEquals(EDF, only(out.resolve("other"), "RECEIVER3", "001"));
    assertEquals(EDF, only(out.resolve("copy"), "RECEIVER3", "001"));
    // no row for RECEIVER2: it stays in the -k folder
    String[] l = out.toFile().list((d, n) -> n.startsWith("RECEIVER2_"));
    assertEquals(1, l.length);
    // RECEIVER2 is the second output, so its file carries 002.
    assertTrue(l[0].matches("RECEIVER2_(\\d{9})_002\\1"), l[0]);
    assertTrue(Files.isRegularFile(out.resolve("bin/doc.pdf")));
    assertTrue(Files.isRegularFile(dir.resolve("prop/split.seq")));
    assertEquals(0, in.toFile().list().length);
  }

  @Test
  void brokenInterchangeGoesToErrFileAndErrorMail() throws Exception
  {
    try (TestSmtp gm = new TestSmtp()) {
      // The second interchange has ISA control 000000002 but IEA 000000009.
      String bad = x12("RECEIVER1", "000000001", "000000001") + x12("RECEIVER2", "000000002", "000000009");
      Files.writeString(in.resolve("bad.edi"), bad);
      split(out + File.separator, "-m127.0.0.1,ops@example.com");

      // Nothing is written for the good interchange either; the file is handled as a whole.
      assertEquals(0, out.toFile().list().length);
      assertArrayEquals(new String[] {"bad.edi_err"}, in.toFile().list());
      assertEquals(bad, Files.readString(in.resolve("bad.edi_err"), StandardCharsets.ISO_8859_1));
      MimeMessage[] got = gm.getReceivedMessages();
      assertEquals(1, got.length);
      // One mail goes to the address after the host in -m.
      assertEquals("Acme SplitDest error", got[0].getSubject());
      assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
    }
  }

  @Test
  void appendPutsTheMessagesForOneReceiverInOneFile() throws Exception
  {
    // Two RECEIVER1 interchanges, then one for RECEIVER2.
    String r1 = x12("RECEIVER1", "000000001", "000000001") + x12("RECEIVER1", "000000002", "000000002");
    Files.writeString(in.resolve("three.edi"), r1 + x12("RECEIVER2", "000000003", "000000003"));
    split(out + File.separator, "-a");

    String[] l = out.toFile().list();
    java.util.Arrays.sort(l);
    assertEquals(2, l.length);
    // With -a, both RECEIVER1 messages share file 001 and RECEIVER2 gets 002. These names have no
    // repeated nine digits.
    assertTrue(l[0].matches("RECEIVER1_\\d{9}_001") && l[1].matches("RECEIVER2_\\d{9}_002"), l[0] + " " + l[1]);
    assertEquals(r1, Files.readString(out.resolve(l[0]), StandardCharsets.ISO_8859_1));
  }
}
