/*
 * Checks how EdiMbg reads X12 and EDIFACT envelopes from raw bytes and matches files against
 * routing rows in a trans file. Test data is built in memory by isa and x12 and turned into
 * ISO-8859-1 bytes, so each character is one byte. getPartner and getMsgPartner return
 * fixed-position arrays; the asserts pin which slot holds sender, receiver, control number,
 * separators and message type. getMatch is checked for a specific row, a default row, a mailbox
 * row and a process that no row serves.
 */
package eforward.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiMbgTest
{
  @TempDir
  Path dir;

  EdiMbg edi = new EdiMbg();

  static String isa(String s, String r, String ctrl)
  {
    // Sender and receiver are padded to 15 characters, the fixed width of those ISA fields.
    return "ISA*00*          *00*          *ZZ*" + String.format("%-15s", s) + "*ZZ*" + String.format("%-15s", r)
        + "*240101*1200*U*00401*" + ctrl + "*0*P*>";
  }

  /** One X12 interchange, each segment ended by term. */
  static String x12(String s, String r, String ctrl, String type, String term)
  {
    String[] segs = {isa(s, r, ctrl), "GS*PO*" + s + "*" + r + "*20240101*1200*7*X*004010", "ST*" + type + "*0001",
                     "BEG*00*SA*PO1**20240101", "SE*3*0001", "GE*1*7", "IEA*1*" + ctrl};
    return String.join(term, segs) + term;
  }

  static byte[] b(String s)
  {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  Path file(String name, String text) throws Exception
  {
    return Files.write(dir.resolve(name), b(text));
  }

  @Test
  void envelopes() throws Exception
  {
    // The terminator is three bytes, a tilde followed by CR LF, so getSegTerm must report all
    // three.
    String x = x12("SENDER1", "RECEIVER1", "000000001", "850", "~\r\n");
    String[] p = edi.getPartner(b(x), false, false);
    assertEquals("SENDER1", p[1]);
    assertEquals("RECEIVER1", p[3]);
    assertEquals("000000001", p[4]);
    assertEquals("*", p[5]);
    assertEquals("~", p[6]);
    assertEquals(">", p[8]);
    assertEquals("850", p[10]);
    // The terminator comes back as decimal byte codes: 126 for the tilde, 13 for CR, 10 for LF;
    // the EDIFACT form stays empty for X12.
    assertEquals("126,13,10", edi.getSegTerm(b(x)));
    assertEquals("", edi.getEdfSegTerm(b(x)));
    assertArrayEquals(new byte[] {126, 13, 10}, edi.setSegTerm(edi.getSegTerm(b(x))));

    // a GS record and an ST record only (Mv's group header form)
    String[] g = edi.getPartnerType(b("GS*IN*GSSEND*GSRECV*20240101*1200*9*X*004010~ST*810*0001~"));
    assertEquals("GSSEND", g[1]);
    assertEquals("GSRECV", g[3]);
    assertEquals("810", g[10]);

    // EDIFACT with a UNA that makes '*' the element separator; "?*" is a released '*'
    String u = "UNA:*.? 'UNB*UNOC:3*SEND?*ER:14*RECV:ZZ*240101:1200*REF42'UNH*1*ORDERS:D:96A:UN'BGM*220*PO1'"
        + "UNT*3*1'UNZ*1*REF42'";
    // The UNA header sets the separators, so the released "?*" in the sender stays part of the
    // value, giving SEND*ER.
    byte[][] m = edi.getMsgPartner(b(u), false, false);
    assertEquals("14", new String(m[0]));
    assertEquals("SEND*ER", new String(m[1]));
    assertEquals("ZZ", new String(m[2]));
    assertEquals("RECV", new String(m[3]));
    assertEquals("REF42", new String(m[4]));
    assertArrayEquals(b("*"), m[5]);
    assertArrayEquals(b("'"), m[6]);
    assertArrayEquals(b(":"), m[8]);
    assertEquals("ORDERS", new String(m[10]));
    // 39 is the byte code of the apostrophe, the segment terminator in this message.
    assertEquals("39", edi.getEdfSegTerm(b(u)));
    Vector[] recs = edi.getEdiRecs(b(u), false, true);
    assertEquals("ORDERS", recs[3].elementAt(1));
    assertEquals(Integer.valueOf(0), recs[1].elementAt(0));
    assertEquals(Integer.valueOf(5), recs[1].elementAt(1));

    // Text with no envelope still yields all 11 slots, filled with empty strings.
    String[] none = edi.getPartner(b("just some text"), false, false);
    assertEquals(11, none.length);
    assertEquals("", none[1]);
  }

  @Test
  void matchesTransRows() throws Exception
  {
    // Three rows: one for SENDER1 to RECEIVER1 with a name pattern, a default for sender_dir, and
    // one for mailbox MBOX under the mvedi process.
    String trans = file("split.trans",
        "# test routes\n"
        + "t1=sender_dir-SENDER1,RECEIVER1,out/s1/,,,,,,*MMdd*_*.edi***D*C*S*T*F\n"
        + "t2=sender_dir-def,default,out/def/|out/copy/\n"
        + "t3=mvedi-MBOX,default,ORIG,DEST,out/mbox/,,,,,NEWPARTNER\n").toString();
    String a = file("a.edi", x12("SENDER1", "RECEIVER1", "000000001", "850", "~")).toString();
    // SENDER1 to RECEIVER1 matches the first row, whose name pattern fills r[7].
    String[] r = edi.getMatch(a, "orig.edi", trans, "sender_dir", "sender_dir_xml", "", null);
    assertTrue(r.length >= 10);
    assertEquals("out/s1/", r[0]);
    assertTrue(r[7].length() > 0);

    String other = file("o.edi", x12("OTHER", "RECEIVER1", "000000002", "850", "~")).toString();
    // OTHER has no row of its own, so the default row wins, and r[7] is empty because it has no
    // pattern.
    r = edi.getMatch(other, other, trans, "sender_dir", "sender_dir_xml", "", null);
    assertEquals("out/def/|out/copy/", r[0]);
    assertEquals("", r[7]);

    // The mailbox MBOX selects the third row, which supplies ORIG, the output folder and the new
    // partner.
    r = edi.getMatch(other, other, trans, "mvedi", "mvxml", "MBOX", null);
    assertEquals("ORIG", r[0]);
    assertEquals("out/mbox/", r[2]);
    assertEquals("NEWPARTNER", r[8]);
    // No row belongs to the copyf process, so there is no match and the array is empty.
    assertEquals(0, edi.getMatch(other, other, trans, "copyf", "mvxml", "MBOX", null).length);
  }
}
