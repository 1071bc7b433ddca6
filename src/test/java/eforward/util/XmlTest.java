/*
 * Checks that Xml lays out a one-line document with one element per line, indented by nesting.
 * getElemRefsArray reads the file into a ListVect in the working folder, formatb writes the layout
 * into it, and clear then removes its working files. rmEscape turns named and numeric entities
 * into UTF-8 bytes.
 */
package eforward.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlTest
{
  @TempDir
  Path dir;

  @Test
  void laysOutOneElementToALine() throws Exception
  {
    Path f = dir.resolve("view");
    Files.write(f, ("<?xml version=\"1.0\"?><order id=\"7\"><!-- c --><item>A &amp; B</item>\n"
        + "  <note a=\"x>y\"/><empty></empty><text>one\n  two</text></order>").getBytes());
    String wd = dir.toString() + "/";
    Xml x = new Xml();
    ListVect l = x.getElemRefsArray(f.toString(), wd, 0);
    x.formatb(l, "view", wd, 0);
    List lines = new ArrayList();
    for (int i = 0; i < l.size(1); i++) lines.add(new String(l.read(i, 1)));
    assertEquals(Arrays.asList(
        "<?xml version=\"1.0\"?>\n",
        "<order id=\"7\">\n",
        "  <!-- c -->\n",
        "  <item>A &amp; B</item>\n",
        "  <note a=\"x>y\"/>\n",
        "  <empty></empty>\n",
        "  <text>one two</text>\n",
        "</order>\n"), lines);
    l.clear();
    // After clear, only the view file is left in the folder.
    assertEquals(1, dir.toFile().list().length);

    // Both decimal and hex character references are decoded, while "plain;" and the unterminated
    // "&x" pass through unchanged.
    assertEquals("<a> & \" ' é A plain;&x",
        new String(x.rmEscape("&lt;a&gt; &amp; &quot; &apos; &#233; &#x41; plain;&x".getBytes()), "UTF-8"));
  }
}
