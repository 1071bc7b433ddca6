/*
 * Builds Seims from a properties file whose send_dir is send/ under the temp folder, then checks
 * its two inputs. A text file written into the msg folder must show in resultList2 one line per
 * row, with changes only on the event thread, and be deleted. A hand-made DropTargetDropEvent
 * carrying one file is passed to the drag-and-drop listener. The file must then be copied alone
 * into send_dir, listed as dropped, reported complete and left where it was.
 */
package brinevik.bin.extra;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeimsTest
{
  @TempDir Path tmp;

  @Test
  void showsDroppedMessagesAndCopiesDroppedFilesIntoSendDir() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    Path props = Files.createDirectories(tmp.resolve("props"));
    // Only class and send_dir are set here; the msg folder is created separately under the same
    // temp folder.
    Files.writeString(props.resolve("seim_dd.properties"), "class=cmd\nsend_dir=" + tmp + "/send/\n");
    Files.createDirectories(tmp.resolve("msg"));
    Seims s = new Seims(new String[] {"-p" + props + "/seim_dd.properties"});
    try {
      assertTrue(s.good);
      boolean[] offEdt = new boolean[1]; // the list changes on the event thread only
      s.resultList2.addListDataListener((ListDataListener) Proxy.newProxyInstance(null, new Class[] {ListDataListener.class},
        (o, m, a) -> offEdt[0] |= !SwingUtilities.isEventDispatchThread()));
      // a text file put into <base>/msg is shown in Messages, then deleted
      Path m = tmp.resolve("msg/n1");
      Files.writeString(m, "hello\nthere\n");
      // Polls until both lines are shown, up to 50 waits of 100 ms.
      for (int i = 0; i < 50 && s.resultList2.size() < 2; i++) Thread.sleep(100);
      assertEquals("[hello, there]", s.resultList2.toString());
      assertFalse(offEdt[0]);
      assertFalse(Files.exists(m));

      // files dropped on the list are copied into send_dir, nothing else is left there
      File f = tmp.resolve("a.edi").toFile();
      Files.writeString(f.toPath(), "ISA~");
      boolean[] done = new boolean[1];
      // The event's own methods are overridden, so the listener sees a COPY drop of a file list at
      // point (1,1) without a real drag.
      DropTargetDropEvent e = new DropTargetDropEvent(s.getList().getDropTarget().getDropTargetContext(),
          new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
      {
        public boolean isDataFlavorSupported(DataFlavor fl)
        {
          return fl.equals(DataFlavor.javaFileListFlavor);
        }

        public Transferable getTransferable()
        {
          return new Transferable()
          {
            public DataFlavor[] getTransferDataFlavors()
            {
              return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor fl)
            {
              return fl.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor fl)
            {
              // Returns a one-element list holding the file, whatever flavor is asked for.
              return List.of(f);
            }
          };
        }

        // Left empty, so accepting the drop does not touch the real DropTargetContext.
        public void acceptDrop(int a)
        {
        }

        public void dropComplete(boolean ok)
        {
          // Records the success flag the listener reports, for the assertion after the drop.
          done[0] = ok;
        }
      };
      // The drop is delivered on the event thread, and invokeAndWait returns only after the
      // listener has finished.
      SwingUtilities.invokeAndWait(() -> s.myDragDropListener.drop(e));
      assertTrue(done[0]);
      assertEquals("ISA~", Files.readString(tmp.resolve("send/a.edi")));
      // list() holding exactly a.edi shows that no temporary or other file remains in send_dir.
      assertArrayEquals(new String[] {"a.edi"}, tmp.resolve("send").toFile().list());
      assertTrue(s.getModel().contains("dropped: a.edi"));
      // The source file still exists, so the drop copies rather than moves.
      assertTrue(f.isFile());
    } finally {
      // iMt is ended before the windows are disposed on the event thread.
      s.iMt.end();
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) w.dispose();
      });
    }
  }
}
