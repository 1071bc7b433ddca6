/*
 * FileTypes must classify files by their content, not by their extension: the X12 file is named
 * .xml, the XML and EDIFACT files are named .edi, and the zip is named .txt. Each file's type
 * number is asserted, and the single checks (isX12, isEdifact, isXml, isZip) are run on the top
 * bytes returned by readTop, or on the path for isZip.
 */
package eforward.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTypesTest
{
  @TempDir
  Path dir;

  private String file(String name, byte[] content) throws Exception
  {
    Path p = dir.resolve(name);
    Files.write(p, content);
    return p.toString();
  }

  @Test
  void detectsByContent() throws Exception
  {
    String x12 = file("a.xml", "ISA*00*          *00*          *ZZ*S*ZZ*R~GS*PO*S*R~".getBytes());
    String edf = file("b.edi", "UNA:+.? 'UNB+UNOA:1+S:ZZ+R:ZZ+240101:1200+1'".getBytes());
    String xml = file("c.edi", "<?xml version=\"1.0\"?>\n<order><id>1</id></order>".getBytes());
    // The first four bytes, P K 3 4, form the zip local header signature.
    String zip = file("d.txt", new byte[] {'P', 'K', 3, 4, 20, 0, 0, 0, 8, 0});

    assertEquals(0, new FileTypes(x12, "a.xml").getTypeNumber());
    assertEquals(2, new FileTypes(edf, "b.edi").getTypeNumber());
    assertEquals(7, new FileTypes(xml, "c.edi").getTypeNumber());
    assertEquals(10, new FileTypes(zip, "d.txt").getTypeNumber());

    FileTypes ft = new FileTypes();
    assertTrue(ft.isX12(ft.readTop(x12)));
    assertTrue(ft.isEdifact(ft.readTop(edf)));
    assertTrue(ft.isXml(ft.readTop(xml), false));
    // X12 text is not taken as XML even with the true flag.
    assertFalse(ft.isXml(ft.readTop(x12), true));
    assertTrue(ft.isZip(zip));
    assertFalse(ft.isZip(xml));
  }
}
