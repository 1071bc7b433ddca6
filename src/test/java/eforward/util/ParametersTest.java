package eforward.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class ParametersTest
{
  private static String pairs(Vector v)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < v.size(); i += 2) sb.append(v.get(i)).append('=').append(v.get(i + 1)).append('|');
    return sb.toString();
  }

  @Test
  void separateOptions()
  {
    // A bare option takes the next element as its value. A lone "-" gives the empty value. "-w-w5"
    // keeps "-w5" as the value.
    Vector v = new Parameters().getParms(new String[] {"-a,,f", "-w-w5", "-p", "-", "-f", "in.edi", "-Uu"});
    assertEquals("a=,,f|w=-w5|p=|f=in.edi|U=u|", pairs(v));
    // An empty array, or one with no option, gives null.
    assertNull(new Parameters().getParms(new String[0]));
    assertNull(new Parameters().getParms(new String[] {"-", "word"}));
  }

  @Test
  void wholeQuotedCommandLine()
  {
    // as Send builds it: a command with an unquoted path value, a quoted value with a blank and a
    // trailing blank, and the quoted -A option appended
    String line = "-hhost1,2 -rj,mv \\Eforward\\recv2 \"-kC:\\My Dir\\ \" -t9000,5,x \"-Adef,a1,b2\"";
    Vector v = new Parameters(new Util()).getParms(new String[] {line});
    // Quotes are removed and the trailing blank inside them is dropped. An unquoted value with a
    // blank stays whole up to the next option.
    assertEquals("h=host1,2|r=j,mv \\Eforward\\recv2|k=C:\\My Dir\\|t=9000,5,x|A=def,a1,b2|", pairs(v));
  }
}
