package brinevik.bin.nt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class SvTest
{
  @Test
  void stopLineClearsActiveAndReachesTheListener() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    AtomicInteger got = new AtomicInteger();
    SCMEventManager.getInstance().addSCMEventListener(e -> got.set(e.getID()));
    Sv sv = new Sv();
    sv.setPort("" + port);
    sv.run();
    assertTrue(sv.getActive());
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.getOutputStream().write("stop\n".getBytes());
      assertEquals("stopped", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
    }
    assertFalse(sv.getActive());
    assertEquals(1, got.get());
    sv.setDone();
  }
}
