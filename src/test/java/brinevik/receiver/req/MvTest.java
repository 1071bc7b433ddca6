/*
 * Each test sends files between mailboxes through a Relay and receives them with an EdiSend
 * request line, then inspects the folders the request program wrote. The shared X12 text is one
 * interchange with two functional groups, a PO group with an 850 and an IN group with an 810. The
 * type-prefix and split tests depend on that shape. Folder paths end in a separator because the
 * options take folders in that form and file names are appended directly.
 */
package brinevik.receiver.req;

import static org.junit.jupiter.api.Assertions.*;

import eforward.util.Io;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mv, Mvbin and Ebc run by a receiving EdiSend on files sent through the stand-in server. */
class MvTest
{
  /**
   * The ISA segment with its '~' terminator; ReqTest reuses it to compare rewritten control
   * numbers.
   */
  static final String ISA = "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      "
    + "*240101*1200*U*00401*000000001*0*P*>~";
  static final String X12 = ISA
    + "GS*PO*SENDER1*RECEIVER1*20240101*1200*1*X*004010~ST*850*0001~BEG*00*SA*PO1**20240101~SE*3*0001~GE*1*1~"
    + "GS*IN*SENDER1*RECEIVER1*20240101*1200*2*X*004010~ST*810*0001~BIG*20240101*INV1~SE*3*0001~GE*1*2~"
    + "IEA*2*000000001~";

  @TempDir Path tmp;

  /**
   * Returns a temp subfolder path ending in the platform separator, e.g. <tmp>/out/ for "out".
   */
  private String d(String name)
  {
    return tmp.resolve(name) + File.separator;
  }

  static String read(String f) throws Exception
  {
    return Files.readString(Path.of(f));
  }

  @Test
  void mvMovesInUnderTheInboundNameWithCopyDetailLogAndSequence() throws Exception
  {
    // Closing the Relay stops the server and restores eforward.home, even when an assertion fails.
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "ORDERS_1.edi", X12.getBytes());
      // Besides the destination, the line gives a copy folder, -q, a log prefix and a sequence
      // file. The log is written as the prefix plus _mv.
      String recv = r.receive("IBOXB", "recv", "mv " + d("out") + " -c" + d("copy") + " -q -l" + tmp.resolve("log/in")
        + " -o" + tmp.resolve("seq/mv.seq"));
      assertEquals(X12, read(d("out") + "ORDERS_1.edi"));
      // The received file was moved, so the receive folder is left empty.
      assertEquals(0, new File(recv).list().length);
      String[] copy = new File(d("copy")).list();
      assertEquals(1, copy.length);
      // The copy is named by the queue name, Q plus digits, then an underscore and the original
      // name.
      assertTrue(copy[0].matches("Q\\d+_ORDERS_1\\.edi"), copy[0]);
      // The queue name is the text before the first '_', e.g. "Q17" from "Q17_ORDERS_1.edi".
      String q = copy[0].substring(0, copy[0].indexOf('_'));
      // detail: inbound name, original name, destination (the peer), origin, queue name
      assertEquals(recv + "ORDERS_1.edi,ORDERS_1.edi,IBOXA,IBOXA," + q + ",",
                   read(d("out") + "ORDERS_1.edi_detail").trim());
      // The log must hold an entry marked "mvf:".
      assertTrue(read(tmp.resolve("log/in_mv").toString()).contains("mvf:"));
      assertTrue(tmp.resolve("seq/mv.seq").toFile().isFile());
    }
  }

  @Test
  void namesTakeTheNewExtensionAndPrefix() throws Exception
  {
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "inv.edi", X12.getBytes());
      r.send("IBOXA", "IBOXC", "inv.edi", X12.getBytes());
      r.send("IBOXA", "IBOXD", "inv.edi", X12.getBytes());
      // Each mailbox received its own copy, so each naming option runs on a fresh receipt: -ftxt,
      // -uPRE_ and a bare -u.
      r.receive("IBOXB", "rb", "mv " + d("f") + " -ftxt");
      r.receive("IBOXC", "rc", "mv " + d("u") + " -uPRE_");
      r.receive("IBOXD", "rd", "mv " + d("q") + " -u");
      // With -ftxt the old extension stays as _edi and txt is added, so inv.edi becomes
      // inv_edi.txt.
      assertArrayEquals(new String[] {"inv_edi.txt"}, new File(d("f")).list());
      assertArrayEquals(new String[] {"PRE_inv.edi"}, new File(d("u")).list());
      // an empty prefix is the queue name
      assertTrue(new File(d("q")).list()[0].matches("Q\\d+_inv\\.edi"));
    }
  }

  @Test
  void terminatorsAndSeparatorsAreRewritten() throws Exception
  {
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "t.edi", X12.getBytes());
      // -s13,10 gives decimal character codes, CR and LF, that replace each '~'. With -r,+ each
      // '*' becomes '+', as the expected text shows.
      r.receive("IBOXB", "recv", "mv " + d("out") + " -s13,10 -r,+");
      assertEquals(X12.replace('*', '+').replace("~", "\r\n"), read(d("out") + "t.edi"));
    }
  }

  @Test
  void packIsUnpackedOnReceipt() throws Exception
  {
    String in = Files.createDirectories(tmp.resolve("in")) + File.separator;
    Files.writeString(Path.of(in + "1.edi"), X12);
    Files.writeString(Path.of(in + "2.txt"), "two");
    Vector packs = new Vector();
    // setPack packs the files matched by the wildcard into one file in the same folder and records
    // its name in packs, read back with elementAt(0).
    assertTrue(new Io().setPack(new String[] {in + "*", "", "A", "B", null, "", ""}, new int[3], new boolean[3], null, packs));
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "p.pack", Files.readAllBytes(Path.of(in + packs.elementAt(0))));
      String recv = r.receive("IBOXB", "recv", "mv " + d("out"));
      assertEquals(X12, read(d("out") + "1.edi"));
      assertEquals("two", read(d("out") + "2.txt"));
      // Both members were unpacked and nothing is left in the receive folder.
      assertEquals(0, new File(recv).list().length);
      // -t puts each member's own transaction type before its name
      r.send("IBOXA", "IBOXC", "p.pack", Files.readAllBytes(Path.of(in + packs.elementAt(0))));
      r.receive("IBOXC", "rc", "mv " + d("st") + " -t");
      // The 850 member becomes st850_1.edi, while 2.txt, which has no transaction set, gets st000.
      assertEquals(Set.of("st850_1.edi", "st000_2.txt"), Set.of(new File(d("st")).list()));

      // -b splits each member into its interchanges, under the member's own name
      String in2 = Files.createDirectories(tmp.resolve("in2")) + File.separator;
      Files.writeString(Path.of(in2 + "a.edi"), X12);
      // The second member differs only in its interchange control number, so the two outputs can
      // be told apart.
      Files.writeString(Path.of(in2 + "b.edi"), X12.replace("000000001", "000000002"));
      packs.clear();
      assertTrue(new Io().setPack(new String[] {in2 + "*", "", "A", "B", null, "", ""}, new int[3], new boolean[3], null, packs));
      r.send("IBOXA", "IBOXD", "p.pack", Files.readAllBytes(Path.of(in2 + packs.elementAt(0))));
      r.receive("IBOXD", "rd", "mv " + d("b") + " -b");
      // The _001 suffix numbers each member's first interchange, and every member is split under
      // its own name.
      assertEquals(X12, read(d("b") + "a.edi_001"));
      assertEquals(X12.replace("000000001", "000000002"), read(d("b") + "b.edi_001"));
    }
  }

  @Test
  void mvAndMvbinRouteByTheTransFile() throws Exception
  {
    Path trans = tmp.resolve("mv.trans");
    // The mvedi line lists the two ISA IDs, the two mailboxes and edi/; the mvbin line lists IBOXA
    // and bin/.
    Files.writeString(trans, "e1=mvedi-SENDER1,RECEIVER1,IBOXA,IBOXB," + d("edi") + "\nb1=mvbin,IBOXA," + d("bin") + "\n");
    try (Relay r = new Relay(tmp)) {
      r.send("IBOXA", "IBOXB", "a.edi", X12.getBytes());
      r.send("IBOXA", "IBOXC", "b.edi", X12.getBytes());
      // Mv takes the trans file after -me, and Mvbin takes it after -m.
      r.receive("IBOXB", "rb", "mv " + d("out") + " -me," + trans);
      r.receive("IBOXC", "rc", "mvbin " + d("out") + " -m" + trans);
      assertEquals(X12, read(d("edi") + "a.edi"));
      assertEquals(X12, read(d("bin") + "b.edi"));
      // Both files matched a route, so nothing was written to the default out folder.
      assertEquals(0, new File(d("out")).list().length);
    }
  }

  @Test
  void ebcWritesEbcdicInTheCodePageGiven() throws Exception
  {
    try (Relay r = new Relay(tmp)) {
      // The same two characters go to two mailboxes, so ebc runs once with its default code page
      // and once with -mIBM1047.
      r.send("IBOXA", "IBOXB", "e.txt", "A[".getBytes());
      r.send("IBOXA", "IBOXC", "e.txt", "A[".getBytes());
      r.receive("IBOXB", "rb", "ebc " + d("o1"));
      r.receive("IBOXC", "rc", "ebc " + d("o2") + " -mIBM1047");
      // 'A' gives the same byte under both code pages; only the byte for '[' differs.
      assertArrayEquals(new byte[] {(byte) 0xc1, (byte) 0xba}, Files.readAllBytes(Path.of(d("o1") + "e.txt")));
      assertArrayEquals(new byte[] {(byte) 0xc1, (byte) 0xad}, Files.readAllBytes(Path.of(d("o2") + "e.txt")));
    }
  }
}
