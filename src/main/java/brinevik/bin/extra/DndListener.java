package brinevik.bin.extra;

import eforward.util.Util;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Copies the files dropped on Seims' list into the send folder (send_dir). Each file is copied
 * under its name plus "_temp", a suffix the senders skip, and then renamed, so a sender never
 * picks up a half-copied file. Every file dropped adds a line to the list.
 */
public class DndListener implements DropTargetListener
{
  /**
   * Folder the dropped files are copied into; its path is resolved and created again on every
   * drop.
   */
  private String dropDir;
  private Seims owner;

  public DndListener(String dropDir, Seims owner)
  {
    this.dropDir = dropDir;
    this.owner = owner;
  }

  public void dragEnter(DropTargetDragEvent e)
  {
    check(e);
  }

  public void dragOver(DropTargetDragEvent e)
  {
    check(e);
  }

  public void dropActionChanged(DropTargetDragEvent e)
  {
  }

  public void dragExit(DropTargetEvent e)
  {
  }

  public void drop(DropTargetDropEvent e)
  {
    if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      e.rejectDrop();
      return;
    }
    // acceptDrop must come before getTransferData. The flavor check above makes sure only a file
    // list gets here.
    e.acceptDrop(DnDConstants.ACTION_COPY);
    // One failed file makes the whole drop report false, but the other files are still copied.
    boolean ok = true;
    try {
      List files = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
      Util u = new Util();
      // a trailing separator makes mkdirs create the whole path, even a name with a dot
      String dir = u.setPath(dropDir);
      if (!dir.endsWith(File.separator)) dir += File.separator;
      dir = u.mkdirs(dir);
      for (int i = 0; i < files.size(); i++) {
        File f = (File) files.get(i);
        // Folders and other non-files are listed as skipped and do not make the drop fail.
        if (!f.isFile()) {
          owner.getModel().addElement("skipped, not a file: " + f.getName());
          continue;
        }
        File tmp = new File(dir + f.getName() + "_temp");
        try {
          // REPLACE_EXISTING overwrites a _temp file left by an earlier failed drop. The move then
          // replaces a file of the same name.
          Files.copy(f.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
          Files.move(tmp.toPath(), new File(dir + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
          owner.getModel().addElement("dropped: " + f.getName());
        } catch (Exception ex) {
          // Removes the partial copy so that no _temp file stays behind.
          tmp.delete();
          ok = false;
          owner.getModel().addElement("drop failed: " + f.getName() + " " + ex);
        }
      }
    } catch (Exception ex) {
      ok = false;
      owner.getModel().addElement("drop failed: " + ex);
    }
    // Always called, even after the outer failure, so the drop gesture ends.
    e.dropComplete(ok);
  }

  // Accepts a copy of a file list; refuses anything else.
  private void check(DropTargetDragEvent e)
  {
    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      e.acceptDrag(DnDConstants.ACTION_COPY);
    } else {
      e.rejectDrag();
    }
  }
}
