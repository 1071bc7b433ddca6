package eforward.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Base64Test
{
  @TempDir
  Path tmp;

  @Test
  void roundTripThroughLines() throws Exception
  {
    byte[] data = new byte[300];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    File enc = tmp.resolve("enc").toFile();
    assertTrue(Base64.writeChars(enc, Base64.encode(data), 72));
    String text = Files.readString(enc.toPath());
    assertTrue(text.startsWith(new String(Base64.encode(data), 0, 72) + "\r\n"));

    String out = tmp.resolve("dec").toString();
    assertTrue(Base64.decode(enc.toString(), out));
    assertArrayEquals(data, Base64.readBytes(new File(out)));
  }

  @Test
  void refusesNonBase64() throws Exception
  {
    Path in = tmp.resolve("plain.edi");
    Files.writeString(in, "ISA*00*          *00*~\r\n");
    File out = tmp.resolve("plain_out").toFile();
    assertFalse(Base64.decode(in.toString(), out.toString()));
    assertFalse(out.exists());
  }
}
