package brinevik.bin.cli;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintPainterTest
{
  @TempDir Path tmp;

  @Test
  void printsPagesWithTitleAndPageNumberAndWrapsLongLines() throws Exception
  {
    // a line of characters of two bytes each, then 99 lines of 80 characters: wrapped at 10 points
    // each becomes 76 + 4 characters
    StringBuilder sb = new StringBuilder("æøå\r\n");
    // The three-digit number ahead of the x's shows which source line each drawn string came from.
    for (int i = 0; i < 99; i++) sb.append(String.format("%03d", i)).append("x".repeat(77)).append("\r\n");
    Path f = tmp.resolve("t.txt");
    Files.writeString(f, sb);

    // the page Print sets up: letter paper, 63/45 margins
    Paper p = new Paper();
    p.setSize(8.5 * 72, 11 * 72);
    // The margins are the same on both sides: 63 + 486 + 63 = 612 wide and 45 + 702 + 45 = 792
    // high, the letter size in points.
    p.setImageableArea(63, 45, 486, 702);
    PageFormat pf = new PageFormat();
    pf.setPaper(p);
    List<String> drawn = new ArrayList<>();
    // The override records each string instead of painting it, so the test reads back the drawn
    // text in order.
    Graphics g = new DebugGraphics(new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).getGraphics())
    {
      @Override
      public void drawString(String s, int x, int y)
      {
        drawn.add(s);
      }
    };
    PrintPainter pp = new PrintPainter(f.toString(), "Demo", true, "10");
    int pages = 0;
    while (true) {
      int n = drawn.size();
      // The loop ends at the first page index that does not return PAGE_EXISTS.
      if (pp.print(g, pf, pages) != Printable.PAGE_EXISTS) break;
      // a printer may ask for a page twice: it comes out the same
      List<String> once = new ArrayList<>(drawn.subList(n, drawn.size()));
      drawn.subList(n, drawn.size()).clear();
      pp.print(g, pf, pages);
      assertEquals(once, drawn.subList(n, drawn.size()));
      pages++;
    }
    // 67 lines fit under the title on a page, so 199 lines take 3 pages
    assertEquals(3, pages);
    assertEquals("Demo, page: 1", drawn.get(0));
    // Each full page draws a title plus 67 lines, which is 68 strings, so titles sit at 0, 68 and
    // 136. The last page has 202 - 136 = 66 strings, which is its title plus 65 lines, and 67 + 67
    // + 65 = 199.
    assertEquals("Demo, page: 2", drawn.get(68));
    assertEquals("Demo, page: 3", drawn.get(136));
    // How the two-byte characters read back depends on the default charset, so they are checked
    // under UTF-8 only.
    if (Charset.defaultCharset().equals(StandardCharsets.UTF_8)) assertEquals("æøå", drawn.get(1));
    assertEquals("000" + "x".repeat(73), drawn.get(2));
    assertEquals("xxxx", drawn.get(3));
    assertEquals(202, drawn.size());

    // a page range that starts at page 2 prints the lines of page 2
    List<String> page2 = new ArrayList<>(drawn.subList(68, 136));
    drawn.clear();
    // A fresh painter asked for index 1 first, with no earlier call for index 0, must still find
    // where page 2 starts.
    new PrintPainter(f.toString(), "Demo", true, "10").print(g, pf, 1);
    assertEquals(page2, drawn);
  }
}
