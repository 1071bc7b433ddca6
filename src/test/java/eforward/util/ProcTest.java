package eforward.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ProcTest
{
  /** A pool program: run(String[]) loops until end(). */
  public static class Loop
  {
    static final CountDownLatch started = new CountDownLatch(1), stopped = new CountDownLatch(1);
    static volatile String[] got;
    private volatile boolean running = true;

    public void run(String[] a) throws InterruptedException
    {
      got = a;
      started.countDown();
      while (running) Thread.sleep(10);
      stopped.countDown();
    }

    public void end()
    {
      running = false;
    }
  }

  @Test
  void runMtMethodRunsOnThePoolUntilNotice() throws Exception
  {
    Mt mt = new Mt();
    Proc p = new Proc(mt);
    assertNull(p.runMtMethod("no.such.Prog", new String[] {"none.jar"}, new String[0], "run", "end"));

    ProcX x = p.runMtMethod(Loop.class.getName(), new String[] {"none.jar"}, new String[] {"-a", "-b"}, "run", "end");
    assertNotNull(x);
    assertTrue(Loop.started.await(5, TimeUnit.SECONDS));
    assertArrayEquals(new String[] {"-a", "-b"}, Loop.got);
    assertEquals(1, mt.getMax()[0]);
    assertFalse(Loop.stopped.await(100, TimeUnit.MILLISECONDS));

    assertTrue(x.notice());
    assertTrue(Loop.stopped.await(5, TimeUnit.SECONDS));
  }
}
