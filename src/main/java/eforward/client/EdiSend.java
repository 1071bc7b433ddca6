package eforward.client;

import eforward.util.Io;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Proc;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Transfer client. It logs in to the transfer server as a mailbox, sends files to another mailbox
 * and receives the messages waiting for its own, running a request program on each.
 * <pre>
 *  -h{server}[,...]     server host (first comma field)
 *  -t{port}[,...]       server port (field 0), 9000 when not given
 *  -o{mailbox} -w{password}
 *  -d{mailbox}          destination of the files sent
 *  -f{pattern|path}     files to send: a pattern in the -j folder, or one path
 *  -j{folder}[,...]     folder the files are picked up from
 *  -k{folder}           sending: archive of the files sent (removed when not given);
 *                       receiving: folder the received files are written to
 *  -r{type},{program} {params}   receive; type j runs the class program with {file, params...}
 *  -x{process}[,r[,{params}]]    D-process name and parameters for the receiver, r = a file is
 *                       required back; carried with each file sent
 *  -l{log file} -v -A{alias},{trans file}
 *  -p -a -b and -t fields 1-8 are accepted and change nothing here.
 * </pre>
 * EdiSend(false,...) works on a thread of its own: msg.isRunning is true until it ends, and its
 * text, files-sent count and return value (0 done, 1 failed) are in msg; with msg.setSndCli(true)
 * it keeps passing until msg.setStopEdiSend(). EdiSend(true,...) runs once in the caller's thread
 * and prints its text.
 */
public class EdiSend
{
  public EdiSendMsg msg;

  // in-progress files that are never sent
  private static final String[] SKIP = {"_ebcx", "_encx", "_extm", "_idx", "_vct", "_detail", "_err",
    "_blck", "_temp", "_partnernotsetup"};
  /**
   * Used as both the connect timeout and the read timeout, in ms, so a silent server fails the
   * pass after 30 s.
   */
  private static final int TIMEOUT = 30000;

  private final boolean once;
  private Mt mt;
  private final Util util = new Util();
  private final Txt tX = new Txt();

  private String host = "", own = "", pwd = "", dest = "", files = "", jdir = "", kdir = "", log = "";
  private String alias = "", aliasD = null, dproc = "", dparms = "";
  /**
   * Null means no receiving: no fetch, and empty callback fields at login.
   */
  private String recv = null;
  private String rdir = "";  // folder fetch writes the received messages to
  private boolean fileReq = false, verbose = false;
  private int port = 9000;
  /**
   * Counts over every pass of the run, not per pass.
   */
  private int sent = 0;

  private Socket sock = null;
  private DataInputStream in = null;
  private DataOutputStream out = null;

  public EdiSend(boolean once, Mt mt)
  {
    this(once, new EdiSendListenNotify(), mt);
  }

  public EdiSend(boolean once, EdiSendListenNotify n, Mt mt)
  {
    this.once = once;
    this.mt = mt;
    msg = new EdiSendMsg();
    msg.setNotify(n);
  }

  public EdiSendMsg getMsg()
  {
    return msg;
  }

  public void runEdiSend(String[] args)
  {
    // Set before the thread starts, so a caller polling right after this returns sees true.
    msg.isRunning = true;
    msg.setReturn_value(0);
    if (once) {
      work(args);
      return;
    }
    try {
      new Thread(new Runnable() {
        public void run()
        {
          work(args);
        }
      }, "EdiSend").start();
    } catch (Throwable e) {
      text("EdiSend " + e);
      msg.setReturn_value(1);
      msg.isRunning = false;
    }
  }

  private void work(String[] args)
  {
    try {
      if (!setParms(args)) {
        msg.setReturn_value(1);
        return;
      }
      while (true) {
        // The return value reflects the latest pass only.
        msg.setReturn_value(pass() ? 0 : 1);
        if (once || !msg.isSndCli()) break;
        // Sleeps plrate seconds in 100 ms steps, so a stop is seen within 0.1 s. Values below 1
        // count as 1. For example, plrate 3 gives 30 sleeps.
        for (int i = 0; i < Math.max(1, msg.getPlrate()) * 10 && !msg.isStopEdiSend(); i++)
          Thread.sleep(100);
        if (msg.isStopEdiSend()) break;
      }
    } catch (Throwable e) {
      text("EdiSend " + e);
      msg.setReturn_value(1);
    } finally {
      // Cleared on every exit, including bad options.
      msg.isRunning = false;
    }
  }

  private boolean setParms(String[] args)
  {
    Vector v = new Parameters(util).getParms(args);
    if (v == null) {
      text("EdiSend: no options");
      return false;
    }
    // v holds letter and value pairs. A lone trailing element is ignored.
    for (int i = 0; i + 1 < v.size(); i += 2) {
      char c = ((Character)v.elementAt(i)).charValue();
      String s = (String)v.elementAt(i + 1);
      switch (c) {
        case 'h': host = field0(s); break;
        // A port of 0, below 0 or not a number keeps the previous one, 9000 by default.
        case 't': if (util.getInt(field0(s)) > 0) port = util.getInt(field0(s)); break;
        case 'o': own = s; break;
        case 'w': pwd = s; break;
        case 'd': dest = s; break;
        case 'f': files = s; break;
        case 'j': jdir = field0(s); break;
        case 'k': kdir = s; break;
        case 'l': log = s; break;
        case 'v': verbose = true; break;
        case 'A': alias = s; break;
        case 'r': recv = s; break;
        case 'x':
          // "P1,r,a b" gives dproc P1, fileReq true and dparms "a b". "P1" alone gives no file
          // required and no params.
          int a = s.indexOf(',');
          dproc = a < 0 ? s : s.substring(0, a);
          String rest = a < 0 ? "" : s.substring(a + 1);
          int b = rest.indexOf(',');
          fileReq = (b < 0 ? rest : rest.substring(0, b)).trim().equals("r");
          dparms = b < 0 ? "" : rest.substring(b + 1);
          break;
        default: break;
      }
    }
    // Only the first missing option is reported. The destination is needed only when files are
    // sent.
    String miss = host.length() == 0 ? "server (-h)" : own.length() == 0 ? "mailbox (-o)"
      : files.length() > 0 && dest.length() == 0 ? "destination (-d)" : "";
    if (miss.length() > 0) text("EdiSend: no " + miss);
    return miss.length() == 0;
  }

  /**
   * One pass: log in, send the -f files, fetch the waiting messages (-r) and log out; then run the
   * program on each message received and send the files the programs return.
   */
  private boolean pass()
  {
    boolean ok = true;
    Vector got = new Vector();
    Vector back = new Vector();
    try {
      open();
      if (files.length() > 0) sendFiles();
      if (recv != null) fetch(got);
    } catch (IOException e) {
      ok = fail(e);
    } finally {
      close();
    }
    // Programs run after the connection is closed. Messages fetched before a failure are still
    // run.
    for (int i = 0; i < got.size(); i++) {
      EdiSendEMsg e = (EdiSendEMsg)got.elementAt(i);
      // The program runs even when ok is already false.
      ok = runProgram(e) && ok;
      // A file goes back only if the sender asked for one, the program marked it returned and the
      // file exists.
      if (e.isFileRequired() && e.isFileReturned() && new File(e.getReturnFilename()).isFile())
        back.addElement(e);
    }
    if (back.size() == 0) return ok;
    // A second connection is opened only when there is something to return.
    try {
      open();
      for (int i = 0; i < back.size(); i++) {
        EdiSendEMsg e = (EdiSendEMsg)back.elementAt(i);
        File f = new File(e.getReturnFilename());
        String q = sendFile(f, e.getOrigin(), "", "", false);
        msg.setFilesSent(++sent);
        // Removed only after the server accepted it. A failure stops the loop and leaves the
        // remaining files in place.
        util.rmFile(f);
        text("EdiSend returned " + f.getName() + " to " + e.getOrigin() + " " + q);
      }
    } catch (IOException e) {
      ok = fail(e);
    } finally {
      close();
    }
    return ok;
  }

  private void open() throws IOException
  {
    sock = new Socket();
    sock.connect(new InetSocketAddress(host, port), TIMEOUT);
    sock.setSoTimeout(TIMEOUT);
    in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
    // a receiving client registers its callback listener
    boolean r = recv != null;
    out.writeUTF("LOGIN");
    out.writeUTF(own);
    out.writeUTF(pwd);
    // Login always writes six fields; a client that only sends leaves the callback fields empty.
    out.writeUTF(r ? msg.getListenAddr() : "");
    out.writeUTF(r ? msg.getListenPort() : "");
    out.writeUTF(r ? msg.getSession() : "");
    // A refused login throws here, so nothing else is sent on that connection.
    reply();
    detail("EdiSend logged in to " + host + ":" + port + " as " + own);
  }

  private void close()
  {
    try {
      // QUIT is sent only on an opened connection. Errors are ignored because the socket is closed
      // next.
      if (out != null) {
        out.writeUTF("QUIT");
        out.flush();
      }
    } catch (IOException e) {
    }
    try {
      if (sock != null) sock.close();
    } catch (IOException e) {
    }
    sock = null;
    in = null;
    out = null;
  }

  /** Reads a reply; ERR becomes an IOException with the server's text. */
  private void reply() throws IOException
  {
    out.flush();
    // A reply other than OK is followed by one text field, which becomes the error.
    if (!in.readUTF().equals("OK")) throw new IOException("server: " + in.readUTF());
  }

  private boolean fail(IOException e)
  {
    text("EdiSend " + host + ":" + port + " " + (e.getMessage() != null ? e.getMessage() : e.toString()));
    return false;
  }

  /** Sends every -f file and archives it to -k, or removes it, once the server has it. */
  private void sendFiles() throws IOException
  {
    util.separatePath(util.setPath(files));
    // A path given in -f picks its own folder. A bare pattern is looked up in -j.
    String dir = util.filePath.length() > 0 ? util.filePath : dirOf(jdir);
    Vector v = util.getFiles(dir, util.fileName, SKIP, 0, true);
    String arc = kdir.length() > 0 ? util.mkdirs(dirOf(kdir)) : "";
    int n = 0;
    // A stop request takes effect between files, never in the middle of one.
    for (int i = 0; i < v.size() && !msg.isStopEdiSend(); i++) {
      String name = (String)v.elementAt(i);
      File f = new File(dir + name);
      String q = sendFile(f, dest, dproc, dparms, fileReq);
      msg.setFilesSent(++sent);
      n++;
      // The file leaves the pickup folder either way, so the next pass does not send it again. A
      // failed move falls back to deletion.
      if (arc.length() == 0 || !util.moveFile(f.getPath(), arc + name)) util.rmFile(f);
      logLine("sent " + name + " to " + dest + " " + q);
      detail("EdiSend sent " + name + " to " + dest + " " + q);
    }
    if (n > 0) text("EdiSend sent " + n + " file(s) to " + dest);
  }

  private String sendFile(File f, String to, String dp, String dpp, boolean req) throws IOException
  {
    long len = f.length();
    out.writeUTF("SEND");
    out.writeUTF(to);
    out.writeUTF(f.getName());
    out.writeUTF(dp);
    out.writeUTF(dpp);
    out.writeBoolean(req);
    // Exactly len bytes follow, so the server can find where the next command starts.
    out.writeLong(len);
    InputStream fi = new FileInputStream(f);
    try {
      Io.copy(fi, out, len);
    } finally {
      fi.close();
    }
    reply();
    return in.readUTF();
  }

  /** Writes each waiting message into -k, takes it off the server and fills its EdiSendEMsg. */
  private void fetch(Vector got) throws IOException
  {
    // Received files go to -k, the same option that names the send archive.
    rdir = util.mkdirs(dirOf(kdir));
    out.writeUTF("LIST");
    reply();
    String[] qs = new String[in.readInt()];
    // The whole list is read before any GET, because the replies share one stream.
    for (int i = 0; i < qs.length; i++) qs[i] = in.readUTF();
    for (int i = 0; i < qs.length && !msg.isStopEdiSend(); i++) {
      out.writeUTF("GET");
      out.writeUTF(qs[i]);
      reply();
      EdiSendEMsg e = new EdiSendEMsg();
      e.setQname(qs[i]);
      e.setOrigin(in.readUTF());
      in.readUTF(); // the message's destination is this mailbox; request programs reply to the peer
      e.setOriginalFilename(in.readUTF());
      e.setDProcess(in.readUTF());
      e.setDProcessParameters(in.readUTF());
      e.setFileRequired(in.readBoolean());
      long len = in.readLong();
      // Saved under the queue name, which is the file name the program receives as parms[0].
      OutputStream fo = new FileOutputStream(rdir + qs[i]);
      try {
        Io.copy(in, fo, len);
      } finally {
        fo.close();
      }
      // DEL is sent only after the file is fully written. A failure before this leaves the message
      // on the server for the next pass.
      out.writeUTF("DEL");
      out.writeUTF(qs[i]);
      reply();
      // Only the last path element of the sender's file name is kept.
      e.setInboundFilename(rdir + new File(util.setPath(e.getOriginalFilename())).getName());
      e.setOrig(own);
      e.setPas(pwd);
      e.setLog(log);
      e.setMt(mt());
      e.setAliasD(aliasList());
      got.addElement(e);
      logLine("received " + e.getOriginalFilename() + " " + qs[i] + " from " + e.getOrigin());
      text("EdiSend received " + e.getOriginalFilename() + " " + qs[i] + " from " + e.getOrigin());
    }
  }

  /**
   * Runs the -r program on a received file: type j, a class of brinevik.receiver.req (first letter
   * upper-cased) or a dotted class name, built with {file, params...}. No program: receive only.
   */
  private boolean runProgram(EdiSendEMsg e)
  {
    String r = recv.trim();
    int c = r.indexOf(',');
    String type = (c < 0 ? r : r.substring(0, c)).trim();
    // "j,myReq a b" gives class brinevik.receiver.req.MyReq with {rdir+qname, "a", "b"}.
    String[] w = (c < 0 ? "" : r.substring(c + 1)).trim().split("\\s+");
    // "j" or "j," alone means receive only, and counts as success.
    if (w[0].length() == 0) return true;
    if (!type.equals("j")) {
      text("EdiSend: unknown program type " + type + " in -r");
      return false;
    }
    String name = w[0].indexOf('.') >= 0 ? w[0]
      : "brinevik.receiver.req." + Character.toUpperCase(w[0].charAt(0)) + w[0].substring(1);
    String[] parms = w.clone();
    parms[0] = rdir + e.getQname();
    try {
      Constructor k = Proc.ctor(Proc.loadClass(name, null), 0, 2);
      if (k == null) throw new NoSuchMethodException(name + "(String[], EdiSendEMsg)");
      k.newInstance(Proc.args(k, parms, e, e.getMt()));
      detail("EdiSend ran " + name + " on " + parms[0]);
      return true;
    } catch (InvocationTargetException x) {
      text("EdiSend " + name + ": " + x.getCause());
    } catch (Throwable x) {
      text("EdiSend " + name + ": " + x);
    }
    return false;
  }

  /** The alias list named by -A{alias},{trans file}, as Util.setClistc reads it. */
  private String aliasList()
  {
    // Cached, so the trans file is read once per run.
    if (aliasD != null) return aliasD;
    String[] a = util.stringToArray(alias, ',', 2, true);
    int h = mt().setTrans(util.setPath(a[1]));  // -1 (no list) when there is no such file
    aliasD = mt().getTransLstC(h, "alias", a[0]);
    mt().closeTrans(h);
    return aliasD;
  }

  private Mt mt()
  {
    if (mt == null) mt = new Mt();
    return mt;
  }

  private String field0(String s)
  {
    return util.stringToArray(s, ',', 1, true)[0];
  }

  /** The folder with a trailing separator ("" stays "", the current folder). */
  private String dirOf(String s)
  {
    // "out" becomes "out" plus the separator.
    String d = util.setPath(s);
    return d.length() == 0 || d.endsWith(File.separator) ? d : d + File.separator;
  }

  private void logLine(String s)
  {
    if (log.length() == 0) return;
    try {
      // Appends one timestamped line per event. A write failure is reported, not thrown.
      FileWriter w = new FileWriter(util.mkpath(log), true);
      try {
        w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + s
          + System.lineSeparator());
      } finally {
        w.close();
      }
    } catch (IOException e) {
      text("EdiSend log " + log + ": " + e.getMessage());
    }
  }

  private void text(String s)
  {
    // A once run prints the text; a threaded run queues it in msg.
    tX.text(s, true, once ? null : msg);
  }

  private void detail(String s)
  {
    // Shown only with -v.
    tX.text(s, verbose, once ? null : msg);
  }
}
