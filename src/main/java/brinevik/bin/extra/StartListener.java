package brinevik.bin.extra;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;

/**
 * Puts a drop target on Seims' list: files dropped there are copied into the send folder by a
 * DndListener. Needs a display; a headless JVM throws, which Seims catches.
 */
public class StartListener
{
  public StartListener(String dropDir, Seims owner)
  {
    // The listener is stored on owner before the DropTarget exists. The DropTarget is created
    // active, so drops are accepted at once.
    owner.myDragDropListener = new DndListener(dropDir, owner);
    new DropTarget(owner.getList(), DnDConstants.ACTION_COPY, owner.myDragDropListener, true);
  }
}
