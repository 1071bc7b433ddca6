// Stand-in for the transfer server (not part of this project); see the class comment below.
package transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the transfer server that eforward.client.EdiSend talks to. It keeps one queue per
 * mailbox on disk, checks mailbox passwords, hands waiting messages to the mailbox's client, deletes
 * them once taken, and calls back a registered listener when a message arrives for its mailbox.
 *
 * Protocol (our own): every field is a DataOutputStream UTF string, a flag a boolean, a file body a
 * long length and its bytes. A client sends LOGIN mailbox password listenAddr listenPort session,
 * then any of SEND destination name dprocess dparams fileRequired body (reply OK qname), LIST (reply
 * OK count qnames...), GET qname (reply OK origin destination name dprocess dparams fileRequired
 * body), DEL qname (reply OK), QUIT. Every reply starts with "OK", or "ERR" and a text. A callback
 * connects to listenAddr:listenPort (the client's address when listenAddr is empty) and writes the
 * session and a newline.
 *
 * Run: java stubs/transfer/TransferServer.java -u{mailbox file} -d{data folder} [-p{port}] [-h{host}]
 * The mailbox file has lines id=password; port 9000 and host 127.0.0.1 by default.
 */
public class TransferServer
{
  private final File users;
  private final File data;
  private final ServerSocket ss;
  // mailbox -> session -> {listenAddr, listenPort}
  private final Map<String, Map<String, String[]>> listeners = new HashMap<>();
  private long lastId = 0;

  public static void main(String[] args) throws IOException
  {
    String users = "mailboxes.txt", data = "data", host = "127.0.0.1";
    int port = 9000;
    for (String a : args) {
      if (a.length() < 2 || a.charAt(0) != '-') continue;
      String v = a.substring(2);
      switch (a.charAt(1)) {
        case 'u': users = v; break;
        case 'd': data = v; break;
        case 'p': port = Integer.parseInt(v); break;
        case 'h': host = v; break;
        default: break;
      }
    }
    TransferServer s = start(new File(users), new File(data), host, port);
    System.out.println("transfer server on " + host + ":" + s.getPort() + ", data in " + data);
  }

  /** Starts a server on host:port (0 picks a free port) and returns at once. */
  public static TransferServer start(File users, File data, String host, int port) throws IOException
  {
    return new TransferServer(users, data, host, port);
  }

  private TransferServer(File users, File data, String host, int port) throws IOException
  {
    this.users = users;
    this.data = data;
    data.mkdirs();
    ss = new ServerSocket();
    ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
    new Thread(this::acceptLoop, "TransferServer").start();
  }

  public int getPort()
  {
    return ss.getLocalPort();
  }

  public void stop()
  {
    try {
      ss.close();
    } catch (IOException e) {
    }
  }

  private void acceptLoop()
  {
    while (!ss.isClosed()) {
      try {
        Socket c = ss.accept();
        Thread t = new Thread(() -> serve(c), "TransferServer client");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // closed by stop()
      }
    }
  }

  private void serve(Socket c)
  {
    try (Socket s = c) {
      s.setSoTimeout(60000);
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      if (!in.readUTF().equals("LOGIN")) return;
      String box = in.readUTF(), pwd = in.readUTF();
      String laddr = in.readUTF(), lport = in.readUTF(), session = in.readUTF();
      if (!pwd.equals(mailboxes().get(box)) || pwd.isEmpty()) {
        err(out, "login refused for " + box);
        return;
      }
      if (!lport.isEmpty() && !session.isEmpty()) {
        if (laddr.isEmpty()) laddr = s.getInetAddress().getHostAddress();
        synchronized (listeners) {
          listeners.computeIfAbsent(box, k -> new LinkedHashMap<>()).put(session, new String[] {laddr, lport});
        }
      }
      ok(out);
      File dir = new File(data, box);
      while (true) {
        String cmd = in.readUTF();
        if (cmd.equals("SEND")) {
          String dest = in.readUTF(), name = in.readUTF(), dproc = in.readUTF(), dparms = in.readUTF();
          boolean req = in.readBoolean();
          long len = in.readLong();
          if (!mailboxes().containsKey(dest)) {
            copy(in, OutputStream.nullOutputStream(), len);
            err(out, "unknown mailbox " + dest);
            continue;
          }
          String q = store(in, len, box, dest, name, dproc, dparms, req);
          ok(out);
          out.writeUTF(q);
          callBack(dest);
        }
        else if (cmd.equals("LIST")) {
          List<String> qs = list(dir);
          ok(out);
          out.writeInt(qs.size());
          for (String q : qs) out.writeUTF(q);
        }
        else if (cmd.equals("GET")) {
          String q = in.readUTF();
          Properties p = new Properties();
          File dat = new File(dir, q + ".dat");
          if (!q.matches("Q[0-9]+") || !load(new File(dir, q + ".msg"), p) || !dat.isFile()) {
            err(out, "no message " + q);
            continue;
          }
          ok(out);
          for (String k : new String[] {"origin", "destination", "name", "dprocess", "dparams"})
            out.writeUTF(p.getProperty(k, ""));
          out.writeBoolean(p.getProperty("filerequired", "").equals("true"));
          out.writeLong(dat.length());
          try (InputStream f = new FileInputStream(dat)) {
            copy(f, out, dat.length());
          }
        }
        else if (cmd.equals("DEL")) {
          String q = in.readUTF();
          if (q.matches("Q[0-9]+")) {
            new File(dir, q + ".msg").delete();
            new File(dir, q + ".dat").delete();
          }
          ok(out);
        }
        else {
          return; // QUIT or unknown
        }
        out.flush();
      }
    } catch (IOException e) {
      // client gone
    }
  }

  /** Mailbox id -> password, read afresh for each login. */
  private Map<String, String> mailboxes() throws IOException
  {
    Map<String, String> m = new HashMap<>();
    for (String l : Files.readAllLines(users.toPath())) {
      int e = l.indexOf('=');
      if (e > 0 && !l.trim().startsWith("#")) m.put(l.substring(0, e).trim(), l.substring(e + 1).trim());
    }
    return m;
  }

  /** Writes the body, then its fields; a message is listed only once its .msg file exists. */
  private String store(InputStream in, long len, String origin, String dest, String name, String dproc,
                       String dparms, boolean req) throws IOException
  {
    File dir = new File(data, dest);
    dir.mkdirs();
    String q;
    synchronized (this) {
      lastId = Math.max(lastId + 1, System.currentTimeMillis());
      q = "Q" + lastId;
    }
    try (OutputStream f = new FileOutputStream(new File(dir, q + ".dat"))) {
      copy(in, f, len);
    }
    Properties p = new Properties();
    p.setProperty("origin", origin);
    p.setProperty("destination", dest);
    p.setProperty("name", name);
    p.setProperty("dprocess", dproc);
    p.setProperty("dparams", dparms);
    p.setProperty("filerequired", Boolean.toString(req));
    File tmp = new File(dir, q + ".tmp");
    try (OutputStream f = new FileOutputStream(tmp)) {
      p.store(f, null);
    }
    tmp.renameTo(new File(dir, q + ".msg"));
    return q;
  }

  private static List<String> list(File dir)
  {
    List<String> qs = new ArrayList<>();
    String[] names = dir.list();
    if (names == null) return qs;
    Arrays.sort(names);
    for (String n : names)
      if (n.endsWith(".msg")) qs.add(n.substring(0, n.length() - 4));
    return qs;
  }

  private static boolean load(File f, Properties p)
  {
    try (InputStream in = new FileInputStream(f)) {
      p.load(in);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** Tells every listener registered for the mailbox that a message is waiting. */
  private void callBack(String box)
  {
    List<String[]> calls = new ArrayList<>();
    synchronized (listeners) {
      Map<String, String[]> m = listeners.get(box);
      if (m != null)
        for (Map.Entry<String, String[]> e : m.entrySet())
          calls.add(new String[] {e.getValue()[0], e.getValue()[1], e.getKey()});
    }
    for (String[] c : calls) {
      Thread t = new Thread(() -> {
        try (Socket s = new Socket()) {
          s.connect(new InetSocketAddress(c[0], Integer.parseInt(c[1])), 3000);
          s.getOutputStream().write((c[2] + "\n").getBytes("UTF-8"));
        } catch (Exception e) {
          // listener not there
        }
      }, "TransferServer callback");
      t.setDaemon(true);
      t.start();
    }
  }

  private static void ok(DataOutputStream out) throws IOException
  {
    out.writeUTF("OK");
    out.flush();
  }

  private static void err(DataOutputStream out, String text) throws IOException
  {
    out.writeUTF("ERR");
    out.writeUTF(text);
    out.flush();
  }

  private static void copy(InputStream in, OutputStream out, long len) throws IOException
  {
    byte[] b = new byte[8192];
    while (len > 0) {
      int n = in.read(b, 0, (int)Math.min(b.length, len));
      if (n < 0) throw new IOException("body cut short");
      out.write(b, 0, n);
      len -= n;
    }
  }
}
