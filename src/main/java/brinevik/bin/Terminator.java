package brinevik.bin;

import eforward.util.Copy;
import eforward.util.EdiMbg;
import eforward.util.FileVect;
import eforward.util.Io;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Rfile;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
  * Terminator processes each inputFile with the given segment
  * terminators and stores the output in the destPath.
  *<br>
  * In addition, characters may be stripped, DOS edit characters
  * may be added and the inputFile removed.
  *<br>
  * <pre>
  * usage: -f{inputFile} -k{destPath} -s{newSegTerm} -e{edifactSegterm} [-d] [-r] [-c] -v -A{alias},{aliasPathFile} -q{stopFile} -y{stripChar}
  *  where
  *   f = inputFile may contain wildcards
  *   k = destination path
  *   e = delimiters that indicate an edifact host transmission
  *       any character that belongs with the delimiter is itself a delimiter
  *   y = characters to remove from the inputFile before processing
  *   s = segment terminator, undelimited
  *        ex: \n - new line terminator
  *   c = run continuous
  *   d = add DOS end characters (LN to CR/LN)
  *   r = remove input file
  *   v = verbose mode
  *   A = alias,pathFile
  *   q = full path to a file, when the file is present
  *       then it is unconditionally deleted, and the
  *       process terminates.
  *</pre>
  */
public class Terminator {

    Mt mt = null;
    boolean ownsMt = false;
    int threadCount = 400;
    boolean verbose = false;
    boolean dosEnd = false;
    int minutes = 5;
    String edifactTerm = "";
    String inputFile = "";
    String destPath = "";
    String segTerm = "";
    String stopFile = "";
    String stripTerm = "";
    boolean continuous = false;
    boolean removeOriginal = false;
    Util util = new Util();
    Txt text = new Txt();
    Io io = new Io();
    EdiMbg edi = new EdiMbg(util);

/**
  * Constructor
  */
public Terminator() {

} // end Terminator()


/**
  * Constructor of the entry methods.
  */
public Terminator(String[] args,Mt mt) {

    // The Mt must be set before setParms, which creates its own only when none was given.
    this.mt = mt;
    if (!setParms(args))
        return;
    run();

} // end Terminator()

  /**
    * Main entry method.
    */
  public static void main(String[] args) {
      Terminator terminator = new Terminator();
      if (!terminator.setParms( args ))
          return;
      terminator.run();
  }

  /**
    * Runs the Engine.
    */
  public void run() {

        String filePath = "";
        String fileName = "";

        util.separatePath(inputFile);
        filePath = util.filePath;
        fileName = util.fileName;

        for(;;) {
            // The file list is rebuilt on every pass; it is deleted after processing so a stale
            // list is never reread.
            String listPath = filePath + "clearf.lst";
            String [] skip = {"clearf.lst","_idx","_vct","_detail"};
            String [] spec = {fileName, listPath, null};
            int [] limit = {0, 0, 0,-1};
            boolean [] flags = {true, true, false};

            util.getFiles(filePath, spec, skip, limit, flags, null);
            File fsi = new File(listPath);

            FileVect fv = null;
            try {
                if (fsi.isFile()) {

                    fv = new FileVect();
                    fv.create("term_" + Long.toString(System.currentTimeMillis()) + "_trm_ebcx",
                            1);
                    int lpk = 0;
                    //read the existing file list.
                    io.readInputFileBytes(listPath, fv, lpk);

                    for(int t1 = 0; t1 < fv.size(lpk); t1++) {
                        String ts = new String(fv.read(t1, lpk));
                        if (ts.length() > 0) {
                            RandomAccessFile inRaf = null;
                            RandomAccessFile outRaf = null;
                            Rfile rrfile = new Rfile();
                            try {
                                boolean statOk;
                                // Stripping runs before terminator conversion, so the later step
                                // reads the stripped input under the same name.
                                if (stripTerm.length() > 0) {
                                    statOk = true;
                                    try {
                                        byte [] stb = edi.setSegTerm(stripTerm);
                                        inRaf = rrfile.getRaf(
                                            filePath + ts, true);
                                        outRaf = rrfile.getRaf(
                                            filePath + ts + "_out", true);
                                        byte[] inb = new byte[4096];
                                        byte[] tb = null;
                                        long lng = inRaf.length();
                                        // The whole file is walked in 4096-byte blocks with the
                                        // remainder read last; a length above the int range would
                                        // truncate the loop bound.
                                        for(int t2 = 0; t2 < (int) lng;) {
                                            // Full blocks are read only while more than a block
                                            // remains, so a file of exactly 4096 bytes is handled
                                            // by the remainder branch.
                                            if (((int) lng) - t2 > inb.length) {
                                                t2 += inb.length;
                                                inRaf.readFully(inb);
                                                tb = util.stripByte(inb,stb);
                                                outRaf.write(tb,0,tb.length);
                                            } else {
                                                tb = new byte[((int) lng) - t2];
                                                inRaf.readFully(tb,0,tb.length);
                                                tb = util.stripByte(tb, stb);
                                                outRaf.write(tb,0,tb.length);
                                                t2 = (int) lng;
                                            }
                                        }
                                    } catch (Exception tee) {
                                        statOk =false;
                                        text.text("Terminator ee:" + tee.toString(),true,null);
                                    }
                                    // Both files are closed before the rename or delete, whether
                                    // stripping succeeded or not.
                                    rrfile.closeRfile(inRaf,filePath + ts);
                                    rrfile.closeRfile(outRaf,filePath + ts + "_out");
                                    // The stripped copy replaces the input only when every block
                                    // was read and written; on any error the partial "_out" file
                                    // is deleted and the input stays as it was.
                                    if (statOk)
                                        util.renameFile(
                                          new File(filePath + ts + "_out"),
                                          filePath + ts);
                                    else
                                        util.rmFile(new File(filePath + ts + "_out"));
                                }

                                // With -d the segment and edifact terminators are not applied; the
                                // file is only rewritten line by line into destPath.
                                if (dosEnd) {
                                    BufferedReader br = new BufferedReader(
                                        new FileReader(
                                        filePath + ts));
                                    String s = "";
                                    RandomAccessFile draf = null;
                                    try {
                                        draf = rrfile.getRaf(
                                            destPath + ts, true);
                                        for(;;) {
                                            s = br.readLine();
                                            if (s == null)
                                                break;
                                            // Each line gets CR/LF appended; readLine drops the
                                            // original line ending, so LF, CR or CR/LF input all
                                            // come out as CR/LF.
                                            byte [] b1 = new
                                                StringBuffer(s).append(
                                                "\r\n").toString().getBytes();
                                            draf.write(b1,0,b1.length);
                                        } //end for loop
                                    } catch (Exception ee) {
                                        // The partial output is emptied, so it is deleted below
                                        // and the input stays.
                                        text.text("Terminator ee:" + ee.toString(),true,null);
                                        try { draf.setLength(0); } catch (Exception e0) {}
                                    } //end try-catch
                                    rrfile.closeRfile(draf,destPath + ts);
                                    br.close();
                                } else {
                                    byte [] segTermb = edi.setSegTerm( segTerm );
                                    byte [] edi_segTermb = edi.setSegTerm( edifactTerm );
                                    edi.setFileSt( filePath + ts ,
                                        destPath + ts,
                                        segTermb,
                                        false,
                                        edi_segTermb );
                                }

                                // The input is removed only when a non-empty output exists, so a
                                // failed or empty conversion never loses the source.
                                File df = new File(destPath + ts);
                                if (removeOriginal)
                                    if (df.isFile())
                                        if (df.length() > 0)
                                            util.rmFile(new File(filePath + ts));
                                // An empty output is deleted, so destPath never holds zero-length
                                // results.
                                if (df.isFile())
                                    if (df.length() == 0)
                                        util.rmFile(df);
                            } catch (Exception ee) {
                                text.text("Terminator:" + ee.toString(),true,null);
                                // In continuous mode a failing file pauses one second before the
                                // next one, so repeated failures do not spin.
                                try {
                                    if (continuous)
                                        Thread.sleep(1000);
                                } catch (Exception ie){/* not an issue */}
                            }
                        }
                    }
                }

                // The list is removed even when it held no usable names.
                util.rmFile(new File(listPath));
            } catch (Exception ee) {}

            // The FileVect is cleared after every pass, so its storage does not build up across
            // continuous passes.
            if (fv != null)
                fv.clear();

            try {
                if (continuous) {
                    // wait for new input files or the stop file
                    for(int t1= 0; t1 < (minutes*5); t1++) {
                        // The stop file ends the process with System.exit, so Mt is not ended in
                        // this path.
                        if (util.checkStop(stopFile, 12, true))
                           System.exit(0);

                        Vector vt = new Vector();
                        util.getFiles(filePath, fileName, null, 1, true, vt);
                        if (vt.size() > 0)
                            t1 = (minutes*6);
                    } // end wait loop
                } // end if continuous
            } catch (Exception ee) {}

            if (! continuous)
                break;
        }  //repeat while continuous

        // Mt is ended only when this instance created it; a caller-supplied Mt stays open for the
        // caller.
        if (ownsMt)
            mt.end();
  }  //end run

  /** init the params passed in args
    * @param args are as follows:
    * <pre>
    * usage: -f{inputFile} -k{destPath} -s{newSegTerm} -e{edifactSegterm} [-d] [-r] [-c] -v -A{alias},{aliasPathFile} -y{stripChar}
    *  where
    *   f = inputFile may contain wildcards
    *   k = destination path
    *   e = delimiters that indicate an edifact host transmission
    *       any character that belongs with the delimiter is itself a delimiter
    *   y = characters to remove from the inputFile before processing
    *   s = segment terminator, undelimited
    *        ex: \n - new line terminator
    *   c = run continuous
    *   d = add DOS end characters (LN to CR/LN)
    *   r = remove input file
    *   v = verbose
    *   A = alias,pathFile
    *   q = full path to a file, when the file is present
    *       then it is unconditionally deleted, and the
    *       process terminates.
    *</pre>
    */
public boolean setParms (String[] args) {

    Parameters parameters = new Parameters(util);
    Vector v = parameters.getParms(args);
    boolean initOk = false;

        char c;
        String cs = "";

        edifactTerm = "";
        inputFile = "";
        destPath = "";
        segTerm = "";

        String usage =
        "usage: -f{file} -k{destination path} -s(segterm) [-d(dos end)] -e(edifact segterm) [-r(remove orginal)] [-c(continuous)] -v";


        if (v == null)  {
            text.text(usage,true,null);
            return initOk;
        }

        // Mt is created before argument parsing because the alias pass needs it to read the alias
        // file.
        if (mt == null) {
            mt = new Mt(threadCount);
            ownsMt = true;
        }

        String aname = "";
        String afile = "";
        String transList = "";

        String [][] alias_table = new String[1][];
        alias_table[0] = new String[0];

        // Aliases are resolved in a first pass so that -f and -k can translate paths no matter
        // where -A appears. Only the first -A is used, and a missing or unreadable alias file
        // leaves the alias table empty.
        for (int i = 0; i < v.size(); ) {
            c = ((Character) v.elementAt(i++)).charValue();
            cs = (String) v.elementAt(i++);

            switch (c) {
                case ('A') : {
                    String [] astra = util.stringToArray(cs, ',', 2, true);
                    aname = astra[0];
                    afile = astra[1];
                    if ((afile.length() == 0) || (! new File(afile).isFile())) {
                        i = v.size();
                        break;
                    }
                    int sti = mt.setTrans(afile);
                    transList = mt.getTransLstC(sti,"alias",aname);
                    alias_table[0] = new Copy().arrayCopy(util.setClistc(transList));
                    // The translation handle is closed after the alias list is copied out.
                    mt.closeTrans(sti);
                    i = v.size();
                    break;
                }
            default: {}
            }
        }

        for (int i = 0; i < v.size(); ) {

            c = ((Character ) v.elementAt(i++)).charValue();
            cs = (String) v.elementAt(i++);

            switch (c) {
              case ('A') : {
                    // handled in the alias pass above
                    break;
              }
              case ('c') : {
                    continuous = true;
                    try {
                      // A missing or non-numeric -c value falls back to 5 minutes, and values
                      // below 1 are raised to 1.
                      minutes = (new Integer(cs)).intValue();
                    } catch (NumberFormatException see) {
                       minutes = 5;
                    }
                    if (minutes < 1) minutes = 1;
                    break;
             }
             case ('d'): {  // dos end
                    dosEnd = true;
                    break;
             }
             case ('e'): {
                    edifactTerm = cs;
                    break;
             }
             case ('f') : {
                    inputFile = util.setPath(cs);
                    util.separatePath(inputFile);
                    String path = util.filePath;
                    String file = util.fileName;
                    // Only a path part is translated and created; a bare file name stays relative.
                    if (path.length() > 0) {
                       String fp = util.tranDir(path, alias_table);
                       fp = util.mkdirs(fp);
                       inputFile = fp + file;
                    }
                    break;
              }
              case ('k'): {
                   destPath = util.tranDir(cs, alias_table);
                   destPath = util.setPath(destPath);
                   destPath = util.mkdirs(destPath);
                   break;
              }
              case ('q') : {
                  // An existing stop file is deleted at startup, so a leftover file from an
                  // earlier run does not stop this one at once.
                  stopFile = util.setPath(cs);
                  File fs = new File(stopFile);
                  if (fs.isFile())
                      util.rmFile(fs);
                  break;
              }
              case ('r') : {
                  removeOriginal = true;
                  break;
              }
              case ('s'): {
                  segTerm = cs;
                  break;
              }
              case ('v') : {
                  verbose = true;
                  break;
              }
              case ('y') : {
                  stripTerm = cs;
                  break;
              }
              // Any unknown option prints usage and fails setup, ending Mt when this instance owns
              // it.
              default:  {
                  text.text(usage,true,null);
                  if (ownsMt)
                      mt.end();
                  return initOk;
              }
            } //end switch

        } // end for

        // separatePath keeps only the directory part of destPath.
        util.separatePath(destPath);
        destPath = util.filePath;
        File df = new File(destPath);
        if (df.isDirectory()) {
            byte [] segTermb = edi.setSegTerm( segTerm );
            byte [] edi_segTermb = edi.setSegTerm( edifactTerm );

            // Setup succeeds only when destPath is a directory and both -s and -e give a non-empty
            // terminator; -f is not checked here.
            if ((segTermb.length > 0) &&
                (edi_segTermb.length > 0))
                initOk = true;
            else
                text.text("-s and -e are required",true,null);
        }
        else {
            text.text("path:" + destPath + " is invalid",true,null);
        }

        // On any failed setup an owned Mt is ended, so run is never reached with it open.
        if (initOk == false)
            if (ownsMt)
                mt.end();

    return initOk;

} // end setParms

}
