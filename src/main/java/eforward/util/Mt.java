package eforward.util;

import eforward.client.EdiSendMsg;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The task pool. Each task added gets its own (non-daemon) thread at once, while fewer than max
 * run; later ones wait in FIFO order for a free slot. end() calls the end method of every running
 * task. Mt also holds the open trans files (by handle) and one shared Plock.
 */
public class Mt
{
  public static final String gver = "1.0", cpyrght = "Copyright (c) the contributors";

  private int max;
  private int inUse;
  private Vector running = new Vector();
  private Vector waiting = new Vector();
  private boolean debug;
  private boolean ended;
  private Plock plock;
  private Hashtable trans = new Hashtable();
  private int nextTrans;

  public Mt()
  {
    this(400);
  }

  public Mt(int max)
  {
    // max of 0 or less falls back to 400.
    this.max = max > 0 ? max : 400;
  }

  /**
   * Starts task on its own thread: runMethod(String) is called with args[0] (or ""), else
   * runMethod(String[]) with args, else runMethod(). False when task has no such method.
   */
  public boolean add(Object task, String runMethod, String endMethod, String[] args)
  {
    if (task == null || runMethod == null) return false;
    Task t = new Task(task, runMethod, endMethod, args == null ? new String[0] : args);
    // When no run method is found, nothing is queued or started.
    if (t.run == null) return false;
    synchronized (this) {
      // A queued task also returns true; done starts it later.
      if (inUse >= max) {
        waiting.addElement(t);
        return true;
      }
      inUse++;
      running.addElement(t);
    }
    // Started outside the lock, so done can take the lock from the new thread at once.
    start(t);
    return true;
  }

  /** Calls the end method of every running task once, drops waiting ones, closes trans handles. */
  public void end()
  {
    Object[] t;
    synchronized (this) {
      // end runs once; later calls return at once.
      if (ended) return;
      ended = true;
      waiting.removeAllElements();
      // The snapshot lets the end methods run outside the lock, since a task finishing meanwhile
      // needs the lock in done.
      t = running.toArray();
    }
    // End methods run in the caller's thread while their tasks may still be running.
    for (int i = 0; i < t.length; i++) ((Task) t[i]).end();
    synchronized (this) {
      Object[] h = trans.values().toArray();
      for (int i = 0; i < h.length; i++) ((Trans) h[i]).close();
      trans.clear();
    }
  }

  /** {tasks running now, max}. */
  public synchronized int[] getMax()
  {
    return new int[] {inUse, max};
  }

  public void setDebug(boolean d)
  {
    debug = d;
  }

  public void setMsg(EdiSendMsg m)
  {
  }

  public synchronized Plock getPlock()
  {
    if (plock == null) plock = new Plock();
    return plock;
  }

  /** Opens a trans file; its handle, or -1 when the file cannot be read. */
  public synchronized int setTrans(String file)
  {
    try {
      File f = new File(file);
      if (!f.isFile() || !f.canRead()) return -1;
      trans.put(Integer.valueOf(nextTrans), new Trans(file));
      // Handles count up from 0 and are never reused.
      return nextTrans++;
    } catch (Exception e) {
      return -1;
    }
  }

  /** The record {key, field2, ...} of the first line of section sec with key k1; String[0] when none. */
  public String[] getTrans(int h, String sec, String k1)
  {
    return getTrans(h, sec, k1, null);
  }

  public String[] getTrans(int h, String sec, String k1, String k2)
  {
    Trans t = trans(h);
    return t == null ? new String[0] : t.find(sec, k1, k2);
  }

  /** The records of section sec as a clist (see Util.setClistc); "" when none. */
  public String getTransLstC(int h, String sec)
  {
    return getTransLstC(h, sec, null);
  }

  public String getTransLstC(int h, String sec, String k1)
  {
    Trans t = trans(h);
    return t == null ? "" : t.getTransLstC(sec, k1);
  }

  public synchronized void closeTrans(int h)
  {
    Trans t = (Trans) trans.remove(Integer.valueOf(h));
    if (t != null) t.close();
  }

  private synchronized Trans trans(int h)
  {
    return (Trans) trans.get(Integer.valueOf(h));
  }

  /** Method name(types) of c or its superclasses, public or not, made accessible; null when none. */
  public static Method method(Class c, String name, Class... types)
  {
    if (name == null) return null;
    try {
      // getMethod finds public methods, inherited ones too. The loop below finds non-public ones
      // up the superclass chain.
      return c.getMethod(name, types);
    } catch (Exception e) {
    }
    for (Class k = c; k != null; k = k.getSuperclass()) {
      try {
        Method m = k.getDeclaredMethod(name, types);
        // Lets a non-public run or end method of the task be invoked.
        m.setAccessible(true);
        return m;
      } catch (Exception e) {
      }
    }
    return null;
  }

  // A task's end: frees its slot and starts the next waiting task.
  private void done(Task t)
  {
    Task next = null;
    synchronized (this) {
      running.removeElement(t);
      inUse--;
      // One finished task starts at most one waiting task, so inUse never exceeds max.
      if (waiting.size() > 0 && inUse < max) {
        next = (Task) waiting.remove(0);
        inUse++;
        running.addElement(next);
      }
    }
    if (next != null) start(next);
  }

  private static void start(Task t)
  {
    // The thread name is "mt-" followed by the task's class name.
    new Thread(t, "mt-" + t.task.getClass().getName()).start();
  }

  private class Task implements Runnable
  {
    Object task;
    Method run;
    Object arg;        // argument of run, or null for run()
    String endMethod;

    Task(Object task, String runMethod, String endMethod, String[] args)
    {
      this.task = task;
      this.endMethod = endMethod;
      Class c = task.getClass();
      // Lookup order is run(String), then run(String[]), then run(). With args {"a","b"} and
      // run(String), the task gets "a".
      if ((run = method(c, runMethod, String.class)) != null) arg = args.length > 0 ? args[0] : "";
      else if ((run = method(c, runMethod, String[].class)) != null) arg = args;
      else run = method(c, runMethod);
    }

    public void run()
    {
      if (debug) System.out.println("Mt start " + task.getClass().getName() + "." + run.getName());
      try {
        if (arg == null) run.invoke(task);
        else run.invoke(task, arg);
      } catch (Throwable e) {
        // Unwraps, so the log shows the task's own exception.
        if (e instanceof InvocationTargetException) e = e.getCause();
        if (debug) System.out.println("Mt " + task.getClass().getName() + " e:" + e);
      } finally {
        // In finally, so the slot is freed even when the task throws.
        done(this);
        if (debug) System.out.println("Mt done " + task.getClass().getName());
      }
    }

    void end()
    {
      try {
        // A null endMethod finds no method, and nothing is called.
        Method m = method(task.getClass(), endMethod);
        if (m != null) m.invoke(task);
      } catch (Throwable e) {
        if (debug) System.out.println("Mt end " + task.getClass().getName() + " e:" + e);
      }
    }
  }
}
