package eforward.util;

/**
 * A FileVect that can be closed and reopened: the viewer keeps the display lines of a file in a
 * ListVect and, when the same file is shown again, reopens the existing list instead of
 * converting the file again.
 */
public class ListVect extends FileVect
{
  /** Reopens an existing list; true only when its files exist and were loaded. */
  public boolean open(String name, int cols)
  {
    // A false result leaves the caller to convert the file again.
    return open(name, cols, false);
  }

  /** Closes the list, keeping its files for a later open; safe when nothing is open. */
  public void close()
  {
    closeFiles();
  }
}
