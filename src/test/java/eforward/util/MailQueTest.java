package eforward.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailQueTest
{
  @TempDir
  Path tmp;

  @Test
  void spooledMailIsDeliveredByStopQue() throws Exception
  {
    try (TestSmtp gm = new TestSmtp()) {
      Path q = tmp.resolve("mail");
      Path f = tmp.resolve("in.edi");
      Files.writeString(f, "UNB+UNOA:1+S+R'UNZ+1+1'");
      MailQue mq = new MailQue(q.toString());
      assertTrue(mq.sendMail(f.toString(), "ops@example.com", "127.0.0.1", "SeIM R S Q1",
                             new String[] {"From: S"}, "orig.edi", false));
      // the mail was copied into the spool, so the source may go at once
      Files.delete(f);
      mq.stopQue();

      MimeMessage[] got = gm.getReceivedMessages();
      assertEquals(1, got.length);
      assertEquals("SeIM R S Q1", got[0].getSubject());
      assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
      MimeMultipart mp = (MimeMultipart) got[0].getContent();
      assertEquals("orig.edi", mp.getBodyPart(1).getFileName());
      assertEquals("UNB+UNOA:1+S+R'UNZ+1+1'",
                   new String(mp.getBodyPart(1).getInputStream().readAllBytes()));
      assertEquals(0, q.toFile().list().length);
    }
  }
}
