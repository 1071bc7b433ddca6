/*
 * setUniqueName builds a file name from a pattern of '*'-separated parts, filled from the X12
 * envelope of the given file. It also fills the ret array with sender, receiver, type and a count.
 * The sequence file is set up in the temp folder first with initSeq.
 */
package eforward.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest
{
  @TempDir
  Path tmp;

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
    // The year is computed at run time, so the expected name does not depend on when the test
    // runs.
    String year = new SimpleDateFormat("yyyy").format(new Date());
    assertEquals("x-" + year + "_SENDER_RECEIVER_850_000000001_order.x12",
        io.setUniqueName(f.toString(), "order.x12", "x-*yyyy*_*ORIG***D*S*R*T*C*O", ret));
    assertEquals("SENDER", ret[0]);
    assertEquals("RECEIVER", ret[1]);
    assertEquals("850", ret[3]);
    // The file holds two ST sets, and ret[5] reads 2.
    assertEquals("2", ret[5]);
    // This pattern returns the original name unchanged.
    assertEquals("order.x12", io.setUniqueName(f.toString(), "order.x12", "***ORIG*ORIG**O"));
  }
}
