package eforward.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest
{
  @TempDir
  Path tmp;

  @Test
  void packThenUnpackGivesTheSameFiles() throws Exception
  {
    Path in = Files.createDirectories(tmp.resolve("in"));
    byte[][] data = {"ISA*00*~\r\nGS*PO~\n".getBytes(), new byte[70000], new byte[0]};
    for (int i = 0; i < data[1].length; i++) data[1][i] = (byte) (i * 31);
    String[] names = {"a.edi", "b.bin", "c.txt"};
    for (int i = 0; i < 3; i++) Files.write(in.resolve(names[i]), data[i]);
    Files.writeString(in.resolve("old_pack"), "not to be packed");

    Io io = new Io();
    Vector packs = new Vector();
    String dir = in.toString() + "/";
    assertTrue(io.setPack(new String[] {dir + "*", "", "SNDR", "RCVR", null, "", dir}, new int[] {0, 2, 0},
        new boolean[] {true, true, false}, null, packs));
    assertEquals(2, packs.size());
    for (int i = 0; i < 3; i++) assertFalse(Files.exists(in.resolve(names[i])));
    assertTrue(Files.exists(in.resolve("old_pack")));

    Vector got = new Vector();
    for (int p = 0; p < packs.size(); p++) {
      String pk = (String) packs.elementAt(p);
      assertTrue(io.isPack(dir + pk));
      got.addAll(io.getPack(dir, pk, tmp.resolve("out").toString() + "/q_", "", ""));
    }
    assertEquals(java.util.Arrays.asList(names), got);
    for (int i = 0; i < 3; i++) assertArrayEquals(data[i], Files.readAllBytes(tmp.resolve("out/q_" + names[i])));

    assertFalse(io.isPack(dir + "old_pack"));
    assertEquals(0, io.getPack(dir, "old_pack", dir, "", "").size());
  }

  @Test
  void sequenceCountsOnAcrossInstances()
  {
    String dir = tmp.toString() + "/";
    Io a = new Io();
    Io b = new Io();
    assertTrue(a.initSeq(dir, "t.seq", ""));
    assertTrue(b.initSeq(dir, "t.seq", ""));
    assertEquals("000000001", a.getSeq(2, 9));
    assertEquals("000000002", b.getSeq(2, 9));
    assertEquals("001", b.getSeq(1, 3));
    Io later = new Io();
    later.initSeq(dir, "t.seq", "");
    assertEquals("000000003", later.getSeq(2, 9));
    assertEquals("u000000002.x", later.setName(".x", 1, "u", 9));
  }

  @Test
  void uniqueNameFromX12Spec() throws Exception
  {
    String isa = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
        + "*240101*1200*U*00401*000000001*0*P*>~";
    String x12 = isa + "GS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~"
        + "ST*850*0001~BEG*00*SA*1~SE*3*0001~ST*850*0002~BEG*00*SA*2~SE*3*0002~GE*2*1~IEA*1*000000001~";
    Path f = tmp.resolve("in.tmp");
    Files.writeString(f, x12);
    Io io = new Io();
    io.initSeq(tmp.toString() + "/", "u.seq", "");
    String[] ret = {"", "", "", "", "", ""};
    String year = new SimpleDateFormat("yyyy").format(new Date());
    assertEquals("x-" + year + "_SENDER_RECEIVER_850_000000001_order.x12",
        io.setUniqueName(f.toString(), "order.x12", "x-*yyyy*_*ORIG***D*S*R*T*C*O", ret));
    assertEquals("SENDER", ret[0]);
    assertEquals("RECEIVER", ret[1]);
    assertEquals("850", ret[3]);
    assertEquals("2", ret[5]);
    assertEquals("order.x12", io.setUniqueName(f.toString(), "order.x12", "***ORIG*ORIG**O"));
  }
}
