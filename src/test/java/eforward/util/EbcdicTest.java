package eforward.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EbcdicTest
{
  @TempDir
  Path dir;

  @Test
  void roundTripAndDetection() throws Exception
  {
    String edi = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
        + "*240101*1200*U*00401*000000001*0*P*>~\r\nGS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~\r\n"
        + "ST*850*0001~\r\nBEG*00*SA*PO-123**20240101~\r\nSE*3*0001~\r\nGE*1*1~\r\nIEA*1*000000001~\r\n";
    Path asc = dir.resolve("in");
    Path ebc = dir.resolve("ebc");
    Path back = dir.resolve("back");
    Files.write(asc, edi.getBytes("US-ASCII"));
    Ebcdic e = new Ebcdic(new Util());

    e.toEbcdic(asc.toString(), ebc.toString());
    byte[] eb = Files.readAllBytes(ebc);
    assertArrayEquals(new byte[] {(byte) 0xc9, (byte) 0xe2, (byte) 0xc1, 0x5c}, java.util.Arrays.copyOf(eb, 4));
    assertTrue(e.isEbcdic(ebc.toString()));
    assertFalse(e.isEbcdic(asc.toString()));

    e.toAsci(ebc.toString(), back.toString(), "");
    assertArrayEquals(Files.readAllBytes(asc), Files.readAllBytes(back));
  }
}
