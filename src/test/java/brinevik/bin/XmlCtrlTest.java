/*
 * Runs XmlCtrl twice with the same list file and captures what it prints. The first document has a
 * namespaced Order root whose OrderNumber and BuyerName match the list entry. The second has an
 * Invoice root, and for it the test expects the same prefix with empty fields.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlCtrlTest
{
  @TempDir
  Path dir;

  @Test
  void printsControlNumberAndNameFromTheList() throws Exception
  {
    Path lst = Files.writeString(dir.resolve("xml.lst"), "x1=ctrl-Order,default,,,,OrderNumber,BuyerName\n");
    Path order = Files.writeString(dir.resolve("order.xml"), "<?xml version=\"1.0\"?>\n<ns:Order xmlns:ns=\"urn:x\">"
        + "<ns:OrderNumber>PO-4711</ns:OrderNumber><ns:BuyerName>Smith &amp; Co</ns:BuyerName></ns:Order>\n");
    Path other = Files.writeString(dir.resolve("inv.xml"), "<Invoice><OrderNumber>9</OrderNumber></Invoice>");
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      XmlCtrl.main(new String[] {order.toString(), lst.toString()});
      XmlCtrl.main(new String[] {other.toString(), lst.toString()});
    } finally {
      System.setOut(old);
    }
    // The namespace prefix does not stop the match, and the escaped ampersand comes out decoded.
    // Removing "\r" lets the check pass where println ends lines with CRLF.
    assertEquals("ctrl:PO-4711^Smith & Co\nctrl:^\n", buf.toString().replace("\r", ""));
  }
}
