/*
 * Runs UniqueName, which moves the files of a folder to -k under new unique names and keeps its
 * sequence file at the -b path. In the first test, the names show the X12 document type and
 * partners, or 000 for a file that is not EDI. Each move is also logged. The second test uses a
 * last -k part that is not a folder as a name prefix. The third checks that a detail file follows
 * its data file into the folder given by -y.
 */
package brinevik.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eforward.util.Mt;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniqueNameTest
{
  @TempDir
  Path tmp;

  @Test
  void movesReadyFilesUnderTypeAndPartnerNamesAndLogsThem() throws Exception
  {
    Path in = Files.createDirectories(tmp.resolve("in"));
    Files.writeString(in.resolve("a.edi"), "ISA*00*          *00*          *ZZ*ACME           *ZZ*BIGCO          "
        + "*240101*1200*U*00401*000000001*0*P*>~GS*PO*ACME*BIGCO*20240101*1200*1*X*004010~"
        + "ST*850*0001~BEG*00*SA*1~SE*3*0001~GE*1*1~IEA*1*000000001~");
    Files.writeString(in.resolve("b.txt"), "plain");
    Mt mt = new Mt();
    // -pX_ sets the name prefix and -l the log path; -b gives the folder, subfolder and sequence
    // file, here props/u.seq.
    new UniqueName(new String[] {"-f" + in + "/*", "-k" + tmp + "/out/", "-i0", "-tb", "-pX_",
        "-l" + tmp + "/log/run", "-b" + tmp + "/,props,u.seq"}, mt);
    mt.end();

    String out = tmp + "/out/";
    String[] got = new File(out).list();
    Arrays.sort(got);
    // The X12 file gets type 850, sender, receiver and sequence 1; the plain file gets 000 and
    // sequence 2.
    assertEquals(Arrays.asList("X_000_000000002", "X_850_ACME_BIGCO_000000001"), Arrays.asList(got));
    assertEquals(0, in.toFile().list().length);
    assertTrue(tmp.resolve("props/u.seq").toFile().isFile());
    File[] log = tmp.resolve("log").toFile().listFiles();
    // One line per file: source path, a colon, then the new path.
    assertEquals(in + "/a.edi:" + out + "X_850_ACME_BIGCO_000000001\n" + in + "/b.txt:" + out + "X_000_000000002\n",
        Files.readString(log[0].toPath()));
  }

  @Test
  void lastPartOfKThatIsNoFolderPrefixesTheName() throws Exception
  {
    Path in = Files.createDirectories(tmp.resolve("in"));
    Files.writeString(in.resolve("po_details.edi"), "a");
    Mt mt = new Mt();
    // x24 is not a folder under out/, so it becomes the prefix of the kept name.
    new UniqueName(new String[] {"-f" + in + "/*", "-k" + tmp + "/out/x24", "-o", "-i0", "-b" + tmp + "/,props,u.seq"}, mt);
    mt.end();

    // a name that holds "_detail" and does not end in it is no detail file
    assertEquals(Arrays.asList("x24_po_details.edi"), Arrays.asList(tmp.resolve("out").toFile().list()));
  }

  @Test
  void detailFileFollowsItsDataFileIntoTheDirectoryOfY() throws Exception
  {
    Path in = Files.createDirectories(tmp.resolve("in"));
    Files.writeString(in.resolve("a.edi"), "a");
    Files.writeString(in.resolve("a.edi_detail"), "d");
    Mt mt = new Mt();
    // -w and -y are passed as star-separated field strings; only the sub folder at the end of -y
    // is checked here.
    new UniqueName(new String[] {"-f" + in + "/*", "-k" + tmp + "/out/", "-w***ORIG*ORIG**O", "-y******sub", "-i0",
        "-b" + tmp + "/,props,u.seq"}, mt);
    mt.end();

    String[] got = tmp.resolve("out/sub").toFile().list();
    Arrays.sort(got);
    // Both files keep their names in out/sub.
    assertEquals(Arrays.asList("a.edi", "a.edi_detail"), Arrays.asList(got));
  }
}
