/*
 * Runs Pack to bundle the files of a folder into pack files and to unpack them again. Each run is
 * given a sequence file after a comma in -f, and the file is created under a properties subfolder
 * next to it. The first test checks the round trip is byte for byte. The second checks that a
 * route table and a count limit -c2 take only two of three interchanges. The third checks that
 * -Llist does not overwrite a name already moved to the target.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackTest
{
  @TempDir
  Path tmp;

  @Test
  void packsAndUnpacksByteForByteWithTheNamedSequenceFile() throws Exception
  {
    Path in = Files.createDirectories(tmp.resolve("in"));
    // One X12 interchange with CRLF and 3000 bytes of binary, so both text and non-text content
    // are covered.
    byte[][] data = {("ISA*00*          *00*          *ZZ*ACME           *ZZ*BIGCO          "
        + "*240101*1200*U*00401*000000001*0*P*>~GS*PO*ACME*BIGCO*20240101*1200*1*X*004010~"
        + "ST*850*0001~SE*2*0001~GE*1*1~IEA*1*000000001~\r\n").getBytes(), new byte[3000]};
    // i * 7 cast to byte wraps mod 256, so every byte value appears; e.g. i = 40 gives 280, which
    // is stored as 24.
    for (int i = 0; i < data[1].length; i++) data[1][i] = (byte) (i * 7);
    String[] names = {"1.edi", "2.bin"};
    for (int i = 0; i < 2; i++) Files.write(in.resolve(names[i]), data[i]);
    // Appended to each -f glob; the comma separates the glob from the sequence file path.
    String seq = "," + tmp + "/seqs/p.seq";

    Pack.main(new String[] {"-f" + in + "/*" + seq, "-k" + tmp + "/pk/", "-i0"});
    // Packing removes every input file and leaves a single pack in pk/.
    assertEquals(0, in.toFile().list().length);
    String[] packs = tmp.resolve("pk").toFile().list();
    assertEquals(1, packs.length);
    // The sequence file lands in seqs/properties/, not at the given seqs/p.seq path.
    assertTrue(tmp.resolve("seqs/properties/p.seq").toFile().isFile());

    Pack.main(new String[] {"-u", "-f" + tmp + "/pk/*" + seq, "-k" + tmp + "/out/", "-j" + tmp + "/arc/", "-i0"});
    for (int i = 0; i < 2; i++) assertArrayEquals(data[i], Files.readAllBytes(tmp.resolve("out/" + names[i])));
    // Unpacking archives the pack under its own name to arc/ and empties pk/.
    assertTrue(tmp.resolve("arc/" + packs[0]).toFile().isFile());
    assertEquals(0, tmp.resolve("pk").toFile().list().length);
  }

  @Test
  void routedPackTakesCountFilesOfAPair() throws Exception
  {
    Path in = Files.createDirectories(tmp.resolve("in"));
    // Three interchanges that differ only in their control numbers 1 to 3.
    for (int i = 1; i <= 3; i++) Files.writeString(in.resolve(i + ".edi"), "ISA*00*          *00*          *ZZ*ACME"
      + "           *ZZ*BIGCO          *240101*1200*U*00401*00000000" + i + "*0*P*>~IEA*0*00000000" + i + "~");
    Files.writeString(tmp.resolve("p.trans"), "p1=mvedi-def,default,,,\n");
    Pack.main(new String[] {"-f" + in + "/*," + tmp + "/p.seq", "-k" + tmp + "/pk/", "-me," + tmp + "/p.trans", "-c2", "-i0"});
    Pack.main(new String[] {"-u", "-f" + tmp + "/pk/*," + tmp + "/p.seq", "-k" + tmp + "/out/", "-i0"});
    // Only two interchanges went through the pack; the third file stays in in/.
    assertEquals(2, tmp.resolve("out").toFile().list().length);
    assertEquals(1, in.toFile().list().length);
  }

  @Test
  void listMoveLeavesAFileWhoseNameIsAlreadyThere() throws Exception
  {
    // in/a and in/b each hold an x.edi with content equal to its folder name.
    for (String n : new String[] {"a", "b"}) Files.writeString(Files.createDirectories(tmp.resolve("in/" + n)).resolve("x.edi"), n);
    Pack.main(new String[] {"-Llist", "-f" + tmp + "/in/*," + tmp + "/p.seq", "-k" + tmp + "/out/", "-i0"});

    // Whichever copy reached out/ first, the other must still be in its source folder.
    String other = Files.readString(tmp.resolve("out/x.edi")).equals("a") ? "b" : "a";
    assertEquals(other, Files.readString(tmp.resolve("in/" + other + "/x.edi")));
  }
}
