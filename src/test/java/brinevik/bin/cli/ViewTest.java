/*
 * Drives View's file display without the chooser: the fields File, View File would fill are set
 * directly, and setFile2 runs on the event thread. An X12 interchange with '~' terminators must
 * show one segment to a list row in a dialog titled with its path and page. The dialog's Search
 * and the offline save are then exercised. A zip of the same file checks that unpacking leaves a
 * same-named file in the working folder alone. A second test runs ViewEdi in a headless JVM and
 * expects its output to name HeadlessException.
 */
package brinevik.bin.cli;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ViewTest
{
  @TempDir Path tmp;
  /**
   * Only the GUI test sets this; close skips teardown while it is null, as after the headless
   * test.
   */
  View v;

  @AfterEach
  void close() throws Exception
  {
    if (v == null) return;
    v.running = false;
    v.iMt.end();
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  // the first component of type c under p, or null
  static <T> T find(Container p, Class<T> c, String text)
  {
    for (Component k : p.getComponents()) {
      // Depth first: a match at this level wins before its children are searched. A non-null text
      // is compared with getText through a cast, so text may be given only when c is
      // AbstractButton or a subtype.
      if (c.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return c.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, c, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  @Test
  void showsAnX12FileOneSegmentToALineSearchesAndSaves() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    List<String> segs = Arrays.asList(
        "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*U*00401*000000001*0*P*>",
        "GS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010", "ST*850*0001", "BEG*00*SA*PO123**20240101",
        "PO1*1*10*EA*9.95**VP*ABC", "CTT*1", "SE*5*0001", "GE*1*1", "IEA*1*000000001");
    // Joining with '~' plus a final terminator makes the file a single line of nine segments.
    Files.writeString(tmp.resolve("in.edi"), String.join("~", segs) + "~");
    String dir = tmp.toString() + "/";
    v = new View();
    // what File, View File sets from the chooser; conversion files go to pwd
    v.pwd = dir;
    v.fpath = dir;
    v.ffile = "in.edi";
    // invokeAndWait returns only after setFile2 has built the list and dialog, so resultList can
    // be read right away.
    SwingUtilities.invokeAndWait(() -> v.setFile2());

    List<String> shown = new ArrayList<>();
    for (int i = 0; i < v.resultList.size(); i++) shown.add((String) v.resultList.get(i));
    assertEquals(segs, shown);
    JDialog d = null;
    // The dialog is picked by its exact title, the full path followed by the page count; this
    // small file reads Page 1 of 1.
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().equals(dir + "in.edi Page 1 of 1")) d = (JDialog) w;
    }
    assertNotNull(d);

    // Search ignores case and selects the first line holding the text
    JDialog dd = d;
    SwingUtilities.invokeAndWait(() -> {
      // Lowercase "ctt" must match CTT*1, the segment at index 5 (ISA, GS, ST, BEG, PO1, CTT).
      find(dd.getContentPane(), JTextField.class, null).setText("ctt");
      find(dd.getContentPane(), AbstractButton.class, "Search").doClick();
    });
    JList list = find(d.getContentPane(), JList.class, null);
    // The selection may be set after the click returns, so this polls for about five seconds.
    for (int i = 0; i < 50 && list.getSelectedIndex() != 5; i++) Thread.sleep(100);
    assertEquals(5, list.getSelectedIndex());

    // Save writes the converted text, one segment to a line
    v.wkdir = dir;
    v.wkfile = "in_edi.txt";
    v.vSaveOffline();
    assertEquals(segs, Files.readAllLines(tmp.resolve("in_edi.txt")));

    // a zip is unzipped under the view's own names, so a file of the working directory named as
    // one of its entries stays
    Path work = Files.createDirectories(tmp.resolve("work"));
    Files.writeString(work.resolve("in.edi"), "keep");
    // The entry is named in.edi and holds the same X12 bytes; close writes the zip's directory
    // before View opens it.
    ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tmp.resolve("in.zip")));
    z.putNextEntry(new ZipEntry("in.edi"));
    z.write(Files.readAllBytes(tmp.resolve("in.edi")));
    z.close();
    // pwd now points at work, where a file named like the entry already holds "keep".
    v.pwd = work + "/";
    v.ffile = "in.zip";
    SwingUtilities.invokeAndWait(() -> v.setFile2());
    assertEquals("keep", Files.readString(work.resolve("in.edi")));
    shown.clear();
    for (int i = 0; i < v.resultList.size(); i++) shown.add((String) v.resultList.get(i));
    assertEquals(segs, shown);
  }

  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void viewEdiThatCannotStartSaysSo() throws Exception
  {
    // A fresh JVM with the same class path and java.awt.headless=true runs ViewEdi's main.
    // Standard error is merged into standard output so the exception trace is read from one
    // stream.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
      System.getProperty("java.class.path"), ViewEdi.class.getName()).redirectErrorStream(true).start();
    try {
      // readNBytes(200) returns after 200 bytes or when the stream ends; the Timeout covers a
      // child that neither writes nor exits.
      String out = new String(p.getInputStream().readNBytes(200));
      assertTrue(out.contains("HeadlessException"), out);
    } finally {
      // The child is killed whether or not it has already exited.
      p.destroyForcibly();
    }
  }
}
