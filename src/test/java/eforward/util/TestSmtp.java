package eforward.util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A GreenMail SMTP server on 127.0.0.1 at a free port, started at once, with mail.smtp.port naming
 * that port; close restores the old mail.smtp.port and stops the server.
 */
public class TestSmtp extends GreenMail implements AutoCloseable
{
  private final String oldPort;

  public TestSmtp()
  {
    // Port 0 with dynamicPort picks a free port.
    super(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
    start();
    // setProperty returns the earlier value, or null if none was set, so close can restore it.
    oldPort = System.setProperty("mail.smtp.port", Integer.toString(getSmtp().getPort()));
  }

  @Override
  public void close()
  {
    if (oldPort == null) System.clearProperty("mail.smtp.port");
    else System.setProperty("mail.smtp.port", oldPort);
    stop();
  }
}
