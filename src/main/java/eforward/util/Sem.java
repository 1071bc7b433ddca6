package eforward.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

/**
 * A semaphore between instances (processes) sharing one file name: an instance holds one of
 * count slots, the file locks file.0 .. file.{count-1}, which the OS frees when a process dies.
 * The shared file itself asks all instances to sleep while its first line starts with "sleep".
 */
public class Sem
{
  private String file;
  private int count;
  private FileChannel ch;
  private FileLock lock;
  private boolean sleep;
  private long sleepRead;

  public Sem()
  {
  }

  /** Joins the semaphore of file with max(count,1) slots; true when a slot was taken. */
  public boolean startSem(String file, Mt mt, int count)
  {
    this.file = file;
    this.count = Math.max(count, 1);
    try {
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
      FileChannel c = null;
      try {
        c = FileChannel.open(new File(file + "." + i).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock l = c.tryLock();
        if (l != null) {
          ch = c;
          lock = l;
          return true;
        }
      } catch (Exception e) {
      }
      try {
        if (c != null) c.close();
      } catch (Exception e) {
      }
    }
    return false;
  }

  /** True while the shared file's first line starts with "sleep" (read at most every 2 s). */
  public synchronized boolean isSleep()
  {
    if (file == null) return false;
    long now = System.currentTimeMillis();
    if (now - sleepRead < 2000) return sleep;
    sleepRead = now;
    sleep = false;
    BufferedReader br = null;
    try {
      if (new File(file).isFile()) {
        br = new BufferedReader(new FileReader(file));
        String l = br.readLine();
        sleep = l != null && l.trim().toLowerCase().startsWith("sleep");
      }
    } catch (Exception e) {
    } finally {
      try {
        if (br != null) br.close();
      } catch (Exception e) {
      }
    }
    return sleep;
  }

  /** Gives the slot back and leaves the semaphore. */
  public synchronized void stopSem()
  {
    try {
      if (lock != null) lock.release();
      if (ch != null) ch.close();
    } catch (Exception e) {
    }
    lock = null;
    ch = null;
    file = null;
  }
}
