// Stand-in for the Windows service manager: a stop line on a loopback port (see the class comment).
package brinevik.bin.nt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Service control in place of a system service manager. With a port set, run() listens on
 * 127.0.0.1:port on a daemon thread and returns at once; a line "stop" there sends SCMEvent 1 to the
 * SCMEventManager's listeners, then clears the active state and is answered "stopped".
 */
public class Sv implements Runnable
{
  private volatile boolean active = true;
  /**
   * -1 means no listener. setPort keeps the old value when the text is not a number.
   */
  private int port = -1;
  private ServerSocket server;

  public void setPort(String p)
  {
    try {
      port = Integer.parseInt(p.trim());
    } catch (Exception e) {
    }
  }

  public void run()
  {
    if (port <= 0) return;
    try {
      // Assigned under the same lock that setDone holds when it closes the socket.
      synchronized (this) {
        // Backlog 5. Bound to loopback, so the port cannot be reached from other hosts.
        server = new ServerSocket(port, 5, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
      }
    } catch (Exception e) {
      System.out.println("Sv cannot listen on port " + port + ": " + e);
      return;
    }
    Thread t = new Thread(new Runnable() {
      public void run()
      {
        listen();
      }
    }, "sv");
    // Daemon thread, so the listener never keeps the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  public boolean getActive()
  {
    return active;
  }

  public void setActive(boolean a)
  {
    active = a;
  }

  /** The application is finished: the listener stops. */
  public synchronized void setDone()
  {
    try {
      if (server != null) server.close();
    } catch (Exception e) {
    }
  }

  private void listen()
  {
    // setDone closes the socket. accept then throws, the error is swallowed, and this check ends
    // the loop.
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
          String line;
          while ((line = in.readLine()) != null) {
            // Other lines are ignored and the connection stays open until "stop" or end of input.
            // Listeners run before active is cleared.
            if (line.trim().equalsIgnoreCase("stop")) {
              SCMEventManager.getInstance().fireSCMEvent(1);
              active = false;
              new PrintWriter(s.getOutputStream(), true).println("stopped");
              break;
            }
          }
        } finally {
          s.close();
        }
      } catch (Exception e) {
      }
    }
  }
}
