package eforward;

import static org.junit.jupiter.api.Assertions.*;

import eforward.util.Mt;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
  /** A tool that takes its arguments in a (String[], Mt) constructor. */
  public static class Tool
  {
    static String[] args;
    static Mt mt;

    public Tool(String[] a, Mt m)
    {
      args = a;
      mt = m;
    }
  }

  @Test
  void runsTheClassFromTheClassPathWhenTheJarIsMissing(@TempDir Path d)
  {
    Mt mt = new Mt();
    new Start(mt).run(new String[] {d.resolve("split.jar").toString(), Tool.class.getName(), "-d60", "-fx"});
    assertArrayEquals(new String[] {"-d60", "-fx"}, Tool.args);
    assertSame(mt, Tool.mt);
  }
}
