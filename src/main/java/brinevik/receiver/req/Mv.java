/*
 * Takes one received queue file and delivers it, as one or more objects, to an output directory.
 * mv reads the dash options from prms into local flags. It then picks a sequence file and, for
 * some destinations, hands the file to iO.moveInFile. Map lookups through iMt can change the
 * output directory. The file may be unpacked and split into batches. Each object is then copied,
 * rewritten or converted in place, then mailed, and finally appended, combined or renamed into
 * place by mvf. The helpers share the iUtil object, whose separatePath call leaves fileName and
 * filePath in fields that the next separatePath call overwrites, so each call is read straight
 * away.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Array;
import eforward.util.Base64;
import eforward.util.Copy;
import eforward.util.Ebcdic;
import eforward.util.EdiMbg;
import eforward.util.EdiTag;
import eforward.util.FileTypes;
import eforward.util.FileVect;
import eforward.util.Io;
import eforward.util.Log;
import eforward.util.MailQue;
import eforward.util.Mt;
import eforward.util.NameFilter;
import eforward.util.Proc;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements EdiTag; the code refers to the ISA and GS tags through that interface when comparing
 * record starts.
 */
public class Mv implements EdiTag {

  /**
   * iMt stays null unless a constructor passes one in. In that case mv creates its own and sets
   * runmt, so that it ends that instance in the cleanup at the end of mv.
   */
  Mt iMt = null;
  boolean runmt = false;
  /**
   * iUtil is shared by every method here. separatePath stores its result in iUtil.fileName and
   * iUtil.filePath, so a value must be read before the next separatePath call replaces it.
   */
  Array iAr = new Array();
  Util iUtil = new Util();
  Txt tX = new Txt();
  EdiMbg eMbg = new EdiMbg(iUtil);
  Io iO = new Io();

  /**
   * clist holds one row of replacement strings, which is passed to every tranDir call. The row is
   * loaded from the alias only when the caller supplied an Mt; otherwise it is set to an empty
   * row.
   */
  String[][] clist = new String[1][];

  /**
   * NUM lists the bytes stripped from the sender part of the queue name when psplit names files
   * split from HDR records.
   */
  byte[] NUM = {'0','1','2','3','4','5','6','7','8','9',' '};
  /**
   * DEL is stripped from each HDR record by pshdr and then appended once, so every record returned
   * by pshdr ends with exactly one copy of it.
   */
  byte[] DEL = {0x0d,0x0a};
  byte[] HDR = {'H','D','R'};
  /**
   * nHDR is the marker pshdr searches for; a match at offset k means the next HDR record starts at
   * k+1.
   */
  byte[] nHDR = {0x0a,'H','D','R'};

  /**
   * Moves a received queue file to its output directory, optionally
   * splitting, rewriting, copying, mailing or combining it on the way.
   */
  public Mv () {
  }
  /**
   * Each constructor that takes parameters does all the work at once by calling mv. The ones that
   * take an Mt store it first so that mv reuses it rather than creating and ending its own.
   */
  public Mv (String[] prms, EdiSendEMsg idf) {
    mv(prms,idf,false);
  }
  public Mv (String[] prms, EdiSendEMsg idf, Mt mt) {
    iMt = mt;
    mv(prms,idf,false);
  }
  public Mv (String[] prms, EdiSendEMsg idf, boolean toEbcdic) {
    mv(prms,idf,toEbcdic);
  }
  public Mv (String[] prms, EdiSendEMsg idf, boolean toEbcdic, Mt mt) {
    iMt = mt;
    mv(prms,idf,toEbcdic);
  }

  /**
   *     * mv parameters: queFile [moveToPath/] [-options]
   *       -a[file]                        append to file in output dir
   *       -b c|p,seqFile,instr|f,seqFile,uniq   combine / split into batches
   *       -c Dir/,...|f,matchFile         copy file to Dir
   *       -d n                            do not move the file in
   *       -e elemSep                      element separator for st rewrite
   *       -f ext                          new extension
   *       -i segTerm                      new ISA segment terminator
   *       -l [logFile]                    log file, empty rewrites lines
   *       -m v,map|e,map|s,dir|codePg[,e][,codePg][,t[term]]   maps and ebcdic
   *       -n                              set CR new lines
   *       -o seqFileName                  sequence file
   *       -p parameters                   st rewrite parameters
   *       -q                              write csv _detail file
   *       -r [segTerm][,elemSep]          set st segTerm/elemSep
   *       -s segTerm[daltSegTerm]         segment terminator
   *       -t [t,]dir                      st type prefix, dir for invalid edi
   *       -u prefix                       name prefix (default queue name)
   *       -v mailHost,fromAddr,toAddr     mail file
   *       -w dest                         move in for this destination
   *       -x                              st rewrite flag
   *       -z p                            do not unpack
   */
  public void mv (String[] prms, EdiSendEMsg idf ,boolean toEbcdic) {
    // i records the last step reached. The catch block writes its value into the error line, so a
    // failure report shows roughly where in mv the exception happened.
    int i = 0;
    String inboundFilename = idf.getInboundFilename();
    String originalFilename = idf.getOriginalFilename();
    String destination = idf.getDestination();
    String origin = idf.getOrigin();
    String qname = idf.getQname();
    String rqname = idf.getRqname();
    boolean append = false;
    boolean st = false;
    boolean newlines = false;
    boolean setSt = false;
    boolean isax = false;
    boolean copy = false;
    boolean copyi = false;
    boolean batch = false;
    boolean psplit = false;
    boolean combine = false;
    boolean rewrite = false;
    boolean doPack = true;
    boolean move = true;
    boolean termFlag = false;
    boolean cs = false;
    boolean partnerDir = false;
    boolean isa = false;
    String sioxFiles = "";
    String csvLn = "";
    String rTerm = "";
    String arcPath = "";
    String seqFilex = idf.getSeqFile();
    String csType = "";
    String arsg = "";
    String submap = "";
    String altSegTerm = "";
    String elemTerm = "";
    String segTerm = "";
    String newTypex = "";
    String splitTran = "";
    String[] sdir = new String[0];
    String rmType = "";
    String omv = "";
    String ediMapFileName = "";
    String ncode = "";
    String newType = "";
    String env = "";
    String toa = "";
    String froma = "";
    String host = "";
    String stElemTerm = null;
    String stSegTerm = null;
    String rpath = null;
    // recTLt starts as the destination and is the key for the edi map and copyf lookups. A match
    // result at column 8 replaces it, and the new key carries over to later objects.
    String recTLt = destination;
    String genIsa = "";
    // combineTable maps a base name plus output directory to a batch number; combineVect keeps one
    // {file, name, dir} entry per batch, in the order the batches were created.
    Hashtable combineTable = null;
    Vector combineVect = null;
    // messageId stays -1 unless the -m v option opens a transaction; the final closeTrans runs
    // only when it is -1 or more.
    int messageId = -1;
    int combineTimes = 0;

    String doptions =  idf.getDProcessParameters();
    String[] sprm = null;
    // When mv creates its own Mt, the else-if is skipped, so sprm stays null. The d-process
    // parameters are then ignored: there is no move-in and no lookup keyed on sprm[1].
    if(iMt == null){
      i = 200;
      iMt = new Mt();     // start mt
      runmt = true;
    }else if(doptions.length() > 0) {
      i = 201;
      sprm = new Copy().arrayCopy(iUtil.stringToArray(doptions,',',4,true));
      // Special case: a first field of "Si" together with one fixed destination starts a separate
      // class through Proc and returns at once. The queue file is not touched and the cleanup at
      // the end is not run.
      if(sprm[0].equals("Si") && destination.equals("CORVEDIA")) {
        String siClass = "brinevik.bin.si.Si";
        String[] siJars = {"si.jar"};
        String[] siArgs = {"-wsi.properties","-lfalse","-jsi.jar"};
        Proc lb = new Proc(iMt);
        lb.runMtMethod(siClass,siJars,siArgs,"run","end");
        return;
      }
    }
    i = 3;
    // The replacement strings come from the alias only when the Mt was supplied by the caller.
    if(!runmt){   //get replacement str
      i = 300;
      String idu = idf.getAliasD();
      clist[0] = new Copy().arrayCopy(iUtil.setClistc(idu));
    }
    i = 4;
    // Makes sure clist[0] is never null, so tranDir always receives a row, even an empty one.
    if(clist != null && clist[0] == null) clist[0] = new String[0];
    i = 400;
    MailQue mque = null;
    Log log = null;

    i = 401;
    // fn and inDir are taken from this call at once, because later separatePath calls overwrite
    // the same fields.
    iUtil.separatePath(prms[0]);  // get file and path of the queue file
    i = 402;
    String fn = iUtil.fileName;
    String inDir = iUtil.filePath;    // get source path
    String oFile = iUtil.filePath;    // set output path to same

    i = 5;
    // A second parameter that does not start with '-' is the output directory. Otherwise the
    // output goes beside the queue file.
    if (prms.length > 1) {
      if (prms[1].charAt(0) != '-') {
        i = 500;
        oFile = prms[1];
      }
    }
    // The output path is translated through clist, normalised and created; the path returned by
    // mkdirs is the one used from here on.
    if(oFile.length() > 0) {      // check output path
      i = 501;
      oFile = iUtil.tranDir(oFile,clist);
      oFile = iUtil.setPath(oFile);
      oFile = iUtil.mkdirs(oFile);
    }
    // omn keeps the output directory before any map lookup. The -m s option replaces it, and
    // partnerDir later builds omn plus the partner name plus '/'.
    String omn = oFile;
    i = 6;
    try {                // get parameters
      // Each option is "-" plus a letter plus a value. For example, "-fxml" gives ch 'f' and wd
      // "xml". Entries of one character, or ones that do not start with '-', are skipped,
      // including the output path in prms[1].
      for (int x = 1; x < prms.length; x++) {
        if (prms[x].length() > 1){
          if (prms[x].charAt(0) == '-') {   //read in params
            char ch = prms[x].charAt(1);
            i = 7;
            String wd = prms[x].substring(2,prms[x].length());

            switch (ch) {

              case 'a':                 // append to one file
                i = 61;
                append = true;
                arsg = wd;
                break;

              case 'b':                 // batch instructions
                i = 62; batch=true;
                // The first field picks the batch mode: c combines objects into batches, p splits
                // using psplit naming instructions from field 2, and f splits using the
                // unique-name instructions for split. Both p and f build arcPath from field 1,
                // creating its directory; that path later seeds the sequence.
                String[] bg = new Copy().arrayCopy(iUtil.stringToArray(wd,',',3,true));
                if(bg[0].equals("c")) {
                  combine = true;
                  combineTable = new Hashtable();
                  combineVect = new Vector();
                }
                if(bg[0].equals("p")) {
                  i = 63; psplit = true;
                  String tLt = iUtil.setPath(bg[1]);
                  iUtil.separatePath(tLt);
                  String rmdir = iUtil.filePath;
                  String rmfile = iUtil.fileName;
                  rmdir = iUtil.mkdirs(rmdir);
                  arcPath = rmdir + rmfile;
                  csType = bg[2];
                }
                if(bg[0].equals("f")) {
                  i = 64;
                  String tLt = iUtil.setPath(bg[1]);
                  iUtil.separatePath(tLt);
                  String rmdir = iUtil.filePath;
                  String rmfile = iUtil.fileName;
                  rmdir = iUtil.mkdirs(rmdir);
                  arcPath = rmdir + rmfile;
                  splitTran = bg[2];
                }
                break;

              case 'c':                 // create copy in subdirs
                i = 65;
                // "-cf,type" turns on copyi with a map type for the copyf lookup. Any other list
                // is taken as directories; each non-empty entry is translated, created and stored
                // at the same index in sdir.
                String[] cc = iUtil.stringToArray(wd,',',0,false);
                if(cc.length > 1 && cc[0].equals("f")) {
                  i = 66;
                  copyi = true;
                  rmType = cc[1];
                }else{
                  i = 67;
                  copy = true;
                  sdir = new String[cc.length];
                  for(int ix=0; ix < cc.length; ix++) {
                    if(cc[ix].length() > 0) {
                      String wdir = iUtil.tranDir(cc[ix],clist);
                      wdir = iUtil.setPath(wdir);
                      wdir = iUtil.mkdirs(wdir);
                      sdir[ix] = wdir;
                    }
                  }
                }
                break;

              case 'd':                 // do not move in
                i = 67;
                // Only the value "n" turns the move-in off; any other value leaves move true.
                cc = iUtil.stringToArray(wd,',',1,true);
                if(cc[0].equals("n"))
                  move = false;
                break;

              case 'e':                 // element separator, set st
                i = 69; setSt = true; elemTerm = wd;
                break;

              case 'f':                 // new extension
                newType = wd;
                break;

              case 'i':
                // genIsa is the segment terminator that later replaces the last byte of every ISA
                // record.
                i = 71; isa = true; genIsa = wd;
                break;

              case 'l':              //  logFile
                // With a path, -l sets the log location, and the log name gets "_mv" appended when
                // it is opened. A bare -l opens no log and instead turns on the line-by-line
                // rewrite.
                if(wd.length() > 0){
                  i = 70;
                  wd = iUtil.setPath(wd);
                  iUtil.separatePath(wd);
                  String rmdir = iUtil.filePath;
                  String rmfile = iUtil.fileName;
                  rmdir = iUtil.mkdirs(rmdir);
                  rpath = rmdir + rmfile;
                }else
                   rewrite = true;
                break;

              case 'm':               // map to xml
                // The first field chooses the mode. "v" gives the xml map path omv, "e" gives the
                // edi map file, and "s" gives the partner directory base. Any other value is a
                // code page path for ncode. The later fields apply to every mode: field 2 "e"
                // forces EBCDIC output, field 3 replaces ncode, and field 4 "t" with an optional
                // terminator turns on termFlag. For example, "-mv,/maps/x,e" sets omv and
                // toEbcdic.
                cc = iUtil.stringToArray(wd,',',6,true);
                i = 72;
                if(cc[0].equals("v")) {
                  wd = cc[1];
                  if(wd.length() > 0) {
                    i = 73;
                    wd = iUtil.setPath(wd);
                    iUtil.separatePath(wd);
                    String rmdir = iUtil.filePath;
                    String rmfile = iUtil.fileName;
                    rmdir = iUtil.tranDir(rmdir,clist);
                    rmdir = iUtil.mkdirs(rmdir);
                    omv = rmdir + rmfile;
                  }
                }else if(cc[0].equals("e")) {          // "ediMap"
                  wd = cc[1];
                  if(wd.length() > 0) {
                    i = 74;
                    ediMapFileName = iUtil.setPath(wd);
                    iUtil.separatePath(ediMapFileName);
                    String rmdir = iUtil.filePath;
                    rmdir = iUtil.tranDir(rmdir,clist);
                    // For the edi map file, only the directory is translated and created;
                    // ediMapFileName keeps the untranslated full path.
                    iUtil.mkdirs(rmdir);
                  }
                }else if(cc[0].equals("s")) {
                  partnerDir = true;
                  wd = iUtil.setPath(cc[1]);
                  iUtil.separatePath(wd);
                  omn = iUtil.filePath;
                }else{
                  i = 75;
                  ncode = iUtil.setPath(cc[0]);
                }

                if(cc[2].equals("e"))
                  toEbcdic = true;
                if(cc[3].length() > 0) {
                  i = 76;
                  ncode = iUtil.setPath(cc[3]);
                }
                if(cc[4].length() > 0 && cc[4].charAt(0)=='t'){
                  i = 77;
                  termFlag = true;
                  if(cc[4].length() > 1){
                    rTerm = cc[4].substring(1,cc[4].length());
                  }
                }
                break;

              case 'n':
                newlines = true;
                break;

              case 'o':                   // seq file name
                // An -o path takes precedence over the sequence file given by idf and over the
                // batch arcPath when the sequence file is chosen.
                wd = iUtil.setPath(wd);
                iUtil.separatePath(wd);
                String rmdir = iUtil.filePath;
                String rmfile = iUtil.fileName;
                rmdir = iUtil.mkdirs(rmdir);
                seqFilex = rmdir + rmfile;
                break;

              case 'p':
                env = wd;
                setSt = true;
                break;

              case 'q':
                cs = true;
                break;

              case 'r':                 // st terms
                // A numeric segment terminator greater than zero is converted through
                // eMbg.setSegTerm to its byte form; the element terminator is used exactly as
                // given.
                cc = iUtil.stringToArray(wd,',',2,true);
                i = 78;
                if(cc[0].length() > 0) {
                  stSegTerm = cc[0];
                  if(iUtil.getInt(stSegTerm) > 0)
                    stSegTerm = new String(eMbg.setSegTerm(stSegTerm));
                }
                if(cc[1].length() > 0)
                  stElemTerm = cc[1];
                break;

              case 's':                 // segment sep
                // A 'd' after the first character separates the main terminator from an alternate
                // one: "-sAdB" gives segTerm "A" and altSegTerm "B". A 'd' at index 0 is not taken
                // as a separator.
                setSt = true; segTerm = wd;      // set st to this seg term
                i = 79;
                int n = wd.indexOf("d");
                if(n > 0) {
                  segTerm = wd.substring(0,n).trim();
                  altSegTerm = wd.substring((n+1),wd.length()).trim();
                }
                break;

              case 't':                 // [t,]dir
                // "t,dir" sets both st and the directory for invalid edi. Any other first field
                // with a directory sets only the directory. A value without a comma only turns st
                // on.
                cc = iUtil.stringToArray(wd,',',0, false);
                i = 80;
                if(cc.length > 1) {
                  if(cc[0].equals("t")) {
                    st = true;
                  }
                  wd = iUtil.tranDir(cc[1],clist);
                  wd = iUtil.setPath(wd);
                  wd = iUtil.mkdirs(wd);
                  submap = wd;
                }else {
                  st = true;
                }
                break;

              case 'u':
                newTypex = wd;
                i = 81;
                // An empty -u falls back to the queue name followed by "_" as the name prefix.
                if(wd.length() == 0) newTypex = qname + "_";
                break;

              case 'v':              //  mail(host,fm,to) out
                // Mail is set up only when all three fields, host, sender and recipient, are
                // present; the MailQue is stopped in the cleanup.
                cc = iUtil.stringToArray(wd,',',1,true);
                if(cc.length > 2) {
                  i = 82;
                  host = cc[0];
                  froma = cc[1];
                  toa = cc[2];
                  mque = new MailQue(inDir);
                }
                break;

              case 'w':
              	sioxFiles = wd;
              	break;
              	
              case 'x':
                isax = true;
                break;

              case 'z':
                i = 83;
                // Only the exact value "-zp" turns unpacking off.
                if((wd.length() == 1) && (wd.equals("p"))){
                  doPack = false;
                }
                break;

              default:
                break;
            }   // end switch
          }
        }
      }

      //  Setup sequence process
      //  Get sequence file and variables
      String sxp="";
      // The sequence file is chosen in this order: -o or the idf sequence file, then the batch
      // arcPath, then the initVars path plus "mv_<destination>_<origin>", then the working
      // directory.
      String seqp = "mv_" + destination + "_" + origin;
      if(seqFilex.length() > 0){
        sxp = seqFilex;
      }else if(arcPath.length() > 0){
        sxp = arcPath;
      }else{
        String[] nm = iO.initVars();                            //new path
        sxp = nm[0] + nm[1];
        if(sxp.length() > 0){
          sxp = sxp + seqp;
        }else{
          String pnm = iO.pwd();
          // The working directory is used as is when it contains "forward" or "prop" past index 0;
          // otherwise a properties/ subdirectory is created under it.
          int pn = pnm.indexOf("forward");
          int pt = pnm.indexOf("prop");
          if(pn > 0 || pt > 0){
            sxp = pnm + seqp;
          }else{
            pnm = iUtil.mkdirs(pnm + "properties/");
            sxp = pnm + seqp;
          }
        }
      }

      // eMbg shares the same iO sequence; split and psplit later re-seed iO from arcPath before
      // each batch object.
      if(sxp.length() > 0) {                             //get next sequence number
        iUtil.separatePath(sxp);
        String skx = iUtil.filePath;
        sxp = iUtil.fileName;
        iO.initSeq(skx,sxp,"");
        eMbg.initSeq(iO);
      }

      i = 8;
      boolean putOk = true;
      boolean nlv = false;
      // Move-in applies only to the fixed destination, to the -w destination, or when the first
      // d-parameter is "uz". It also needs sprm, so it only runs when the caller supplied an Mt.
      if(destination.equals("CORVEDIA")) {
        nlv = true;
      }else if(sioxFiles.length() > 0 && destination.equals(sioxFiles)){
        nlv = true;
      }

      if(sprm != null){
        boolean uz = sprm[0].equals("uz");
        if(uz) nlv = true;
        if(nlv){
          String ts = idf.getOriginalFilename();
          // If moveInFile returns false, everything in the putOk block is skipped, but the cleanup
          // after the try still runs.
          if(move) putOk = iO.moveInFile(prms[0],ts,qname,idf.getOrigin(),sprm,doPack,
                                         uz,idf.getLog(),iMt);
        }
      }
      i=9;
      if(putOk) {
        // A log exists only when -l was given a path; every later log line is guarded by the null
        // check.
        if(rpath != null && rpath.length() > 0) {     // get log
          iUtil.separatePath(rpath);
          log = new Log(iUtil.filePath,iUtil.fileName + "_mv");
        }
        i = 91;
        if(log != null) {
          log.writeLog("st parm:" + iUtil.appnd(prms,"^") + " " + qname + " " + rqname);
          log.writeLog("infile:" + originalFilename + " size:" + (new File(prms[0])).length() + " "
            + qname + " " + rqname);
        }
        i = 92;
        // Output directory lookup through the xml maps. For file type numbers 10 to 19,
        // sender_dir_xml is tried first with sprm[1] (when the first parameter is "d"), then with
        // the origin, then with an empty key. If none of these matches, the mvbin transactions are
        // tried with sprm[1], and then with destination and origin. The scr flag stops the search
        // at the first non-empty directory.
        if(omv.length() > 0){   // get where to put xml map files  omv
          messageId = iMt.setTrans(omv);
          boolean scr = true;
          eMbg.readTop(prms[0]);
          int cType = (new FileTypes(prms[0],originalFilename)).getTypeNumber();
          if(cType > 9 && cType < 20) {
            if((sprm != null) && sprm[0].equals("d")) {
              String[] scrp = eMbg.getMatch(prms[0], originalFilename, omv,
                                            "mvbin_type","sender_dir_xml",sprm[1],iMt);
              if(scrp != null && scrp.length > 0  && scrp[0].length() > 0){
                String wd = iUtil.tranDir(scrp[0],clist);
                wd = iUtil.setPath(wd);
                oFile = iUtil.mkdirs(wd);
                scr = false;
              }
            }
            i = 93;
            if(scr) {
              String[] scrp = eMbg.getMatch(prms[0], originalFilename, omv,
                                            "mvbin_type","sender_dir_xml",origin,iMt);
              if(scrp != null && scrp.length > 0  && scrp[0].length() > 0){
                String wd = iUtil.tranDir(scrp[0],clist);
                wd = iUtil.setPath(wd);
                oFile = iUtil.mkdirs(wd);
                scr = false;
              }
            }
            i = 94;
            if(scr) {
              String[] scrp = eMbg.getMatch(prms[0], originalFilename, omv,
                                            "mvbin_type","sender_dir_xml","",iMt);
              if(scrp != null && scrp.length > 0  && scrp[0].length() > 0){
                String wd = iUtil.tranDir(scrp[0],clist);
                wd = iUtil.setPath(wd);
                oFile = iUtil.mkdirs(wd);
                scr = false;
              }
            }
          }
          i = 95;
          if(scr){
            if(sprm != null && sprm[0].equals("d")){
              // With a destination-and-key match the directory is at column 2; with a key-only
              // match it is at column 1. When the row is shorter, the current oFile is kept but
              // still normalised.
              String[] ud = new Copy().arrayCopy(iMt.getTrans(messageId,"mvbin",destination,sprm[1]));
              if(ud.length > 0) {
                String wd = oFile;
                if(ud.length > 2) wd = iUtil.tranDir(ud[2],clist);
                wd = iUtil.setPath(wd);
                oFile = iUtil.mkdirs(wd);
                scr = false;
              }else{
                ud = iMt.getTrans(messageId,"mvbin",sprm[1]);
                if(ud.length > 0) {
                  String wd = oFile;
                  if(ud.length > 1) wd = iUtil.tranDir(ud[1],clist);
                  wd = iUtil.setPath(wd);
                  oFile = iUtil.mkdirs(wd);
                  scr = false;
                }
              }
            }
          }
          i = 96;
          if(scr){
            i = 97;
            String[] ud = new Copy().arrayCopy(iMt.getTrans(messageId,"mvbin",destination,origin));
            if(ud.length > 0) {
              i = 98;
              String wd = oFile;
              if(ud.length > 2) wd = iUtil.tranDir(ud[2],clist);
              wd = iUtil.setPath(wd);
              oFile = iUtil.mkdirs(wd);
            }else{
              i = 99;
              ud = iMt.getTrans(messageId,"mvbin",destination);
              // The destination-only lookup needs at least two columns and takes its directory
              // from column 1.
              if(ud.length > 1) {
                String wd = oFile;
                if(ud.length > 0) wd = iUtil.tranDir(ud[1],clist);
                wd = iUtil.setPath(wd);
                oFile = iUtil.mkdirs(wd);
              }
            }
          }
        }
        i = 10;

        // -zp forces a packed file to be handled as a single object. Unpacked objects land under
        // inDir plus qname, so qt becomes that prefix for locating them.
        boolean isPack = iO.isPack(prms[0]);        // ck pack
        if(!doPack) isPack = false;
        i = 11;
        // changedFileNames holds object names relative to inDir + qt; without unpacking it holds
        // only the queue file's own name.
        Vector changedFileNames = new Vector();     // get names or each object
        String qt = "";
        if(!isPack){
          changedFileNames.addElement(fn);
        }else{
          qt = qname;
          changedFileNames = iO.getPack(inDir,fn,inDir+qt,originalFilename,idf.getLog());
        }

        i = 12;
        // Each object is split into pieces written straight into inDir. If any pieces were
        // produced, they replace the object list, and qt is cleared because the pieces no longer
        // sit under the unpack prefix.
        if(batch) {      // ck for batching
          i = 121;
          Vector objectNames = new Vector();             // get objects in batch
          iUtil.separatePath(inboundFilename);
          String oufn = iUtil.fileName;
          i = 122;
          for(int k = 0; k < changedFileNames.size(); k++) {    // each object in batch
            i = 123;
            String bfn = (String)changedFileNames.elementAt(k);        // get next object
            String batchFile = inDir + qt + bfn;
            if(isPack) oufn = bfn;
            i = 124;
            if(psplit) {
              i = 125;
              iUtil.separatePath(arcPath);
              String rmdir = iUtil.filePath;
              String rmfile = iUtil.fileName;
              iO.initSeq(rmdir,rmfile,"");
              // psplit re-seeds the iO sequence from arcPath for every object, then names pieces
              // from the partner fields according to csType.
              psplit(objectNames,batchFile,inDir,oufn,csType);
            }else{
              if(splitTran.length() > 0) {
                i = 126;
                iUtil.separatePath(arcPath);
                String rmdir = iUtil.filePath;
                String rmfile = iUtil.fileName;
                iO.initSeq(rmdir,rmfile,"");
              }
              i = 127;
              // Pieces take their base name from the unpacked object name, or from the original
              // file name when the file was not packed.
              split(objectNames,batchFile,inDir,isPack ? bfn : originalFilename,splitTran);     // batch into parts
            }
          }
          if(objectNames.size() > 0) {            // this is a batch
            qt="";
            changedFileNames = objectNames;
          }
        }
        i = 13;
        // Normalised again because the map lookups above may have replaced oFile.
        if(oFile.length() > 0) {
          i = 131;
          oFile = iUtil.tranDir(oFile,clist);
          oFile = iUtil.setPath(oFile);
          oFile = iUtil.mkdirs(oFile);
        }
        i = 14;
        // typex keeps the -u prefix. newTypex is reset from it for each object, because the st
        // option and setExt change it per object.
        String typex = newTypex;
        for(int j = 0; j < changedFileNames.size(); j++) {      // each object
          i = 141;
          newTypex = typex;
          String wd = oFile;
          fn = (String)changedFileNames.elementAt(j);        // get next object
          String arcPath3 = inDir + qt + fn;
          String cf = null;
          String cs2 = null;
          String tstatus = "";
          if(log != null){
            log.writeLog("split file:" + qt + fn + " size:" + (new File(arcPath3)).length() + " "
              + qname + " " + rqname);
          }

          // Without batching, copies are taken before any rewrite. An sdir entry with a file part
          // copies only names matching that pattern, under the plain name. Otherwise, including
          // when the pattern does not match, the copy is named qname_name, with "_j" added when
          // that file already exists.
          if(copy && !batch){    //create copy in dirs
            i = 142;
            String xfn = originalFilename;
            if(isPack) xfn = fn;
            i = 143;
            for(int z = 0; z < sdir.length; z++) {
              i = 144;
              iUtil.separatePath(sdir[z]);
              String rmdir = iUtil.filePath;
              String rmfile = iUtil.fileName;
              boolean cp = true;
              if(rmfile.length() > 0) {   // a file name
                i = 145;
                NameFilter nf = new NameFilter();
                if(nf.match(xfn,rmfile,false)) {
                  i = 146;
                  cp = false;
                  iUtil.copyFile(arcPath3,rmdir + xfn,true,false,0L,0);
                }
              }
              i = 147;
              if(cp) {
                i = 148;
                String nfnc = rmdir + qname + "_" + xfn;
                tstatus = "";
                if((new File(nfnc)).isFile())
                  tstatus = "_" + Integer.toString(j);
                iUtil.copyFile(arcPath3,nfnc + tstatus);
              }
            }
          }
          i = 15;
          // getFilesRecSt returns vectors of alternating record and terminator entries, read here
          // two at a time. Any record starting with ISA has its last byte set to the first byte of
          // the -i terminator. The file is replaced only if at least one ISA record was changed.
          if(isa) {
            i = 151;
            Vector[] ms = eMbg.getFilesRecSt(arcPath3);
            if(ms.length > 0) {
              boolean oxx = false;
              FileVect fv2 = new FileVect();
              fv2.create(arcPath3+"_tempfv",1);
              i = 152;
              for(int irr=0;irr < ms.length;irr++) {
                Vector mz = ms[irr];
                if(mz.size() > 1) {
                  i = 153;
                  int recc=0;
                  while(recc < mz.size()) {
                    byte[] xsra = new Copy().arrayCopy((byte[])mz.elementAt(recc++));
                    byte[] xsrn = new Copy().arrayCopy((byte[])mz.elementAt(recc++));
                    if((xsra.length > 3) && iAr.isEqual(xsra,0,3,EdiTag.ISA,0)) {
                      oxx = true;
                      xsra[(xsra.length - 1)] = eMbg.setSegTerm(genIsa)[0];
                    }
                    fv2.write(xsra,0,xsra.length,0);
                    fv2.write(xsrn,0,xsrn.length,0);
                  }
                }
              }
              if(oxx) iO.writeFileVectBytes(arcPath3+"_temp",fv2,0);
              fv2.clear();
              if(oxx) {
                iUtil.rmFile(new File(arcPath3));
                iUtil.renameFile(new File(arcPath3+"_temp"),arcPath3);
              }
            }
          }
          i = 16;
          // The segment terminator falls back to the one read from the file top. Because segTerm
          // lives outside the loop, the value read for the first object is kept for all later
          // objects. The rewrite goes to a _temp file, which replaces the object only when it is
          // non-empty; otherwise it is removed and the original stays.
          if(setSt) {
            i = 11;
            if(segTerm.length() == 0) {
              byte[] tp = eMbg.readTop(arcPath3);
              segTerm = eMbg.getSegTerm(tp);
            }
            if(elemTerm.length() == 0)
              elemTerm = "39";
            i = 162;
            byte[] bseg = eMbg.setSegTerm(segTerm);
            byte[] belem = eMbg.setSegTerm(elemTerm);
            byte[] baseg = eMbg.setSegTerm(altSegTerm);
            String arcPath4 = arcPath3 + "_temp";    //intermediate file
            String[] ss1 = {arcPath3,arcPath4,env,stElemTerm,stSegTerm};
            byte[][] bb1 = {bseg,belem,baseg};
            boolean[] bs = eMbg.setFileSt(ss1,bb1,isax,null);
            // When setFileSt reports invalid edi in bs[1] and -t gave a directory, the object is
            // sent there instead of to the output directory.
            if(submap.length() > 0 && bs[1]) wd = submap;      // invalid edi goes to submap
            i = 163;
            File fp = new File(arcPath4);
            if((fp.exists()) && (fp.length() > 0L)) {
              iUtil.rmFile(new File(arcPath3));
              iUtil.renameFile(fp,arcPath3);
            }else{
                iUtil.rmFile(fp);
            }
          }
          i = 17;
          // With batching, copies are taken after the terminator rewrite, under the piece name. A
          // pattern entry copies only on a match, with no fallback, and a plain directory gets the
          // name without the qname prefix, adding "_j" when that file already exists.
          if(copy && batch) {
            i = 171;
            String tLt = originalFilename;
            if(batch) tLt = qt + fn;
            if(isPack) tLt = fn;
            i = 172;
            for(int y = 0; y < sdir.length; y++) {
              i = 173;
              iUtil.separatePath(sdir[y]);
              String rmdir = iUtil.filePath;
              String rmfile = iUtil.fileName;
              i = 174;
              if(rmfile.length() > 0) {   // a file name
                i = 175;
                NameFilter nf = new NameFilter();
                if(nf.match(tLt,rmfile,false)) {
                  iUtil.copyFile(arcPath3,rmdir + tLt,true,false,0L,0);
                }
              }else{
                i = 176;
                String nfnc = rmdir + qname + "_" + tLt;
                if(batch) nfnc = rmdir + tLt;
                tstatus = "";
                if((new File(nfnc)).isFile())
                  tstatus = "_" + Integer.toString(j);
                iUtil.copyFile(arcPath3,nfnc + tstatus);
              }
            }
          }
          i = 18;
          // The type comes from element 1 of recs[3] for the first interchange. With -uQ_ and type
          // 850 the prefix becomes "st850_Q_"; a file with no interchange or no type gets
          // "st000_Q_".
          if(st) {
            i = 181;
            Vector[] rc = eMbg.getEdiFiles(arcPath3);
            int segPs = rc[1].size()/2;
            boolean tstatus2 = true;
            i = 182;
            if(segPs > 0) {
              byte[] bs2 = new Copy().arrayCopy(eMbg.getEdiFiles(arcPath3,rc,1));   // get file
              i = 183;
              Vector[] recs = eMbg.getEdiRecs(bs2,false,true);
              if(recs[3].size() > 1){
                newTypex = "st" + (String)recs[3].elementAt(1) + "_" + newTypex;
                tstatus2 = false;
              }
            }
            if(tstatus2) newTypex = "st000_" + newTypex;
          }
          i = 19;
          // The output name is the inbound name, unless the object came from unpacking or
          // batching, in which case it is the object's own name.
          String fno = inboundFilename;
          if(isPack || batch) fno = fn;
          // setExt folds the prefix into the name, so newTypex is cleared to keep mvf from adding
          // the prefix a second time.
          if(newType.length() > 0) {
            fno = setExt(fno,newTypex,newType);
            newTypex = "";
          }
          i = 191;
          // The _tmpn result replaces the object only when it exists and is non-empty; otherwise
          // the temporary file is removed.
          if(newlines) {      // set CR new lines
            i = 192;
            String skey = arcPath3 + "_tmpn";
            eMbg.setFileStNL(arcPath3,skey,(byte)13);
            File ft = new File(skey);
            if(ft.exists() && (ft.length() > 0L)) {
              i = 193;
              iUtil.rmFile(new File(arcPath3));
              iUtil.renameFile(ft,arcPath3);
            }else{
              iUtil.rmFile(ft);
            }
          }
          i=20;
          // The object is replaced only when at least one line was read, writeInputFile reports
          // success, and the written file is non-empty.
          if(rewrite) {      // rewrite the file line by line
            i = 201;
            String skey = arcPath3 + "_tmpn";
            Vector lines = new Vector();
            iO.readInputFile(arcPath3,lines);
            i = 202;
            if(lines.size() > 0 && iO.writeInputFile(skey,lines)) {
              i = 203;
              File ft = new File(skey);
              if(ft.exists() && (ft.length() > 0L)) {
                iUtil.rmFile(new File(arcPath3));
                iUtil.renameFile(ft,arcPath3);
              }else{
                iUtil.rmFile(ft);
              }
            }
          }
          i = 21;
          // The edi map lookup is keyed by recTLt. A non-empty column 2 gives the output
          // directory, column 7 a new file name (cf), column 8 a new lookup key, and column 9 a
          // value kept in cs2.
          if(ediMapFileName.length() > 0) {
            i = 211;
            String sfile = arcPath3 == null ? "null" : arcPath3;
            String ofn = originalFilename == null ? "null" : originalFilename;
            String mvedi = ediMapFileName == null ? "null" : ediMapFileName;
            String orig = recTLt == null ? "null" : recTLt;
            if(log != null) {
              log.writeLog("211: sfile:" + sfile + " orgfile:" + ofn
              + " mvedi:" + mvedi + " orig:" + orig);
            }
            String[] scrp = new Copy().arrayCopy(eMbg.getMatch(arcPath3, originalFilename, ediMapFileName, "mvedi",
                                          "mvxml", recTLt, iMt));
            i = 212;
            if(scrp != null && scrp.length > 2  && scrp[2].length() > 0){
              i = 213;
              String sdp = iUtil.tranDir(scrp[2],clist);
              sdp = iUtil.setPath(sdp);
              wd = iUtil.mkdirs(sdp);
              if(scrp[7].length() > 0) cf = scrp[7];
              if(scrp[8].length() > 0) recTLt = scrp[8];
              if(scrp[9].length() > 0) cs2 = scrp[9];
            }
          }
          i = 22;
          // Slot 0 of the FileVect holds the lines read from the file. Each line is trimmed, the
          // terminator is appended, and the result goes into slot 2. The terminator is the -m t
          // value when one was given, otherwise the string read from slot 0. Slot 2 is written
          // back over the object only when it holds at least one line.
          if(termFlag) {
            i = 221;
            Io ex = new Io();
            FileVect fv = new FileVect();
            fv.open(arcPath3+"_tmp",3);
            i = 222;
            ex.readFile(arcPath3,fv,0,0);
            i = 223;
            if(fv.size(0) > 0) {
              i = 224;
              String term= fv.readString(0,1);
              if(term.length() > 0) {
                i = 225;
                byte[] bterm = term.getBytes();
                if(rTerm.length() > 0)   bterm = eMbg.setSegTerm(rTerm);
                i = 226;
                for(int xt=0;xt < fv.size(0);xt++) {
                  String tl = fv.readString(xt,0).trim();
                  byte bn[] = iAr.append(tl.getBytes(),bterm);
                  fv.write(bn,0,bn.length,2);
                }
                i = 227;
                if(fv.size(2) > 0) ex.writeFileVectBytes(arcPath3,fv,2);
              }
            }
            fv.clear();
          }
          i = 23;
          // Conversion writes to _tmpn and always replaces the object, using the -m code page path
          // when one was given.
          if(toEbcdic) {
            i = 231;
            Ebcdic eb = new Ebcdic(iUtil);
            String npath = arcPath3 + "_tmpn";
            if(ncode.length() > 0){
              eb.toEbcdic(arcPath3,npath,ncode);
            }else{
              eb.toEbcdic(arcPath3,npath);
            }
            iUtil.rmFile(new File(arcPath3));
            iUtil.renameFile(new File(npath),arcPath3);
          }
          i = 24;
          // Each object is mailed separately under its output name fno, with an indicator built
          // from destination, origin and queue.
          if(mque != null) {            // mail the file
            i = 241;
            String[] atta = new String[0];
            String indicator = "SeIM " + destination + " " + origin + " " + qname;
            mque.sendMail(arcPath3,froma + "," + toa,host,indicator,atta,fno,false);
          }
          i = 25;
          // The options -a, -b c and the plain move are exclusive, in that order. arsg defaults to
          // the original name once and then stays set, so all objects append to the same file in
          // the directory part of wd.
          if(append) {      // append
            i = 251;
            if(arsg.length() == 0) arsg = originalFilename;
            iUtil.separatePath(wd);
            String apf = iUtil.filePath + arsg;
            iUtil.appendFile(arcPath3,apf);
            if(log != null) {
              log.writeLog("append:" + arsg + " size:" + (new File(apf)).length() + " " +
                qname + " " + rqname);
            }
          }else if(combine) {   // combine
            i = 252;
            // The batch key is fno up to its last '_' plus the output directory. For example, fno
            // "ABC_002" going to "/out/" gives key "ABC/out/". The first new key gets number 1, so
            // the object is appended to inDir + "ABC_01".
            int iw = fno.lastIndexOf("_");
            if(iw < 0) iw = fno.length();
            String in = fno.substring(0,iw);
            Integer fe = (Integer)combineTable.get(in + wd);
            if(fe == null) {
              fe = new Integer(++combineTimes);
              combineTable.put(in + wd,fe);
            }
            String ctab = in + "_0" + fe.toString();
            String cfile = inDir + ctab;
            String[] nits = {cfile,in,wd};
            iUtil.appendFile(arcPath3,cfile);
            if(log != null) {
              log.writeLog("combine:" + ctab + " size:" + (new File(cfile)).length() + " " + qname + " " +
                rqname);
            }
            // combineTimes grows only when a new key appears, so this adds exactly one entry per
            // batch, in creation order.
            if (combineVect.size() < combineTimes)
              combineVect.addElement ( new Copy().arrayCopy(nits) );
          }else {
            i = 26;
            try{
              if(log != null){
                i = 261;
                log.writeLog("mvf:" + fno + " size:" + (new File(arcPath3)).length() + " " + qname + " "
                                    + rqname );
              }
            }catch(Exception ex) {}
            // csvLn persists once set, so mvf writes a _detail file for this and every later
            // object.
            if(cs) {
              i = 262;
              String[] csv = {inboundFilename,originalFilename,destination,origin,qname,rqname};
              csvLn = iUtil.setCsv(csv);
            }
            // Column 2 of the copyf result lists target directories separated by '!'. Each
            // non-empty directory is created and receives a copy named after fno, or after cf when
            // the edi map supplied one.
            if(copyi) {
              i = 27;
              String[] rs = new Copy().arrayCopy(eMbg.getMatch(arcPath3, originalFilename, rmType,
                                                               "copyf","mvxml",recTLt,iMt));  //copy instructions
              i = 271;
              if(rs.length > 0){
                i = 272;
                String[] rd = iUtil.stringToArray(rs[2],'!',0,false);       //split on !
                i = 273;
                for(int yy=0;yy < rd.length; yy++) {
                  i = 274;
                  if(rd[yy].length() > 0) {
                    i = 275;
                    String rdir = rd[yy];
                    rdir = iUtil.setPath(rdir);
                    rdir = iUtil.mkdirs(rdir);
                    iUtil.separatePath(iUtil.mkpath(fno));
                    String fout = iUtil.fileName;
                    i = 276;
                    if(cf != null) {
                      i = 277;
                      fout = cf;
                    }
                    i = 28;
                    iUtil.copyFile(arcPath3,rdir+fout);
                    i = 29;
                  }
                }
              }
            }
            // The partner directory is omn plus the partner name from the file top, or plus the
            // destination when no partner name is found.
            if(partnerDir) {
              String pek = destination;
              String[] io = eMbg.getPartnerType(eMbg.readTop(arcPath3));
              if(io[1].length() > 0) pek = io[1];
              wd = iUtil.mkdirs(omn+pek+"/");
            }
            if(cf != null) {
              i = 30;
              mvf(arcPath3,cf,wd,newTypex,csvLn);
            }else{
              i = 31;
              mvf(arcPath3,fno,wd,newTypex,csvLn);
            }
            i = 32;
          }
        }
        i = 33;
        // Each combined batch file is moved under its base name into the directory recorded for
        // its key.
        if(combine) {   // put out the combined files
          i = 34;
          for(int ix=0; ix < combineVect.size(); ix++) {   // each batch
            i = 341;
            String[] nits = new Copy().arrayCopy((String[])combineVect.elementAt(ix));
            if(log != null){
              log.writeLog("mvc:" + nits[1] + " size:" + (new File(nits[0])).length() + " " +
              qname + " " + rqname);
            }
            i = 342;
            if(cs) {
              i = 343;
              String[] csv = {inboundFilename,originalFilename,destination,origin,qname,rqname};
              csvLn = iUtil.setCsv(csv);
            }
            i = 344;
            mvf(nits[0],nits[1],nits[2],newTypex,csvLn);
          }
        }
        i = 35;
        // The packed queue file is removed only after its objects have been moved out separately.
        if(isPack) iUtil.rmFile(new File(prms[0]));
      }
    }catch (Exception e) {
      // Failures are written to the log when one is open, otherwise through Txt, together with the
      // step marker i. The cleanup below runs either way.
      String ex = e.toString();
      if(log != null) {
        log.writeLog("mv:" + prms[0] + ":" + qname + ":" + rqname + ":" +
                       Integer.toString(i) + ":" + ex);
      }else{
        tX.text("mv:" + prms[0] + ":" + originalFilename + ":" + Integer.toString(i)+ ":" +
                          ex + ":" + rqname + ":" + (new Date()).toString(),true,null);
      }
    }
    if(mque != null) mque.stopQue();
    if(log != null) log.close();
    // The transaction is closed before iMt.end, and only when -m v opened one.
    if(messageId > -1) iMt.closeTrans(messageId);
    if(runmt) iMt.end();
  }


  /**
   * The target is the path part of obp, plus idt, plus the name part of rqn. For example,
   * mvf("/q/x", "A.edi", "/out/", "st850_", "") renames /q/x to /out/st850_A.edi. The optional
   * detail line is first written at rqn + "_detail" and then renamed beside the target.
   */
  public void mvf(String fn, String rqn, String obp, String idt,String csLn) {
    iUtil.separatePath(iUtil.mkpath(rqn));  // get file name
    String nan = iUtil.fileName;
    iUtil.separatePath(iUtil.mkpath(obp));  // get output path
    String dest = iUtil.filePath + idt + nan;
    if(csLn.length() > 0) {   // write a _detail file next to the moved file
      String sp = rqn + "_detail";
      File spt = new File(sp);
      byte[] bs = (csLn+ "\r\n").getBytes();
      Base64.writeBytes(spt,bs);
      iUtil.renameFile(spt,dest+"_detail");
    }
    iUtil.renameFile(new File(fn),dest);
  }

  /**
   * st collects start and end offsets as pairs: 0, then each match+1 twice, then the file size.
   * Matches at 40 and 90 in a 130-byte file give 0,41,41,91,91,130, which is three records. The
   * search starts at sOff2+1, so each step moves past the last match.
   */
  public byte[][] pshdr(String arcPath) {
    File fi = new File(arcPath);
    int size = (int)fi.length();
    Vector st = new Vector();               // start/end offsets of HDR records
    int tOff = 0;
    int sOff2 = 0;
    st.addElement(new Integer(tOff));
    byte[] ry = Base64.readBytes(fi);
    while(tOff > -1) {      // loop recs
      tOff = iAr.indexOf(ry,nHDR,sOff2+1);
      if(tOff > -1) {
        st.addElement(new Integer(tOff+1));
        st.addElement(new Integer(tOff+1));
        sOff2 = tOff+1;
      }
    }
    st.addElement(new Integer(size));
    byte[][] rclen = new byte[st.size()/2][];
    int x = 0;
    int y = 0;
    while(x < st.size()) {
      int ge = ((Integer)st.elementAt(x++)).intValue();
      int gp = ((Integer)st.elementAt(x++)).intValue();
      byte[] t = iAr.subarray(ry,ge,gp);
      t = iUtil.stripByte(t,DEL);                  // remove del
      t = iAr.append(t,DEL);
      rclen[y++] = t;
    }
    return new Copy().arrayCopy(rclen);
  }


  /**
   * The instructions are split on '/'. Z<n> sets a fixed file number, X<ext> a fixed extension and
   * S<c> the name delimiter, which defaults to '_'. Every other entry, and Z, adds a name part in
   * order: IS, IR, GS or GR give the parties, T the type, and Z the number or seven characters of
   * a generated name. Without X, the extension is the date plus that generated name.
   */
  public void psplit(Vector pitems, String arcFn,String outDir,String fnx,String instruct) {
    String fileNumber = "";
    String pd = "_";
    String sd = "";
    byte[] isIsaSndr = new byte[0];
    byte[] isIsaRcvr = new byte[0];
    byte[] isGsSndr = new byte[0];
    byte[] isGsRcvr = new byte[0];
    byte[] isTyp = new byte[0];
    String[] inst = this.iUtil.stringToArray(instruct,'/',1,false);     //preserve case
    for(int ix=0;ix < inst.length; ix++) {
      if(inst[ix].charAt(0) == 'Z') fileNumber = this.iUtil.padInt("",this.iUtil.getInt(inst[ix]));
      if(inst[ix].charAt(0) == 'X') sd = inst[ix].substring(1,inst[ix].length());
      if(inst[ix].charAt(0) == 'S') pd = inst[ix].substring(1,2);
    }
    byte[] mx = new Copy().arrayCopy(this.eMbg.readTop(arcFn));
    // HDR files are named once, from the first record, and every record is appended to that one
    // output file. The sender comes from characters 3 to 7 of fnx with digits and spaces stripped.
    // The receiver is field 1 of the first record, split on its byte at index 3, and the type is
    // the first three characters of fnx. A leading 'I' is dropped from values longer than four
    // bytes, and GS and GR reuse the ISA values.
    if(this.iAr.isSubEqual(this.HDR,mx)) {                  // an HDR record file
      byte[][] xdt = pshdr(arcFn);
      String xde = "";
      for(int jx = 0; jx < xdt.length; jx++) {
        if(jx == 0) {      // set name
          byte[] statusc = new Copy().arrayCopy(xdt[jx],3,1);
          byte[][] rc = this.iAr.arrayToArrays(xdt[jx],statusc[0],20,true);     // get rec
          byte[] isIsaSndrt = this.iUtil.stripByte((fnx + "        ").substring(3,8).getBytes(),this.NUM);
          if((isIsaSndrt.length > 4) &&     (isIsaSndrt[0] == (byte)'I')) isIsaSndrt = this.iAr.subarray(isIsaSndrt,1,isIsaSndrt.length);
          byte[] isIsaRcvrt = new Copy().arrayCopy(rc[1]);
          if((isIsaRcvrt.length > 4) &&     (isIsaRcvrt[0] == (byte)'I')) isIsaRcvrt = this.iAr.subarray(isIsaRcvrt,1,isIsaRcvrt.length);
          byte[] isTypt = fnx.substring(0,3).getBytes();
          String yt1 = this.iO.setName("tmp");
          String dt = this.eMbg.getDate("yyMMdd") + yt1;
          for(int ikx=0; ikx < inst.length;ikx++) {
            if((inst[ikx].charAt(0) == 'S') || (inst[ikx].charAt(0) == 'X')) continue;
            if(xde.length() > 0) xde += pd;             //set delim
            if(inst[ikx].equals("IS")) xde = xde + namePart(isIsaSndrt);
            if(inst[ikx].equals("IR")) xde = xde + namePart(isIsaRcvrt);
            if(inst[ikx].equals("GS")) xde = xde + namePart(isIsaSndrt);
            if(inst[ikx].equals("GR")) xde = xde + namePart(isIsaRcvrt);
            if(inst[ikx].equals("T")) xde = xde + namePart(isTypt);
            if(inst[ikx].charAt(0) == 'Z') {
              if(fileNumber.length() == 0) {        // use generated name
                xde = xde + yt1.substring(1,8);
              }else{
                xde = xde + fileNumber;
              }
            }
          }
          if(sd.length() > 0) xde += "." + sd;
          else xde += "." + dt;     // use a date
          pitems.addElement(xde);
        }
        String xfs = outDir + xde + "_temp";    // append to file
        byte[] xd = xdt[jx];
        File fp2 = new File(xfs);
        Base64.writeBytes(fp2,xd);
        this.iUtil.appendFile(xfs,outDir+xde);
      }
      this.iUtil.rmFile(new File(arcFn));
    }else{
      // Otherwise each interchange becomes its own file. The party fields persist from one
      // interchange to the next and are updated whenever a piece starts with ISA, or when its GS
      // record is found. The GS record is built from records 2 to 5 when the piece has more than
      // five records.
      Vector[] rc = this.eMbg.getEdiFiles(arcFn);
      int segPos = rc[1].size()/2;
      int x = 0;
      while(x < segPos) {
        byte[] xd = new Copy().arrayCopy(this.eMbg.getEdiFiles(arcFn,rc,++x));
        byte[] xd0 = new Copy().arrayCopy(xd);
        if(this.iAr.isEqual(xd0,0,3,EdiTag.ISA,0)) {
          String[] ptype = new Copy().arrayCopy(this.eMbg.getPartnerType(xd0));   // get sender/receiver key
          isIsaSndr = new Copy().arrayCopy(ptype[1].getBytes());
          isIsaRcvr = new Copy().arrayCopy(ptype[3].getBytes());
          isTyp = new Copy().arrayCopy(ptype[10].getBytes());
        }
        Vector xzx = this.eMbg.getFilesRecSt(xd)[0];
        byte[] gt;
        if(xzx.size() > 5){
          byte[] gs = (byte[])xzx.elementAt(2);
          byte[] gqx = (byte[])xzx.elementAt(3);
          byte[] gx = (byte[])xzx.elementAt(4);
          byte[] gex = (byte[])xzx.elementAt(5);
          gt = new Copy().arrayCopy(this.iAr.append(gs, gqx, gx, gex));
        }else{
          gt = new Copy().arrayCopy(xd0);
        }
        if(this.iAr.isEqual(gt,0,2,EdiTag.GS,0)) { //get gs
          String[] ptype = new Copy().arrayCopy(this.eMbg.getPartnerType(gt));
          isGsSndr = new Copy().arrayCopy(ptype[1].getBytes());
          isGsRcvr = new Copy().arrayCopy(ptype[3].getBytes());
          isTyp = new Copy().arrayCopy(ptype[10].getBytes());
        }
        // Missing GS parties are filled from the ISA ones and missing ISA parties from the GS
        // ones, so both name parts work when only one envelope level is present.
        if(isGsSndr.length == 0) isGsSndr = new Copy().arrayCopy(isIsaSndr);
        if(isGsRcvr.length == 0) isGsRcvr = new Copy().arrayCopy(isIsaRcvr);
        if(isIsaSndr.length == 0) isIsaSndr = new Copy().arrayCopy(isGsSndr);
        if(isIsaRcvr.length == 0) isIsaRcvr = new Copy().arrayCopy(isGsRcvr);
        String yt1 = this.iO.setName("tmp");
        String dt = this.eMbg.getDate("yyMMdd") + yt1;
        String xde = "";
        for(int ikx=0; ikx < inst.length;ikx++) {
          if((inst[ikx].charAt(0) == 'S') || (inst[ikx].charAt(0) == 'X')) continue;
          if(xde.length() > 0) xde += pd;             //set delim
          if(inst[ikx].equals("IS")) xde = xde + namePart(isIsaSndr);
          if(inst[ikx].equals("IR")) xde = xde + namePart(isIsaRcvr);
          if(inst[ikx].equals("GS")) xde = xde + namePart(isGsSndr);
          if(inst[ikx].equals("GR")) xde = xde + namePart(isGsRcvr);
          if(inst[ikx].equals("T")) xde = xde + namePart(isTyp);
          if(inst[ikx].charAt(0) == 'Z') {
            if(fileNumber.length() == 0) {        // use generated name
              xde = xde + yt1.substring(1,8);
            }else{
              xde = xde + fileNumber;
            }
          }
        }
        String nde=xde;
        if(sd.length() > 0) nde += "." + sd;
        else nde += "." + dt;     // use a date
        String xfs = outDir + nde;
        File fp2 = new File(xfs);
        Base64.writeBytes(fp2,xd);
        pitems.addElement(nde);
      }
      // When nothing was split, the file is renamed to its own name plus "_1" and reported as the
      // single piece; otherwise the source is deleted.
      if(pitems.size() == 0) {      // nothing split, keep the original name
        this.iUtil.separatePath(arcFn);
        String xde = this.iUtil.fileName + "_1";
        String fn2 = outDir + xde;
        this.iUtil.renameFile(new File(arcFn),fn2);
        pitems.addElement(xde);
      }else{
        this.iUtil.rmFile(new File(arcFn));
      }
    }
    return;
  }


  /**
   * Replaces '/' and '\' with '_', so a party id that contains path separators stays within a
   * single file name.
   */
  private String namePart(byte[] b) {
    return new String(b).replace('/','_').replace('\\','_');
  }


  /**
   * The base name has its dots changed to '_' and the new extension added: setExt("/d/a.txt", "",
   * "xml") gives "/d/a_txt.xml". A non-empty outType replaces the base name after passing through
   * iUtil.stripChar with '_'.
   */
  public String setExt(String arcFn, String outType, String endDot) {
    this.iUtil.separatePath(arcFn);
    String idt;
    idt = this.iUtil.fileName.replace('.','_');
    if(outType.length() > 0) {
      idt = iUtil.stripChar(outType,'_');
    }
    idt = this.iUtil.filePath + idt + "." + endDot;
    return idt;
  }
  /**
   * Each interchange x = 1, 2, ... is written to outDir under fnx plus "_" plus padInt(x,3). With
   * instructions, the piece is first written to an _unq file so setUniqueName can choose the name
   * from its content, and that temporary file is then removed. With no pieces, the source is
   * renamed to its name plus "_001"; otherwise it is deleted.
   */
  public void split(Vector pitems, String arcFn,String outDir,String fnx,String instruct) {
    Vector[] rc = this.eMbg.getEdiFiles(arcFn);
    int segPos = rc[1].size()/2;
    int x = 0;
    while(x < segPos) {
      byte[] xd = new Copy().arrayCopy(this.eMbg.getEdiFiles(arcFn,rc,++x));
      String xde = fnx + "_" + this.iUtil.padInt(x,3);
      if(instruct.length() > 0) {
        String xfs = arcFn+"_unq";
        File fp2 = new File(xfs);
        Base64.writeBytes(fp2,xd);
        xde = this.iO.setUniqueName(xfs,fnx,instruct);    // set for dir instruct
        this.iUtil.rmFile(new File(xfs));
      }
      String xfs = outDir + xde;
      File fp2 = new File(xfs);
      Base64.writeBytes(fp2,xd);
      pitems.addElement(xde);
    }
    if(pitems.size() == 0) {      // nothing split, keep the original name
      this.iUtil.separatePath(arcFn);
      String xde = this.iUtil.fileName + "_001";
      String fn2 = outDir + xde;
      this.iUtil.renameFile(new File(arcFn),fn2);
      pitems.addElement(xde);
    }else{
      this.iUtil.rmFile(new File(arcFn));
    }
  }

}
