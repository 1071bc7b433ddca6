/*
 * Runs Msg64 in both directions on real files in a temp folder. The -e run reads in/ and writes
 * Base64 text to out/ under the same names. It also archives the input and a _b64 copy to arc/ and
 * removes the input. The -d run then reads out/, plus a plain EDI file added there, and writes the
 * decoded bytes to dec/. It names each decoded file by the type of its content.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Msg64Test
{
  @TempDir
  Path tmp;

  @Test
  void encodeThenDecodeNamesTheResultByType() throws Exception
  {
    // A full X12 interchange whose bytes must come back unchanged after the round trip.
    byte[] x12 = ("ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*U*00401"
        + "*000000001*0*P*>~GS*PO*S*R*20240101*1200*1*X*004010~ST*850*0001~SE*2*0001~GE*1*1~IEA*1*000000001~").getBytes();
    byte[] xml = "<?xml version=\"1.0\"?><order>1</order>".getBytes();
    Files.createDirectories(tmp.resolve("in"));
    Files.write(tmp.resolve("in/m.x12"), x12);
    Files.write(tmp.resolve("in/o.xml"), xml);

    Msg64.main(new String[] {"-e", "-f" + tmp + "/in/*", "-k" + tmp + "/out/", "-j" + tmp + "/arc/"});
    assertFalse(Files.exists(tmp.resolve("in/m.x12")));
    assertArrayEquals(x12, Files.readAllBytes(tmp.resolve("arc/m.x12")));
    assertTrue(Files.isRegularFile(tmp.resolve("arc/m.x12_b64")));
    String enc = Files.readString(tmp.resolve("out/m.x12"));
    // Checks the encoded text begins with the Base64 of the ISA start and wraps its first line at
    // 72 characters.
    assertTrue(enc.startsWith("SVNBKjAwKiAg") && enc.split("\\R")[0].length() == 72, enc);

    // Not Base64; the decoder is expected to pass it through unchanged under its own name.
    byte[] plain = "ISA*00*          *00*~\r\n".getBytes();
    Files.write(tmp.resolve("out/plain.edi"), plain);
    Msg64.main(new String[] {"-d", "-f" + tmp + "/out/*", "-k" + tmp + "/dec/", "-j" + tmp + "/arc2/"});
    // The dot in the source name becomes a dash, and the extension is chosen by content: .edi for
    // X12, .xml for XML.
    assertArrayEquals(x12, Files.readAllBytes(tmp.resolve("dec/m-x12.edi")));
    assertArrayEquals(xml, Files.readAllBytes(tmp.resolve("dec/o-xml.xml")));
    assertArrayEquals(plain, Files.readAllBytes(tmp.resolve("dec/plain.edi")));
    // The decode run archives both the encoded input and its decoded output to arc2/.
    assertTrue(Files.isRegularFile(tmp.resolve("arc2/m.x12")) && Files.isRegularFile(tmp.resolve("arc2/m-x12.edi")));
  }
}
