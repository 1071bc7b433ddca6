package eforward.util;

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
  private Class c;
  private String[] args;
  private String run, end;
  private Mt mt;
  private int mode;
  private Object inst;
  private boolean stopped;

  ProcX(Class c, String[] args, String run, String end, Mt mt)
  {
    this.c = c;
    this.args = args;
    this.run = run;
    this.end = end;
    this.mt = mt;
    if (Proc.ctor(c) != null && Mt.method(c, run, String[].class) != null) mode = 1;
    else if (Proc.ctor(c, String[].class, Mt.class) != null) mode = 2;
    else if (Proc.ctor(c, String[].class) != null) mode = 3;
    else if (Proc.ctor(c) != null && (Mt.method(c, run, String.class) != null || Mt.method(c, run) != null)) mode = 4;
    else if (Mt.method(c, "main", String[].class) != null
             && Modifier.isStatic(Mt.method(c, "main", String[].class).getModifiers())) mode = 5;
  }

  boolean runnable()
  {
    return mode > 0;
  }

  /** Run on the pool thread. */
  void exec() throws Throwable
  {
    try {
      synchronized (this) {
        if (stopped) return;
      }
      Method m;
      switch (mode) {
        case 1:
          if (set(Proc.ctor(c).newInstance())) Mt.method(c, run, String[].class).invoke(inst, (Object) args);
          break;
        case 2:
          set(Proc.ctor(c, String[].class, Mt.class).newInstance(args, mt));
          break;
        case 3:
          set(Proc.ctor(c, String[].class).newInstance((Object) args));
          break;
        case 4:
          if (!set(Proc.ctor(c).newInstance())) break;
          if ((m = Mt.method(c, run, String.class)) != null) m.invoke(inst, args.length > 0 ? args[0] : "");
          else Mt.method(c, run).invoke(inst);
          break;
        case 5:
          Mt.method(c, "main", String[].class).invoke(null, (Object) args);
          break;
      }
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  // Records the instance; false when a stop came first.
  private synchronized boolean set(Object o)
  {
    inst = o;
    return !stopped;
  }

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
      Method m = Mt.method(o.getClass(), end);
      if (m != null) m.invoke(o);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
}
