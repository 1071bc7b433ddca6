package eforward.util;

import eforward.client.EdiSendEMsg;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Runs classes by name: on the Mt pool (runMtMethod, asynchronous, stopped through the ProcX
 * handle), as a request program on one file (runEfcBin/runJarEfcBin, synchronous), and starts OS
 * processes (runRproc). Classes come from the named jars that exist, else from the class path.
 */
public class Proc
{
  /**
   * Order matters: ctor returns the first match, so the constructor with the most parameters wins.
   */
  private static final Class[][] CTORS = {{String[].class, EdiSendEMsg.class, Mt.class},
    {String[].class, EdiSendEMsg.class}, {String[].class, Mt.class}, {String[].class}};

  private Mt mt;
  private Vector loaders = new Vector();  // jar loaders of synchronous runs, closed by closeAll

  public Proc()
  {
  }

  public Proc(Mt mt)
  {
    this.mt = mt;
  }

  /**
   * Loads cls through a URLClassLoader over those of jars that exist (paths set by Util.setPath),
   * or from the class path when none exists. Shared with eforward.Start.
   */
  public static Class loadClass(String cls, String[] jars) throws ClassNotFoundException
  {
    Vector urls = new Vector();
    Util u = new Util();
    for (int i = 0; jars != null && i < jars.length; i++) {
      try {
        File f = new File(u.setPath(jars[i]));
        if (f.isFile()) urls.addElement(f.toURI().toURL());
      } catch (Exception e) {
      }
    }
    ClassLoader l = Proc.class.getClassLoader();
    // With Proc's loader as parent, Mt and EdiSendEMsg are the same Class objects in loaded code,
    // so the ctor types match. Parent-first delegation means a class also on the class path comes
    // from there.
    if (urls.size() > 0) l = new URLClassLoader((URL[]) urls.toArray(new URL[0]), l);
    // initialize=true runs the class's static initializers now.
    return Class.forName(cls, true, l);
  }

  /**
   * Starts cls on the Mt pool and returns its handle at once; null when the class cannot be
   * loaded or has no way to be run (see ProcX).
   */
  public ProcX runMtMethod(String cls, String[] jars, String[] args, String runMethod, String endMethod)
  {
    try {
      Mt pool;
      synchronized (this) {
        // Created lazily under the lock, so concurrent calls share one pool.
        if (mt == null) mt = new Mt();
        pool = mt;
      }
      ProcX x = new ProcX(loadClass(cls, jars), args == null ? new String[0] : args, runMethod, endMethod, pool);
      if (!x.runnable()) return null;
      // The pool calls x.exec and, on Mt.end, x.notice. A false from add gives null.
      return pool.add(x, "exec", "notice", new String[0]) ? x : null;
    } catch (Throwable e) {
      return null;
    }
  }

  public boolean runEfcBin(String cls, String file, String prop, EdiSendEMsg msg, boolean flag)
  {
    return runJarEfcBin(cls, null, file, prop, msg, flag);
  }

  /**
   * Runs request program cls on file, in this thread, through its first constructor (see ctor)
   * with {file, prop}. True when it was found and ran without throwing.
   */
  public boolean runJarEfcBin(String cls, String[] jars, String file, String prop, EdiSendEMsg msg, boolean flag)
  {
    try {
      Class c = loadClass(cls, jars);
      ClassLoader l = c.getClassLoader();
      // Each call makes a new loader, even for the same jars, so loaders pile up until closeAll.
      if (l instanceof URLClassLoader && l != Proc.class.getClassLoader()) loaders.addElement(l);
      Constructor k = ctor(c, 0, CTORS.length);
      if (k == null) return false;
      // mt is null for a Proc built without one.
      k.newInstance(args(k, new String[] {file, prop}, msg, mt));
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /** Starts cmd (no shell), discarding its output; when wait, true only for exit code 0. */
  public boolean runRproc(String[] cmd, boolean wait)
  {
    try {
      ProcessBuilder pb = new ProcessBuilder(cmd);
      // Output is discarded, so the child never blocks on a full pipe.
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      pb.redirectError(ProcessBuilder.Redirect.DISCARD);
      Process p = pb.start();
      // Without wait, true once the process has started.
      return !wait || p.waitFor() == 0;
    } catch (Exception e) {
      return false;
    }
  }

  /** Closes the jar loaders of the synchronous runs; pool tasks and processes go on. */
  public void closeAll()
  {
    for (int i = 0; i < loaders.size(); i++) {
      try {
        ((URLClassLoader) loaders.elementAt(i)).close();
      } catch (Exception e) {
      }
    }
    loaders.removeAllElements();
  }

  /**
   * The first public constructor of c, from try from up to try to (not included), of
   * (String[], EdiSendEMsg, Mt), (String[], EdiSendEMsg), (String[], Mt), (String[]); null when
   * none fits. Shared with eforward.Start, ProcX and EdiSend.
   */
  public static Constructor ctor(Class c, int from, int to)
  {
    for (int i = from; i < to; i++) {
      Constructor k = ctor(c, CTORS[i]);
      if (k != null) return k;
    }
    return null;
  }

  /** The arguments of k: args for String[], msg for EdiSendEMsg and mt for Mt. */
  public static Object[] args(Constructor k, String[] args, EdiSendEMsg msg, Mt mt)
  {
    Class[] t = k.getParameterTypes();
    Object[] a = new Object[t.length];
    // For (String[], Mt), the arguments are {args, mt}.
    for (int i = 0; i < t.length; i++) a[i] = t[i] == Mt.class ? mt : t[i] == EdiSendEMsg.class ? msg : args;
    return a;
  }

  /** The public constructor of c with these parameter types, or null. */
  public static Constructor ctor(Class c, Class... types)
  {
    try {
      return c.getConstructor(types);
    } catch (Exception e) {
      return null;
    }
  }
}
