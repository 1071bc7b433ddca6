/*
 * Moves the files that match a file spec into a target path under newly built names, or writes a
 * listing of the matching files instead. setParms parses the options, translates directories
 * through an optional alias list, checks the source and target, and sets up the sequence file that
 * numbering draws from; main or the two-argument constructor then calls writeDir or makeUnique.
 * makeUnique sorts the matching files into a FileVect. For each ready file it picks a name from
 * the first mode that is enabled: a name spec (given, or looked up by partner and message type), a
 * name built from EDI type and partner fields, an extension-based unique name, or the original
 * name. Each renamed file may be logged and archived, and is moved together with its "_detail"
 * companion; with counts, per-key totals are printed sorted at the end.
 */
package brinevik.bin;

import eforward.util.Copy;
import eforward.util.EdiMbg;
import eforward.util.FileVect;
import eforward.util.Io;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Plock;
import eforward.util.Rfile;
import eforward.util.Sdat;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UniqueName {
    //------------------------------------------------------------------
    //
    //      execute:  java brinevik.bin.UniqueName -v -f out/*x24.* -k {user path} 
    //                                             -p eftest_ -s _ -o
    //
    //------------------------------------------------------------------
    Mt      iMt = null;
    /**
     * True only when setParms built its own Mt, so that only this instance ends that Mt when
     * parsing fails.
     */
    boolean runmt = false;
    /**
     * Passed to the Mt constructor when setParms has to create one.
     */
    int     thc = 400;
    
    boolean verbose = false;    
    boolean orig = false;
    boolean unq  = false;
    boolean dir  = false;
    boolean unk  = false;
    boolean type = false;
    boolean sndr = false;
    boolean rcvr = false;
    /**
     * The lock is taken by default; a third field in the -b option clears it.
     */
    boolean lck  = true;
    boolean counts = false;
  
    /**
     * Name of the sequence file; setParms joins it to a properties directory before initSeq.
     */
    String  pseq = "unique.seq";
    String  propdir = "";
    String  fext = "";
    String  arc  = "";  
    String  pre  = "";
    String  spchar = "_";
    String  split = null;
    String  splitp = null;
    String  file   = null;
    String  path   = null;
    String  logfile = null;
    String  dirfile = null;
    String  filespec = "";
    String  dirspec = "";
    String  spectran = "";
    /**
     * Seconds passed to the timed isFileReady check; zero also makes makeUnique clear empty files
     * first.
     */
    int     sec = 3;
    //------------------------------------------------------------------
    Hashtable hc = new Hashtable();
    Util    iUtil = new Util();
    Txt      tX = new Txt();
    Io       iO = new Io();
    Plock    iP = new Plock();
    /**
     * Lock key array shared by getVlock and rmVlock, both called with group 4.
     */
    long[]   k4  = new long[2];
    EdiMbg  eMbg = new EdiMbg(iUtil);
    
    public UniqueName() {}
    
    /**
     * Uses the caller's Mt, so setParms does not create one and runmt stays false.
     */
    public UniqueName(String[] argv, Mt iMt) {
        this.iMt = iMt;
        if (!setParms(argv)) return;
        if (dir) writeDir();
        else     makeUnique();
    }
    
    /**
     * Standalone entry: iMt is null here, so setParms creates an Mt and marks runmt.
     */
    public static void main(String[] argv) {
        UniqueName uniqueName = new UniqueName();
        if (!uniqueName.setParms(argv)) return;
        if (uniqueName.dir) uniqueName.writeDir();
        else                uniqueName.makeUnique();
    } 
    //------------------------------------------------------------------
    public void makeUnique() {
        // Taken before any file is listed and released after the loop, so the whole batch runs
        // under one lock.
        if (lck) iP.getVlock(4,k4); 
        
        iUtil.separatePath(file);     
        String fileName = iUtil.fileName;
        String filePath = iUtil.filePath;
        
        if (sec == 0) iO.clearEmpty(filePath,fileName,null);
       
        // Helper file names that sortCtrl skips, so index, vector and detail files are not renamed
        // as data.
        String[]   ignores    = { "clearf.lst","_idx","_vct","_detail"};
        FileVect   fileVect   = new FileVect();
        // Working vector file in the source directory, named with the current millisecond time.
        fileVect.open(filePath+"z"+Long.toString(System.currentTimeMillis()),1);
        eMbg.sortCtrl(filePath,fileName,ignores,2200,fileVect);
        if (verbose) tX.text("Number of Files (Unique):"+fileVect.size(0)+" path:"+filePath+" name:"+fileName, verbose, null);
               
        int logHandle = 0;
        Rfile rFile = new Rfile();
        RandomAccessFile logFile = null;
        String nl = iUtil.getCrnl();
        String newName; 
        String lognam = "";
        try {
            // With logfile "out/run" and spchar "_" the log is "out/run_yyMMdd_log" for today's
            // date; any failure is swallowed and leaves logHandle 0, so nothing is logged.
            if (logfile.length() > 0) {
                String t = new EdiMbg(iUtil).getDate("yyMMdd");
                lognam = logfile+spchar+t+spchar+"log";
                logFile = rFile.getRaf(lognam, true); 
                logHandle = 1;
            }
        } catch (Exception e) {}

        // Latches: once a file passes the one-argument readiness check, later files skip it and
        // face only the timed check.
        boolean ready = false;
        int transHandle = -1;
        for (int i = 0; i < fileVect.size(0); i++) {
            String fname = fileVect.readString(i, 0);          
            file    = filePath + fname;
            if (verbose) tX.text("in file:"+file, verbose, null);            
            newName = "";
            String rename = "";
            
            if (!ready) ready = iUtil.isFileReady(file);
            if (ready && iUtil.isFileReady(file,sec)) {                    
                if ((filespec.length() > 0 || spectran.length() > 0)) {
                    if (verbose) tX.text("filespec:"+filespec, verbose, null);
                    //----------------------------------------
                    if (spectran.length() > 0) {
                        // Default pattern that stays in force when the spec lookup finds no entry;
                        // it is reset for every file because filespec is overwritten here.
                        filespec   = "***ORIG*ORIG**O";
                        if (new File(spectran).isFile()) {
                            // The translation is opened for this file and closed after it, and
                            // transHandle is reset to -1, so the next file opens it again.
                            if (transHandle < 0) transHandle = iMt.setTrans(spectran);
                            try {
                                Vector[] ediFiles = eMbg.getEdiFiles(file);
                                // n1 is half the size of ediFiles[1]; at least two entries are
                                // needed before the first message is read.
                                int n1 = ediFiles[1].size()/2;
                                if (n1 > 0) {
                                    byte[]   buf  = new Copy().arrayCopy(eMbg.getEdiFiles(file,ediFiles,1));
                                    Vector[] edi  = eMbg.getEdiRecs(buf,false,true);
                                    String[] edifact = new Copy().arrayCopy(eMbg.getPartner(buf,false,false));
                                    if (edi[3].size() > 1) {
                                        String sendr = edifact[1];
                                        String recvr = edifact[3];
                                        String typex = (String)edi[3].elementAt(1);
                                        // Lookup key is "sender_receiver" from partner fields 1
                                        // and 3 plus the message type; element 2 of a found entry
                                        // becomes the name spec.
                                        String[] spec = iMt.getTrans(transHandle,"UnqNameSpec",sendr+"_"+recvr,typex);
                                        if (spec.length > 0) filespec = spec[2];
                                    }
                                }
                            } catch (Exception e) {}
                            iMt.closeTrans(transHandle);                    
                            transHandle = -1;
                        }
                    }
                    //----------------------------------------
                    String[] info  = iUtil.initStr(6);
                    // setUniqueName also fills info, whose fields 0, 1 and 3 form the count key
                    // and field 5 the counted value.
                    newName = iO.setUniqueName(file,fname,filespec,info);                
                    if (counts) {
                        // For info {"A","B","x","ORD","y","3"} the key is "A_B_ORD" and vlu[0]
                        // grows by 3 while vlu[1] grows by the file's byte size.
                        String key = info[0]+"_"+info[1]+"_"+info[3];
                        long[] vlu = new Copy().arrayCopy((long[])hc.get(key));
                        // A key not seen before starts from zero totals when the copy comes back
                        // empty.
                        if (vlu.length == 0) { vlu = new long[2]; vlu[0] = 0L; vlu[1] = 0L; }
                        vlu[0] += iUtil.getInt(info[5]); vlu[1] += new File(file).length(); 
                        hc.put(key,new Copy().arrayCopy(vlu));
                    }
                    // A directory spec yields a subdirectory name under path, which is created
                    // before the move so the target exists.
                    if (dirspec.length() > 0) {
                        String dirname = iO.setUniqueName(file,fname,dirspec);
                        rename = iUtil.setPath(dirname+"/");
                        iUtil.mkdirs(path+rename);
                    }
                    if (verbose) tX.text("filespec ext:"+newName, verbose, null);
                    //----------------------------------------                     
                } else if (type) {
                    //----------------------------------------
                    iUtil.separatePath(path);
                    path = iUtil.filePath;
                    Vector[] ediFiles = eMbg.getEdiFiles(file);
                    int n1 = ediFiles[1].size()/2;
                    // With -o the sequence part is the original file name; otherwise a new value
                    // is taken from the shared sequence.
                    String seq   = fname; if (!orig) seq   = iO.getSeq(2,9);
                    //----------------------------------------
                    String code = ""; boolean isOk = true;
                    if (pre.length() > 0) code = pre;
                    if (n1 > 0) {
                        byte[]   buf  = new Copy().arrayCopy(eMbg.getEdiFiles(file,ediFiles,1));
                        Vector[] edi  = eMbg.getEdiRecs(buf,false,true);
                        String[] edifact = new Copy().arrayCopy(eMbg.getPartner(buf,false,false));
                        String   spec  = "";
                        String   typex = "";
                        if (edi[3].size() > 1) {
                            typex = nameField((String)edi[3].elementAt(1));
                            if (sndr) spec += spchar+nameField(edifact[1]);
                            if (rcvr) spec += spchar+nameField(edifact[3]);
                            // With pre "eftest_", type "ORDERS", -t s, sender "ABC" and spchar
                            // "_", the name is "eftest_ORDERS_ABC_" + seq + fext.
                            newName = code + typex + spec + spchar + seq + fext;
                            isOk = false;
                        }
                    }
                    // Used when there is no message or no type record: prefix, "000", separator
                    // and sequence.
                    if (isOk) newName = pre + "000" + spchar + seq + fext;    
                    //----------------------------------------
                } else if (unk) {
                    // -n mode: a generated unique name carrying the given extension.
                    newName = iO.setName(fext,1,"u",9);
                } else if (orig) {
                    // -o mode: separator plus original name, with a fresh sequence placed before
                    // the name when -u is also set.
                    String seq = fname; if (unq) { seq = iO.getSeq(2,9); seq += fname; }            	
                    newName = spchar + seq;
                }
                // Appends "source:target" to the end of the log, so repeated runs on the same day
                // add to one file.
                if (logHandle > 0) {
                    try {
                        logFile.seek(logFile.length());
                        logFile.writeBytes(file+":"+path+newName+nl);
                    } catch (Exception e) {}
                }
                // The archive copy keeps the original file name and is made before the move.
                if (arc.length() > 0) iUtil.copyFile(file,arc+fname);
                // Catches files that matched no mode or got an empty name from a spec, giving them
                // a generated unique name.
                if (newName.length() == 0) newName = iO.setName("",1,"u",9);
                if (verbose) tX.text("rename file:"+file+" : "+path+newName, verbose, null);
                //----------------------------------------
                File f = new File(file+"_detail");
                if (f.isFile()) iUtil.renameFile(f,path+rename+newName+"_detail");
                //----------------------------------------
                iUtil.moveFile(file,path+rename+newName);
                // Pauses 20 ms at files 0, 100, 200 and so on.
                try { if (i % 100 == 0) Thread.sleep(20); } catch (Exception eD) {}											
            } //-isFileReady
        } //-for all elements
             
        if (lck) iP.rmVlock(4,k4);
        if (logFile != null) rFile.closeRfile(logFile,lognam);
        fileVect.clear();
        
        if (counts) {
            // Each count key is split back into its three parts and joined with both totals as
            // five text columns.
            String[][] sary = new String[hc.size()][];
            int j = 0;
            Enumeration e = hc.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                long[] vlu = new Copy().arrayCopy((long[])hc.get(key));
                String vlus[] = new String[5];
                String[] k = iUtil.stringToArray(key,'_',3,true); 
                vlus[0] = k[0]; vlus[1] = k[1]; vlus[2] = k[2];
                vlus[3] = Long.toString(vlu[0]); vlus[4] = Long.toString(vlu[1]);
                sary[j++] = new Copy().arrayCopy(vlus);
            }
            hc.clear();
            int[] cols = new int[3]; cols[0] = 0; cols[1] = 1; cols[2] = 2;
            int[] keys = new int[sary.length];
            // Sorted on the three key columns; keys receives the row order used for printing.
            new Sdat().sortArrayM(sary,cols,null,keys);
            for (int i = 0; i < keys.length; i++) {
                String[] v = new Copy().arrayCopy(sary[keys[i]]);           
                // Key columns are left-padded to 17, 17 and 5 characters, totals right-aligned to
                // 8 and 10.
                tX.text(iUtil.padStr(v[0],17)+iUtil.padStr(v[1],17)+iUtil.padStr(v[2],5)+iUtil.padStrRgt(v[3],8)+iUtil.padStrRgt(v[4],10), 
                        true, null);
            }
        }        
    }
    //------------------------------------------------------------------
    public boolean setParms(String p[]) {
        // getParms yields alternating Character option and String value entries; both loops below
        // read them as pairs.
        Vector    parms = new Parameters(iUtil).getParms(p);
        boolean   ok = false;
        
        String    prdir = "";
        String    prdb  = "properties";     
        // Resets these fields, so each parse starts from the same defaults.
        dir = false;
        file    = "";
        path    = "";
        logfile = "";
        dirfile = "";
        filespec = "";
        dirspec = "";
        spectran = "";
        
        String    usage = "usage: -f{file} -k{new path/root_name} [-i[delay]] [-o(use original)]\n"; 
                  usage+= "[-u(unique)] [-n[unique only](extension)] [-l{logfile}] [-d{file(list file)}] -v";
              
        if (parms == null) { tX.text(usage,true,null); return ok; }
        
        // An Mt is created only when none was supplied, for the alias and spec translations.
        if (iMt == null) { iMt = new Mt(thc); runmt = true; }
        
        String[][]  trnxl = {new String[0]};
                
        // aliases are read first so that the paths of the other options can be translated
        for (int i = 0; i < parms.size();) {
            // Only an -A value "name,file" matters here; the loop stops after the first one, and a
            // missing file leaves the alias list empty.
            char   opt = ((Character)parms.elementAt(i++)).charValue();
            String val = (String)parms.elementAt(i++);
        
            switch (opt) {
                case 'A':
                    String[] alx = iUtil.stringToArray(val,',',2,true);
                    String namax = alx[0];
                    String trnxF = alx[1];
                    if (trnxF.length() > 0 && new File(trnxF).isFile()) {
                        int trh = iMt.setTrans(trnxF);
                        String nxl = iMt.getTransLstC(trh,"alias",namax);
                        trnxl[0] = new Copy().arrayCopy(iUtil.setClistc(nxl));
                        iMt.closeTrans(trh);
                    }
                    i = parms.size();
                    break;
                default:
                    break;
            }
        }
                
        for (int i = 0; i < parms.size();) {
            char   opt = ((Character)parms.elementAt(i++)).charValue();
            String val = (String)parms.elementAt(i++);
        
            switch (opt) {
                // A value "spec,dest" keeps spec as the file pattern and dest as the split target;
                // the directory part goes through the aliases and is created.
                case 'f':
                    file = val;
                    int l1 = val.indexOf(",");
                    if (l1 > 0) {
                        file = val.substring(0,l1).trim();
                        split = val.substring(l1+1,val.length()).trim();
                    }
                    file = iUtil.setPath(file);
                    iUtil.separatePath(file);
                    String fn = iUtil.fileName;
                    String fp = iUtil.filePath;
                    if (fp.length() > 0) {
                        String s = iUtil.tranDir(fp,trnxl);
                        file = iUtil.mkdirs(s)+fn;  
                    }    
                    break;
                case 'k': 
                    // The target path is alias-translated and created with mkpath.
                    path  = iUtil.tranDir(val,trnxl);
                    path  = iUtil.setPath(path);
                    path   = iUtil.mkpath(path);
                    break;
                case 'l':
                    logfile = iUtil.setPath(val);
                    iUtil.separatePath(logfile);
                    fn = iUtil.fileName;
                    fp = iUtil.filePath;
                    if (fp.length() > 0) logfile = iUtil.mkdirs(fp)+fn;
                    break;
                case 'i':
                    sec = iUtil.getInt(val); 
                    break;
                case 'b':
                    // Value "dir,db,seq": the properties directory, its subdirectory (default
                    // "properties") and, when present, a sequence file name that also switches
                    // locking off.
                    String[] sbx = iUtil.stringToArray(val,',',3,true);
                    sbx[0] = iUtil.setPath(sbx[0]);
                    prdir  = iUtil.mkdirs(sbx[0]);
                    if (sbx[1].length() > 0) {
                        prdb   = sbx[1];
                        prdb  = iUtil.setPath(prdb);
                        iUtil.mkdirs(prdir+prdb);
                    } else {
                        iUtil.mkdirs(prdir+"properties");
                    }    
                    if (sbx[2].length() > 0) { pseq = sbx[2]; lck = false;}
                    break;
                case 'y':
                    dirspec = val;
                    break;
                case 'v':
                    verbose = true;
                    break;    
                case 'x':
                    spectran = val;
                    break;
                case 'w':
                    filespec = val;
                    break;
                case 'c':
                    counts = true;
                    break;

                case 'd':
                    dirfile = iUtil.setPath(val);
                    iUtil.separatePath(dirfile);
                    fn = iUtil.fileName;
                    fp = iUtil.filePath;
                    if (fp.length() > 0) {
                        String s = iUtil.tranDir(fp,trnxl);
                        dirfile = iUtil.mkdirs(s)+fn;   
                    }
                    dir = true;
                    break;
                                        
                case 'j':
                    arc  = iUtil.tranDir(val,trnxl);
                    arc  = iUtil.setPath(arc);
                    arc  = iUtil.mkdirs(arc);
                    break;
           
                case 'n':
                    fext = val;
                    unk  = true;
                    break;
                case 's':
                    spchar = val;
                    break;
                case 'p':
                    pre = val;
                    break;    
                case 'o':
                    orig = true;
                    break;              
                case 'u':
                    unq  = true;
                    break;
                case 't':
                    // First field "s", "r" or "b" adds sender, receiver or both to typed names;
                    // any value turns typed naming on.
                    String[] sx = iUtil.stringToArray(val,',',2,true);
                    if (sx[0].equals("s")) sndr = true;
                    else if (sx[0].equals("r")) rcvr = true;
                    else if (sx[0].equals("b")) { sndr = true; rcvr = true;}
                    type = true; 
                    break;
                case 'A':
                    break;
                // Any unknown option prints usage and ends an Mt created here.
                default:
                    tX.text(usage,true,null);
                    if (runmt) iMt.end();
                    return ok;
            }
        }
        
        // Without a name spec, -d splits file into directory and pattern; otherwise file must
        // exist or contain '*'.
        if (file.equals("")) {
            tX.text(usage,true,null);
        } else if ((filespec.length() <= 0 && spectran.length() <= 0)) {
            File f = new File(file);
            if (dir) {
                if (iUtil.separatePath(file)) { 
                    ok = true; 
                    path = iUtil.filePath; 
                    file = iUtil.fileName; 
                } else {
                    tX.text("error: file path:"+file,true,null);
                }
            } else try {
                String xfn = "ef";
                if (f.isFile()) { 
                    iUtil.separatePath(file); 
                    xfn = iUtil.fileName;
                } else if (file.indexOf("*") < 0) {
                    tX.text("error: cannot find file:"+file,true,null);
                } else {
                    ok = true;
                }
                // If path lacks a trailing separator and path plus separator is an existing
                // directory, the file name (or "ef" for a pattern) is appended: -k out/tgt with a
                // pattern gives "out/tgt/ef", so new names start with "ef".
                if (path.charAt(path.length()-1) != File.separatorChar) {
                    String t1 = path + File.separator;
                    
                    iUtil.separatePath(t1);
                    File  f1 = new File(iUtil.filePath);
                    if (f1.isDirectory() && iUtil.filePath.equals(t1)) path = t1 + xfn;
                }
                iUtil.separatePath(path);
                f = new File(iUtil.filePath);
                // The directory part of path must exist, or an error is printed.
                if (f.isDirectory()) ok = true;
                else tX.text("error: path is missing:"+path, true, null);            
            } catch (Exception e) {
                tX.text(e.toString(),true,null); 
            }			
        } else {
            // In spec mode only a given target path makes the options valid.
            if (arc.length() > 0) { arc  = iUtil.setPath(arc); arc = iUtil.mkdirs(arc); }
            if (path.length() > 0) { path = iUtil.setPath(path); path = iUtil.mkpath(path); ok = true; }            
        }
    
        //------------------------------------------------------------------
        String s;
        // Sequence file location: under the -b directory, else the directories from initVars, else
        // the working directory when it contains "forward" or "prop" past index 0, else a created
        // "properties" subdirectory.
        if (prdir.length() > 0) {
            if (prdb.length() > 0) {
                prdir += prdb+"/";
                s = iUtil.mkdirs(prdir);
                s += pseq;
            } else {
                s = iUtil.mkdirs(prdir);
                s += pseq+".seq";
            }
        } else {
            String[] xa = iO.initVars();
            s = xa[0]+xa[1];
            if (s.length() > 0) s += pseq;
            else { 
                String cwd = iO.pwd();
                int l1 = cwd.indexOf("forward"); int l2 = cwd.indexOf("prop");
                if (l1 > 0 || l2 > 0) s = cwd + pseq;
                else {
                    cwd += "properties/";
                    s = iUtil.mkdirs(cwd);
                    s += pseq;  
                }                
            }          
        }
        if (s.length() > 0) {
            iUtil.separatePath(s);
            String fp = iUtil.filePath;
            String fn = iUtil.fileName;
            // The naming helper and the EDI helper share one sequence through iO.
            iO.initSeq(fp,fn,"");
            eMbg.initSeq(iO);
            propdir = fp;
        }
        // The split target's directory is alias-translated and created; without a directory part
        // split is dropped.
        if (split != null) {
            String s1 = iUtil.setPath(split);
            iUtil.separatePath(s1);
            split  = iUtil.fileName; 
            splitp = iUtil.filePath;
            if (splitp.length() > 0) {
                s1 = iUtil.tranDir(splitp,trnxl);
                splitp = iUtil.mkdirs(s1);
            }    
            if (splitp.length() == 0) split = null; 
        }
        // On failure an Mt created here is ended before returning false.
        if (!ok && runmt) iMt.end(); 
        return ok;
    }
    //------------------------------------------------------------------
    private String nameField(String s) {
        if (s == null) return s;
        return s.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }
    //------------------------------------------------------------------
    public void writeDir() {
        String s = dirfile+"_tmp";
        String[] spec = { file,s,null };
        String[] exckey = { "_idx", "_vct" };
        int[]    limit  = { 500, 0, 0, -1 };
        boolean[]  flags = { true, false, false };
        Vector   vct    = new Vector();
        iUtil.getFiles(path,spec,exckey,limit,flags,vct);
        File f = new File(s);
        iUtil.renameFile(f,dirfile);
    }
}
