/*
 * Captures what Xhost.main prints and checks its two lines. The first must name an address that is
 * loopback or bound to a network interface of this machine. The second must be a dotted IPv4 route
 * or be empty after its label.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import org.junit.jupiter.api.Test;

class XhostTest
{
  @Test
  void printsAnAddressOfThisMachineAndTheRoute() throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Autoflush is on, and the old stream is put back in finally even if main throws.
    System.setOut(new PrintStream(b, true));
    try {
      Xhost.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    String[] lines = b.toString().split("\\R");
    assertTrue(lines[0].startsWith("local        : "), b.toString());
    // "local        : " is 15 characters long, so the address starts at index 15.
    InetAddress a = InetAddress.getByName(lines[0].substring(15).trim());
    assertTrue(a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null, lines[0]);
    // The route part is optional, so a machine without a default route still passes.
    assertTrue(lines[1].matches("default route: (\\d{1,3}(\\.\\d{1,3}){3})?"), lines[1]);
  }
}
