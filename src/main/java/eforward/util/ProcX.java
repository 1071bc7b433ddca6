package eforward.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The handle of a class started by Proc.runMtMethod; it is also the Mt task that runs it. The
 * class is run by the first that fits of: a no-arg constructor and run(String[]); a constructor
 * (String[], Mt); a constructor (String[]); a no-arg constructor and run(String) or run(); a static
 * main(String[]) (run being the run method named). notice() calls the end method named on the
 * instance, or keeps it from starting when it has not started yet.
 */
public class ProcX
{
  private String end;
  private Constructor k;   // how to build the instance; null for a static main
  private Object[] kargs;  // its arguments (null for none)
  private Method m;        // the method to run after building, or main; null for none
  private Object[] margs;  // its arguments (null for none)
  private Object inst;
  private boolean stopped;

  /**
   * Picks how to run c; when no form fits, k and m stay null and runnable() is false.
   */
  ProcX(Class c, String[] args, String run, String end, Mt mt)
  {
    this.end = end;
    Constructor noArg = Proc.ctor(c);
    Method r;
    if (noArg != null && (r = Mt.method(c, run, String[].class)) != null) {
      k = noArg;
      m = r;
      margs = new Object[] {args};
    } else if ((k = Proc.ctor(c, 2, 4)) != null) {
      kargs = Proc.args(k, args, null, mt);
    } else if (noArg != null && (r = Mt.method(c, run, String.class)) != null) {
      k = noArg;
      m = r;
      // An empty args passes "" to run(String).
      margs = new Object[] {args.length > 0 ? args[0] : ""};
    } else if (noArg != null && (r = Mt.method(c, run)) != null) {
      k = noArg;
      m = r;
    } else if ((r = Mt.method(c, "main", String[].class)) != null && Modifier.isStatic(r.getModifiers())) {
      m = r;
      margs = new Object[] {args};
    }
  }

  /**
   * False when no form fitted; exec must only be called when this is true.
   */
  boolean runnable()
  {
    return k != null || m != null;
  }

  /** Run on the pool thread. */
  void exec() throws Throwable
  {
    try {
      synchronized (this) {
        // A notice before the start keeps the class from being built at all.
        if (stopped) return;
      }
      if (k == null) m.invoke(null, margs);
      else if (set(k.newInstance(kargs)) && m != null) m.invoke(inst, margs);
    } catch (InvocationTargetException e) {
      // Rethrows what run or main threw, not the reflection wrapper.
      throw e.getCause();
    }
  }

  // Records the instance; false when a stop came first.
  private synchronized boolean set(Object o)
  {
    inst = o;
    return !stopped;
  }

  /**
   * The end method is called outside the lock, so a slow end method never blocks set on the pool
   * thread.
   */
  public boolean notice()
  {
    Object o;
    synchronized (this) {
      if (stopped) return true;
      stopped = true;
      o = inst;
    }
    if (o == null) return true;
    try {
      Method stop = Mt.method(o.getClass(), end);
      if (stop != null) stop.invoke(o);
      return true;
    } catch (Throwable e) {
      // False when the end method threw or could not be invoked; stopped stays set.
      return false;
    }
  }
}
