package eforward.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.channels.FileLock;

/**
 * A semaphore between instances (processes) sharing one file name: an instance holds one of
 * count slots, the file locks file.0 .. file.{count-1}, which the OS frees when a process dies.
 * The shared file itself asks all instances to sleep while its first line starts with "sleep".
 */
public class Sem
{
  private String file;
  private int count;
  private FileLock lock;
  private boolean sleep;
  private long sleepRead;

  /** Joins the semaphore of file with max(count,1) slots; true when a slot was taken. */
  public boolean startSem(String file, Mt mt, int count)
  {
    this.file = file;
    // A count of 0 or less gives one slot.
    this.count = Math.max(count, 1);
    try {
      // The parent is created so the lock files can be made beside the shared file.
      File p = new File(file).getAbsoluteFile().getParentFile();
      if (p != null) p.mkdirs();
    } catch (Exception e) {
    }
    return isSem();
  }

  /** True when this instance holds a slot; when it does not, it tries again to take one. */
  public synchronized boolean isSem()
  {
    if (lock != null) return true;
    if (file == null) return false;
    for (int i = 0; i < count; i++) {
      // Slots are tried from 0 up and the first free one is taken; it is held until stopSem or the
      // process ends.
      if ((lock = Plock.fileLock(new File(file + "." + i))) != null) return true;
    }
    return false;
  }

  /** True while the shared file's first line starts with "sleep" (read at most every 2 s). */
  public synchronized boolean isSleep()
  {
    if (file == null) return false;
    long now = System.currentTimeMillis();
    // Read at most every 2 s so frequent callers do not reopen the file.
    if (now - sleepRead < 2000) return sleep;
    sleepRead = now;
    // A missing file or a read error means not sleeping.
    sleep = false;
    if (!new File(file).isFile()) return sleep;
    try {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String l;
      try {
        l = br.readLine();
      } finally {
        br.close();
      }
      // Leading blanks and case are ignored: " Sleep now" counts.
      sleep = l != null && l.trim().toLowerCase().startsWith("sleep");
    } catch (Exception e) {
    }
    return sleep;
  }

  /** Gives the slot back and leaves the semaphore. */
  public synchronized void stopSem()
  {
    try {
      if (lock != null) {
        lock.release();
        // The channel is closed too, so the lock file handle is not kept open.
        lock.channel().close();
      }
    } catch (Exception e) {
    }
    lock = null;
    // With file null, isSem and isSleep return false until startSem runs again.
    file = null;
  }
}
