/*
 * Runs Terminator over an X12 file and an EDIFACT file. It first strips line breaks, then writes
 * each file to out/ with new segment terminators, and removes the input. The expected output shows
 * the effect of the -y, -s and -e codes. In X12, ~\r\n becomes ~\n. In EDIFACT, each ' is followed
 * by \r\n. A line break inside an ST segment is removed.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.*;

import eforward.util.Mt;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminatorTest
{
  @TempDir
  Path dir;

  static String x12(String r, String ctrl, String t)
  {
    // t follows every segment, including the ISA and the closing IEA.
    return "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*" + String.format("%-15s", r)
        + "*240101*1200*U*00401*" + ctrl + "*0*P*>" + t + "GS*PO*SENDER1*" + r + "*20240101*1200*1*X*004010" + t
        + "ST*850*0001" + t + "SE*2*0001" + t + "GE*1*1" + t + "IEA*1*" + ctrl + t;
  }

  static String edifact(String t)
  {
    // The UNA already ends in the ' terminator, so only the rest of t is appended. For t = "'\r\n"
    // that is "\r\n", and for t = "'" it is nothing.
    return "UNA:+.? '" + t.substring(1) + "UNB+UNOA:2+SENDER2:ZZ+RECEIVER3:ZZ+240101:1200+REF1" + t
        + "UNH+1+ORDERS:D:96A:UN" + t + "BGM+220+PO?'1" + t + "UNT+3+1" + t + "UNZ+1+REF1" + t;
  }

  @Test
  void stripsThenRewritesTerminatorsAndRemovesInput() throws Exception
  {
    Path in = Files.createDirectories(dir.resolve("in"));
    Path out = Files.createDirectories(dir.resolve("out"));
    // a line break inside a segment is only gone with -y
    Files.writeString(in.resolve("two.edi"), (x12("RECEIVER1", "000000001", "~\r\n")
                                             + x12("RECEIVER2", "000000002", "~\r\n")).replace("ST*", "ST*\n"));
    Files.writeString(in.resolve("one.edf"), edifact("'"));
    Mt mt = new Mt(300);
    new Terminator(new String[] {"-f" + in + "/*", "-k" + out + "/", "-y13,10", "-s126,10", "-e39,13,10", "-r"}, mt);
    mt.end();

    // The stray \n after ST* is gone, and each ~\r\n is now ~\n.
    assertEquals(x12("RECEIVER1", "000000001", "~\n") + x12("RECEIVER2", "000000002", "~\n"),
                 Files.readString(out.resolve("two.edi"), StandardCharsets.ISO_8859_1));
    assertEquals(edifact("'\r\n"), Files.readString(out.resolve("one.edf"), StandardCharsets.ISO_8859_1));
    // The -r run leaves in/ empty.
    assertEquals(0, in.toFile().list().length);
  }
}
