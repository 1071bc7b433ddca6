package eforward;

import eforward.client.EdiSendEMsg;
import eforward.util.Mt;
import eforward.util.Proc;
import eforward.util.Txt;
import eforward.util.Util;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runs a tool class by name, in the caller's thread: run({jar, class, args...}) loads the class
 * from the jar when that file exists, else from the class path, and starts it with args through
 * the first that fits of: (String[], EdiSendEMsg, Mt) and (String[], EdiSendEMsg) when a message
 * was given, (String[], Mt), static main(String[]), a no-arg constructor and run(String[]),
 * run(String) or run().
 */
public class Start
{
  private Mt mt;
  private EdiSendEMsg msg;

  public Start()
  {
  }

  public Start(Mt mt)
  {
    this.mt = mt;
  }

  public Start(EdiSendEMsg msg, Mt mt)
  {
    this.msg = msg;
    this.mt = mt;
  }

  public void run(String[] a)
  {
    // Needs at least a jar and a class. With fewer, nothing runs and nothing is reported.
    if (a == null || a.length < 2) return;
    // Only the arguments after the jar and class are passed on. {"x.jar","A","p"} gives {"p"}.
    String[] args = new String[a.length - 2];
    System.arraycopy(a, 2, args, 0, args.length);
    try {
      if (!start(Proc.loadClass(a[1], new String[] {a[0]}), args))
        new Txt().text("Start " + a[1] + ": no constructor or method to run it by", true, null);
    } catch (Throwable e) {
      // A reflective call wraps the tool's own exception; its cause is reported instead.
      if (e instanceof InvocationTargetException) e = e.getCause();
      new Txt().text("Start " + a[1] + " e:" + e, true, null);
    }
  }

  /** The connector: runs class cls of jar with the csv arguments on a thread of its own. */
  public void run(String jar, String cls, String csvArgs)
  {
    String[] args = new Util().getCsv(csvArgs);
    // A single empty field means no arguments, so "" gives a call with an empty array.
    if (args.length == 1 && args[0].equals("")) args = new String[0];
    final String[] a = new String[args.length + 2];
    a[0] = jar;
    a[1] = cls;
    System.arraycopy(args, 0, a, 2, args.length);
    new Thread(new Runnable() {
      public void run()
      {
        Start.this.run(a);
      }
    }, "connector").start();
  }

  // False when c has nothing to run it by.
  private boolean start(Class c, String[] args) throws Exception
  {
    // Tried first. Which constructors qualify depends on whether a message was given, as the class
    // comment lists.
    Constructor k = Proc.ctor(c, msg != null ? 0 : 2, 3);
    Method m;
    if (k != null) {
      k.newInstance(Proc.args(k, args, msg, mt));
      return true;
    }
    // An instance main is skipped, and the no-arg constructor path is tried instead.
    if ((m = Mt.method(c, "main", String[].class)) != null && Modifier.isStatic(m.getModifiers())) {
      m.invoke(null, (Object) args);
      return true;
    }
    if ((k = Proc.ctor(c)) == null) return false;
    // Each run form gets a fresh instance. run(String) receives the first argument, or "" when
    // there is none.
    if ((m = Mt.method(c, "run", String[].class)) != null) m.invoke(k.newInstance(), (Object) args);
    else if ((m = Mt.method(c, "run", String.class)) != null) m.invoke(k.newInstance(), args.length > 0 ? args[0] : "");
    else if ((m = Mt.method(c, "run")) != null) m.invoke(k.newInstance());
    else return false;
    return true;
  }
}
