package eforward.util;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 * Mail queue. sendMail builds the mail at once and spools it as a ".mail" file (MIME text) in the
 * queue folder; a daemon worker started by startQue delivers the spool by SMTP every 30 seconds,
 * or at once after setNow(true). stopQue makes a last delivery pass and stops the worker. Mail that
 * cannot be delivered stays spooled for a later pass.
 * The SMTP host of each mail travels in the spool file as the header X-Queue-Host; the port and
 * other mail.smtp.* settings come from the system properties (default port 25).
 */
public class MailQue
{
  private static final String HOST = "X-Queue-Host";
  private static final int WAIT = 30000;
  private static final String TIMEOUT = "10000";
  private static int count = 0;

  private File dir;
  private Thread worker = null;
  /**
   * Read by the worker and set by callers without a lock.
   */
  private volatile boolean running = false, now = false;
  private final Object wake = new Object();
  /**
   * Guarded by wake. It records a wakeUp that arrives while the worker is delivering, so the
   * worker does not then sleep the full 30 s.
   */
  private boolean kick = false;

  /** dir is the spool folder (created when missing); "" is the current folder. */
  public MailQue(String dir)
  {
    this.dir = new File(dir == null || dir.length() == 0 ? "." : dir);
    this.dir.mkdirs();
  }

  public MailQue(String dir, Mt mt)
  {
    this(dir);
  }

  /**
   * Spools a mail. to is "recipient" or "from,recipient[,recipient...]"; host is the SMTP host.
   * With attachName null the content of file is the body (after the lines); otherwise lines are
   * the body and file is attached under the name part of attachName. A missing file adds nothing.
   * segBreak puts a line end after each EDI segment terminator of the file's content. The file is
   * read now, so the caller may delete or rewrite it at once.
   */
  public boolean sendMail(String file, String to, String host, String subject, String[] lines,
                          String attachName, boolean segBreak)
  {
    try {
      Vector addr = new Vector();
      String[] a = (to == null ? "" : to).split(",");
      for (int i = 0; i < a.length; i++) {
        if (a[i].trim().length() > 0) addr.addElement(new InternetAddress(a[i].trim()));
      }
      MimeMessage m = new MimeMessage(session(host));
      // "a,b,c" sends from a to b and c. A single address is a recipient, and From comes from the
      // session properties.
      if (addr.size() > 1) m.setFrom((InternetAddress) addr.remove(0));
      else {
        try {
          m.setFrom();
        } catch (Exception e) {
          // no local address: the transport's default sender is used
        }
      }
      // Checked after the sender is removed, so a "from," with no recipient spools nothing.
      if (addr.size() == 0) return false;
      m.setRecipients(Message.RecipientType.TO,
                      (InternetAddress[]) addr.toArray(new InternetAddress[addr.size()]));
      m.setSubject(subject == null ? "" : subject);
      m.setSentDate(new Date());
      // Only carries the host to the worker, which removes it before sending. An empty host means
      // the session default.
      m.setHeader(HOST, host == null ? "" : host);

      StringBuffer body = new StringBuffer();
      for (int i = 0; lines != null && i < lines.length; i++) {
        // Body lines end in CRLF.
        body.append(lines[i] == null ? "" : lines[i]).append("\r\n");
      }
      byte[] data = null;
      if (file != null && new File(file).isFile()) data = Files.readAllBytes(new File(file).toPath());
      if (data != null && segBreak) data = breakSegments(data);
      if (data == null || attachName == null) {
        // Decoded with the platform charset.
        if (data != null) body.append(new String(data));
        m.setText(body.toString());
      } else {
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body.toString());
        MimeBodyPart att = new MimeBodyPart();
        att.setDataHandler(new jakarta.activation.DataHandler(
            new ByteArrayDataSource(data, "application/octet-stream")));
        // Only the last path element is sent, e.g. "out/x.edi" becomes "x.edi".
        att.setFileName(new File(attachName).getName());
        MimeMultipart mp = new MimeMultipart();
        mp.addBodyPart(text);
        mp.addBodyPart(att);
        m.setContent(mp);
      }
      // Fixes the MIME headers before writing, so the spool file is a complete message.
      m.saveChanges();
      spool(m);
      // Without now, the mail waits for the next 30 s pass.
      if (now) wakeUp();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** now=true has the worker deliver at once, and after each new mail. */
  public void setNow(boolean now)
  {
    this.now = now;
    if (now) wakeUp();
  }

  /** Starts the delivery worker (a daemon thread). */
  public synchronized boolean startQue()
  {
    // A second start keeps the running worker.
    if (worker != null) return true;
    running = true;
    worker = new Thread(new Runnable() {
      public void run()
      {
        while (running) {
          deliver();
          synchronized (wake) {
            try {
              // kick is tested under the same lock that wakeUp sets it under, so a wakeUp during
              // deliver() is not lost. A stopped queue does not wait.
              if (running && !kick) wake.wait(WAIT);
            } catch (InterruptedException e) {
              return;
            }
            // The wake-up has been used; the next wait sleeps the full interval again.
            kick = false;
          }
        }
      }
    }, "MailQue");
    worker.setDaemon(true);
    worker.start();
    return true;
  }

  /** Delivers what is spooled, then stops the worker. */
  public void stopQue()
  {
    // running is cleared before the wake-up, so the worker leaves its loop instead of starting
    // another wait.
    running = false;
    wakeUp();
    // Runs in the caller's thread. Because deliver is synchronized, it first waits for a pass the
    // worker has in progress.
    deliver();
    synchronized (this) {
      // Lets a later startQue start a new worker.
      worker = null;
    }
  }

  private void wakeUp()
  {
    synchronized (wake) {
      kick = true;
      wake.notifyAll();
    }
  }

  // write the mail as a temp file, then rename it so the worker never reads half a mail
  private void spool(MimeMessage m) throws Exception
  {
    String n;
    synchronized (MailQue.class) {
      // The counter is taken under the class lock, so two queues in one JVM never pick the same
      // name in the same millisecond.
      n = System.currentTimeMillis() + "_" + (count++);
    }
    File tmp = new File(dir, n + ".tmp");
    OutputStream o = new FileOutputStream(tmp);
    try {
      m.writeTo(o);
    } finally {
      o.close();
    }
    // Only ".mail" files are read by deliver, so a ".tmp" that is still being written is never
    // sent.
    if (!tmp.renameTo(new File(dir, n + ".mail"))) {
      tmp.delete();
      throw new Exception("spool rename failed");
    }
  }

  // one pass over the spool; a host that cannot be reached is skipped for the rest of the pass
  private synchronized void deliver()
  {
    File[] f = dir.listFiles(new FilenameFilter()
    {
      public boolean accept(File d, String name)
      {
        return name.endsWith(".mail");
      }
    });
    if (f == null) return;
    // Names begin with the spool time, so older mail is sent first.
    Arrays.sort(f);
    HashSet down = new HashSet();
    Session parse = session(null);
    for (int i = 0; i < f.length; i++) {
      MimeMessage m;
      String host;
      try {
        InputStream in = new FileInputStream(f[i]);
        try {
          m = new MimeMessage(parse, in);
        } finally {
          in.close();
        }
        host = m.getHeader(HOST, null);
        m.removeHeader(HOST);
      } catch (Exception e) {
        // An unreadable file is left in place and tried again on every pass.
        continue;
      }
      if (host == null) host = "";
      // After one failed connect, the rest of that host's mail waits for the next pass, so a pass
      // costs at most one timeout per host.
      if (down.contains(host)) continue;
      Transport t = null;
      try {
        t = session(host).getTransport("smtp");
        t.connect();
      } catch (Exception e) {
        down.add(host);
        continue;
      }
      try {
        t.sendMessage(m, m.getAllRecipients());
        // Deleted only after a successful send. A file that cannot be deleted is sent again on the
        // next pass.
        f[i].delete();
      } catch (Exception e) {
        // stays spooled
      } finally {
        try {
          t.close();
        } catch (Exception e) {
        }
      }
    }
  }

  // mail session on the system properties, with the host and short timeouts
  private Session session(String host)
  {
    // The system properties are only defaults here, so the settings below never change
    // System.getProperties().
    java.util.Properties p = new java.util.Properties(System.getProperties());
    if (host != null && host.length() > 0) p.setProperty("mail.smtp.host", host);
    // 10 s, used only when no mail.smtp.connectiontimeout or mail.smtp.timeout system property is
    // set.
    if (p.getProperty("mail.smtp.connectiontimeout") == null) p.setProperty("mail.smtp.connectiontimeout", TIMEOUT);
    if (p.getProperty("mail.smtp.timeout") == null) p.setProperty("mail.smtp.timeout", TIMEOUT);
    // getInstance, not the default instance, so each host gets a session with its own properties.
    return Session.getInstance(p);
  }

  // CRLF after each segment terminator: X12 takes byte 105 of ISA, EDIFACT byte 8 of UNA (else ')
  private byte[] breakSegments(byte[] b)
  {
    int term, rel = -1;
    String head = new String(b, 0, Math.min(b.length, 9), java.nio.charset.StandardCharsets.ISO_8859_1);
    // A header shorter than the position needed leaves the data unchanged.
    if (head.startsWith("ISA") && b.length > 105) term = b[105] & 0xff;
    else if (head.startsWith("UNA") && b.length > 8) {
      term = b[8] & 0xff;
      // Byte 6 of UNA is taken as the release character: a terminator right after it is data.
      rel = b[6] & 0xff;
    } else if (head.startsWith("UNB")) {
      term = '\'';
      rel = '?';
    } else return b;
    // A terminator that is already a line end needs no break.
    if (term == '\r' || term == '\n') return b;
    ByteArrayOutputStream o = new ByteArrayOutputStream(b.length + b.length / 20);
    for (int i = 0; i < b.length; i++) {
      o.write(b[i]);
      // rel stays -1 for X12, which never equals a masked byte, so X12 has no release character.
      boolean released = i > 0 && (b[i - 1] & 0xff) == rel;
      // No CRLF is added where a CR or LF already follows, so data that is already broken is not
      // doubled. With '~' as the terminator, "A~B~" becomes "A~\r\nB~\r\n".
      if ((b[i] & 0xff) == term && !released && (i + 1 >= b.length || (b[i + 1] != '\r' && b[i + 1] != '\n'))) {
        o.write('\r');
        o.write('\n');
      }
    }
    return o.toByteArray();
  }
}
