package eforward.util;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks shared by the whole JVM. N locks are named, re-entrant locks between threads (a wait of
 * up to 60 s; release only by the holding thread). V locks are numbered and exclusive between
 * processes too, through a file lock in the temp dir: a holder in another process fails the call
 * within about 2 s, a holder in this JVM is waited for up to about 10 s. The key array of a V lock
 * gets {id, token}; only that key releases it.
 */
public class Plock
{
  private static final long NWAIT = 60000, VWAIT = 10000, VOTHER = 2000;
  /**
   * Static, so every Plock instance shares the same locks; entries are never removed.
   */
  private static final Hashtable nlocks = new Hashtable();  // name -> ReentrantLock
  private static final Hashtable vlocks = new Hashtable();  // id -> V
  private static long tokens;

  private static class V
  {
    long token;
    FileLock lock;
  }

  public boolean getNlock(String n)
  {
    return getN(n);
  }

  public boolean getNlock(String n, int k)
  {
    // The key is name#k, e.g. getNlock("q", 3) locks "q#3".
    return getN(n + "#" + k);
  }

  public boolean rmNlock(String n)
  {
    return rmN(n);
  }

  public boolean rmNlock(String n, int k)
  {
    return rmN(n + "#" + k);
  }

  public boolean getVlock(int id, long[] key)
  {
    try {
      long start = System.currentTimeMillis();
      Integer k = Integer.valueOf(id);
      synchronized (vlocks) {
        while (true) {
          long waited = System.currentTimeMillis() - start;
          if (vlocks.get(k) == null) {
            // Another process using the same id finds the same file in its temp dir.
            FileLock l = fileLock(new File(System.getProperty("java.io.tmpdir"), "eforward_vlock_" + id + ".lck"));
            if (l != null) {
              V v = new V();
              v.lock = l;
              // A new token per grant, so a key kept from an earlier hold cannot release a later
              // one.
              v.token = ++tokens;
              vlocks.put(k, v);
              key[0] = id;
              key[1] = v.token;
              return true;
            }
            // No holder in this JVM but no file lock means another process holds it.
            if (waited > VOTHER) return false;
          } else if (waited > VWAIT) {
            return false;
          }
          // wait releases vlocks, so rmVlock can run and notify. The 200 ms timeout also rechecks
          // a holder in another process.
          vlocks.wait(200);
        }
      }
    } catch (Exception e) {
      return false;
    }
  }

  public boolean rmVlock(int id, long[] key)
  {
    try {
      synchronized (vlocks) {
        Integer k = Integer.valueOf(id);
        V v = (V) vlocks.get(k);
        // A wrong key leaves the lock held.
        if (v == null || key[0] != id || key[1] != v.token) return false;
        vlocks.remove(k);
        // The key is zeroed so it cannot release twice.
        key[0] = 0;
        key[1] = 0;
        try {
          v.lock.release();
          v.lock.channel().close();
        } catch (Exception e) {
        }
        vlocks.notifyAll();
        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }

  private static ReentrantLock nlock(String n)
  {
    synchronized (nlocks) {
      ReentrantLock l = (ReentrantLock) nlocks.get(n);
      if (l == null) {
        l = new ReentrantLock();
        nlocks.put(n, l);
      }
      return l;
    }
  }

  private static boolean getN(String n)
  {
    try {
      // Re-entrant: a thread that takes the lock again must remove it as many times.
      return nlock(n).tryLock(NWAIT, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean rmN(String n)
  {
    try {
      ReentrantLock l = nlock(n);
      // Only the holder may unlock; unlock from another thread would throw
      // IllegalMonitorStateException.
      if (!l.isHeldByCurrentThread()) return false;
      l.unlock();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * A process-wide lock of file f (created when missing), or null when it is held elsewhere or
   * cannot be taken. Its holder releases it, then closes lock.channel(). Shared with Sem.
   */
  static FileLock fileLock(File f)
  {
    FileChannel ch = null;
    try {
      ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      // Null when another process holds the lock. A holder in this JVM throws
      // OverlappingFileLockException, which also ends as null.
      FileLock l = ch.tryLock();
      if (l != null) return l;
    } catch (Exception e) {
    }
    try {
      // The channel is closed when no lock was taken, so no file handle is left open.
      if (ch != null) ch.close();
    } catch (Exception e) {
    }
    return null;
  }
}
