package eforward.client;

import eforward.util.Mt;
import eforward.util.Util;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;

/**
 * Callback listener. It listens on listenAddr:listenPort (all addresses when listenAddr is empty) on
 * a thread of its own; a receiving EdiSend registers that address, port and a session with the
 * transfer server, and the server connects here and writes the session as one line when a message
 * arrives for that mailbox. Each session read is appended to the caller's Vector (when given) and
 * raises the data flag. An empty or 0 port means no listening (isListen() false).
 */
public class EdiSendListenC
{
  private String listenAddr;
  private String listenPort;
  private String session;
  private Vector sessions;
  private ServerSocket ss = null;
  private boolean data = false;

  public EdiSendListenC(String listenAddr, String listenPort, InetAddress server, int serverPort,
                        Vector sessions, Mt mt)
  {
    // Null counts as empty, and an empty address binds to all addresses.
    this.listenAddr = listenAddr == null ? "" : listenAddr.trim();
    this.listenPort = listenPort == null ? "" : listenPort.trim();
    this.sessions = sessions;
    // Built even when not listening, so getSession is never null. Address "" and port "7000" give
    // "+7000+" and a hex number. The mask keeps that number non-negative.
    session = this.listenAddr + "+" + this.listenPort + "+"
      + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    int port = new Util().getInt(this.listenPort);
    // A port not above 0 skips listening, so isListen stays false.
    if (port <= 0) return;
    try {
      ss = new ServerSocket();
      ss.bind(this.listenAddr.length() == 0 ? new java.net.InetSocketAddress(port)
        : new java.net.InetSocketAddress(InetAddress.getByName(this.listenAddr), port));
    } catch (Exception e) {
      // A bind failure does not throw out of the constructor. The closed socket makes isListen
      // false.
      close();
      return;
    }
    Thread t = new Thread(new Runnable() {
      public void run()
      {
        accept();
      }
    }, "EdiSendListenC");
    // Daemon thread, so the listener never keeps the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  private void accept()
  {
    // Works on a local copy of the field.
    ServerSocket s = ss;
    while (s != null && !s.isClosed()) {
      try {
        Socket c = s.accept();
        StringBuffer sb = new StringBuffer();
        try {
          InputStream in = c.getInputStream();
          int b;
          while ((b = in.read()) >= 0 && b != '\n') sb.append((char)b);
        } finally {
          c.close();
        }
        String got = sb.toString().trim();
        // Empty lines are ignored and do not raise the flag.
        if (got.length() == 0) continue;
        // Vector methods are synchronized, so the caller may read the list from another thread.
        if (sessions != null) sessions.addElement(got);
        arrived();
      } catch (Exception e) {
        // a closed listener ends the loop; a broken call is dropped
      }
    }
  }

  private synchronized void arrived()
  {
    data = true;
  }

  /** Whether a callback came since the last reset; reset clears the flag. */
  public synchronized boolean data(boolean reset)
  {
    // Read and reset happen under one lock, so a callback arriving in between is not lost.
    boolean b = data;
    if (reset) data = false;
    return b;
  }

  public boolean isListen()
  {
    return ss != null && !ss.isClosed();
  }

  public String getListenAddr()
  {
    return listenAddr;
  }

  public String getListenPort()
  {
    return listenPort;
  }

  public String getSession()
  {
    return session;
  }

  /**
   * Ends the accept loop. The listener cannot be started again.
   */
  public void stopRun()
  {
    close();
  }

  private void close()
  {
    try {
      if (ss != null) ss.close();
    } catch (Exception e) {
    }
  }
}
