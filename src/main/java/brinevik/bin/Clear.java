/*
 * Deletes or archives files under one directory, either once or repeatedly every few minutes.
 * setParms must run first: it turns the options into fields and returns true only when a file
 * pattern, a day count of at least one and an existing directory are given. run then works only
 * from those fields. Each pass either removes every match recursively, or moves old files into
 * prefixed dated subfolders, deletes files older than the day count and prunes old or empty dated
 * folders. Work lists are written to temporary files in the log directory and read back line by
 * line, with a stop file polled between batches. An optional lock file keeps a second instance
 * from running the same work.
 */
package brinevik.bin;

import eforward.util.EdiMbg;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.IoFile;
import eforward.util.Mt;
import eforward.util.NameFilter;
import eforward.util.Parameters;
import eforward.util.Rfile;
import eforward.util.Sem;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

/**
 *
 *  remove files
 *  <pre>
 *   -c n      - loop every n minutes DEFAULT:15 minimal:5
 *   -l        - log of last time deleted  DEFAULT file name: clear.dat
 *   -f        - path to files
 *   -r{days}  - if "f" - delete files, "d"- delete directories default-Recursive Subdirectories
 *   -r{f,d}   - delete all files/dir. (default Recursive Subdirectories)
 *   -s{h|w,a,pre}         -move old files into dated subdirectories {pre}{date}, h - per hour, w - per week
 *   -v9       - Verbose log
 *   -q        - stop file
 *   -u        - std out/err capture path/name (error capture name ends with "e")
 *   -L        - lock file path (prevent running the same function in a few istances)
 *   -T t      - thread count, minimal 300
 *  </pre>
 */

public class Clear
{
  /**
   * Task context handed to IoCap and Sem; runmt is true only when setParms had to create it, and
   * only then does run end it.
   */
  Mt     iMt          = null;
  boolean runmt       = false;

  boolean verbose     = false;
  boolean recursive   = false;
  boolean subdirs     = false;
  boolean hour        = false;
  boolean week        = false;
  /**
   * When true (the default), step 3 removes only empty dated directories; -s with "a" as its
   * second value sets it false so old entries are deleted by name filter instead.
   */
  boolean subarc      = true;
  /**
   * Set by -l when its path has a directory part; enables the once-per-period check against the
   * time file ldir+dfile.
   */
  boolean log         = false;
  boolean lshr        = false;
  /**
   * Set by -r d and -r f; either one turns each pass into a plain recursive removal that skips all
   * date, log and age handling.
   */
  boolean rmdirs      = false;
  boolean rmfiles     = false;

  boolean sysout      = false;

  /**
   * Count from the second part of -L, passed to Sem.startSem.
   */
  int     semc        = 0;
  /**
   * Thread count from -T, never below 300.
   */
  int     thc         = 400;
  /**
   * Minutes between passes when -c is given, at least 5.
   */
  int     min         = 15;

  String  path        = "";
  String  file        = "";
  /**
   * Name pattern from the name part of -f, matched with NameFilter; stays "*" when -f has no name
   * part.
   */
  String  filter      = "*";
  String  dfile       = "clear.dat";
  String  ldir        = "";
  String  stop        = "";
  /**
   * Prefix of dated subfolder names; -s with third value "all" makes it empty.
   */
  String  pre         = "c";

  String  iodir       = "";
  String  ionm        = "";
  String  lshr_file   = "";

  /**
   * Age limit in days for deletion (-d, at least 1); rdays below is the age limit for moving files
   * into dated folders (-r with a number).
   */
  int     fdays       = 0;
  int     rdays       = 0;
  /**
   * Set by -c; without it the main loop runs exactly one pass.
   */
  boolean cont        = false;

  Util    iUtil       = new Util();
  Txt     tX          = new Txt();
  EdiMbg  eMbg        = new EdiMbg();
  Io      iO          = new Io();

 /**
  * create class
  */
  public Clear() { }

 /**
  * create class from Multitask
  *
  * @param p name name=val
  * @param m Mt
  *
  */
  public Clear(String[] p, Mt m)
  {
    // Stored before setParms so setParms does not create its own Mt; runmt then stays false and
    // the caller keeps ending its own Mt.
    iMt=m;
    if (!setParms(p)) return;
    run();
  }

 /**
  *
  * check files time and clear in subdirectories.
  * @param args - arguments/parameters
  */

  public static void main(String args[])
  {
    Clear       iRC = new Clear();

    // Nothing runs when the options are rejected; setParms has already printed the reason or the
    // usage line.
    if (!iRC.setParms(args)) return;
    iRC.run();
  }

  public void run()
  {

   // semafor lock
    Sem iSem = new Sem();

   // std out err
    IoCap outc=null;
    IoCap oute=null;
    if (sysout)
    {
      outc   = new IoCap();
      oute   = new IoCap();

      // Standard output is captured under ionm and standard error under ionm with "e" appended,
      // both in iodir; both are stopped after the loop.
      outc.startOutByteArray(iodir,ionm,false,false,null,iMt);
      oute.startOutByteArray(iodir,ionm+"e",true,false,null,iMt);
    }

   // lock sempafor
    if (lshr)
    {
      iSem.startSem(lshr_file, iMt, semc);
    }

    try
    {
      if (lshr)
      {
        // Waits 100 ms, then up to 20 more rounds of 2 s (about 40 s) while the semaphore still
        // reports waiting, before asking whether the lock was obtained.
        Thread.sleep(100L);
        for (int ii=0; iSem.isSleep() && ii<20; ii++)
        {
          try { Thread.sleep(2000L); } catch (Exception e) {}
        }
      }
    } catch (Exception e){}

    boolean lshrok = true;
    // If the lock was not obtained the loop never runs and the method only releases the semaphore,
    // captures and Mt.
    if (lshr) lshrok = iSem.isSem();

    NameFilter flt = new NameFilter();
    boolean notend = true;
    boolean lstop  = false;

    while (notend && lshrok)
    {
      try
      {
        // With -c cont is true and the loop repeats; otherwise this pass is the last.
        notend = cont;

        // The boolean tells rmRecursive whether directories are removed as well as files.
        if (rmfiles || rmdirs)
        {
          if (verbose)
          {
            iUtil.rmRecursive(path,file,rmdirs,tX);
          }
          else
          {
            iUtil.rmRecursive(path,file,rmdirs);
          }
        }
        else
        {
          // The date pattern defines the period: a day by default, a week with -s w, an hour with
          // -s h; it names dated folders and decides whether a logged run already happened in this
          // period.
          String dfrmt = "yyMMdd";
          if (week) dfrmt="yyMM_W";
          if (hour) dfrmt="yyMMddHH";

          try
          {
            // Stays 1 unless the time file shows a run in the current period; 0 skips all three
            // steps.
            int ihour=  1;
            String df1 = ldir+dfile;
            long ll=0L;
            try
            {
              if (log)
              {
                File f1 = new File(df1);
                if (f1.isFile())
                {
                  Vector vv = new Vector();
                  iO.readInputFile(df1,vv);
                  if (vv.size()>0)
                  {
                    String sl=(String)vv.elementAt(0);
                    if (sl.length()>0)
                    {
                      // The time file's first line holds seconds since the epoch; any read or
                      // parse failure leaves ll at 0, so the period compare differs and the pass
                      // runs.
                      ll = new Long(sl).longValue();
                    }
                  }
                }
              }
            } catch (Exception e) {}


            Rfile   rf  = new Rfile();
            RandomAccessFile raf=null;
            try
            {
              if (log)
              {
                long now = (new Date()).getTime();
                String ss = eMbg.getDate(now,dfrmt);
                String sl = eMbg.getDate(ll*1000L,dfrmt);
                // Example: with yyMMddHH, a logged run earlier in the same hour formats to the
                // same string, so this pass is skipped; in the next hour the strings differ, the
                // pass runs and the new time is written in seconds.
                if (!ss.equals(sl))
                {
                  raf = rf.getRaf(df1,true);
                  raf.writeBytes(new Long(now/1000L).toString()+"\r\n");
                }
                else
                {
                 // this period already was counted
                  ihour=0;
                }
              }
            } catch (Exception e) {}

            if (raf!=null) rf.closeRfile(raf,df1);

            // An existing stop file here skips all steps; it is rechecked between batches below.
            if (stop.length()>0)
            {
              File f = new File(stop);
              if (f.isFile()) lstop=true;
            }

            if (ihour!=0 && !lstop)
            {
              //	1. 	Separate files in subdirectories
              if (subdirs)
              {
                //get old file list to dated directories
                String df3 = ldir+"clear_"+dfile+"_"+Long.toString(System.currentTimeMillis())+"_ebcx";
                // rdays goes in the second slot of the age array getFiles uses; the resulting name
                // list is written to df3, whose name carries the current milliseconds so each pass
                // gets its own list file.
                int rr[] = {-1,rdays,-1,-1};
                boolean bb[] = {true,false,false,false};
                //  get file list
                String[]  sea   = {this.filter, df3, null};
                String[]  dfl   = {"_ebcx"};
                iUtil.getFiles(path,sea,dfl,rr,bb,null);

                // No list file means getFiles found nothing to move.
                if (new File(df3).isFile())
                {
                  Thread.sleep(2000L);
                  IoFile  iof = null;
                  try
                  {
                    long[]  offl= iO.getOffL(df3);
                    iof= iO.openIoFile(df3);
                    String  sl=  null;
                    int med=0;
                    while ((sl=iO.readLineFile(iof,offl)) != null)
                    {
                      if (sl.length()>0)
                      {
                        File f = new File(path+sl);
                        long ltm = f.lastModified();
                        String sdt = eMbg.getDate(ltm,dfrmt);
                        // The folder is pre plus the file's own modification time in the period
                        // pattern, so with pre "c" and the default pattern a file lands in
                        // path+"c"+its yyMMdd; mkdirs returns the folder path used for the rename.
                        String df4 = iUtil.mkdirs(path+pre+sdt);
                        // move to dated subdirectory
                        iUtil.renameFile(new File(path+sl),df4+sl);
                      }
                      // Every 402 lines (med counts 0 to 401) the loop pauses 50 ms and checks the
                      // stop file; an existing stop file ends the step and sets lstop so later
                      // steps are skipped too.
                      if (med++ > 400) { med=0; Thread.sleep(50L); if (stop.length()>0 && new File(stop).isFile()) { lstop=true; break;}}
                    } // read files
                  } catch (Exception e) {}
                  if (iof!=null) iof.close();
                  // The list file is removed whether or not the loop finished.
                  iUtil.rmFile(new File(df3));
                }

              }

              //	2. 	Delete files older than fdays
              if (!recursive && !lstop)
              {
                //get old files by days
                String df2 = ldir+"clear_"+dfile+"_"+Long.toString(System.currentTimeMillis())+"_ebcx";
                int rr[] = {-1,fdays,-1,-1};
                boolean bb[] = {true,false,false,false};
                //  get file list
                String[]  sea   = {this.filter, df2, null};
                String[]  dfl   = {"_ebcx"};
                iUtil.getFiles(path,sea,dfl,rr,bb,null);

                if (new File(df2).isFile())
                {
                  IoFile  iof = null;
                  try
                  {
                    long[]  offl= iO.getOffL(df2);
                    iof= iO.openIoFile(df2);
                    String  sl=  null;
                    int med=0;
                    while ((sl=iO.readLineFile(iof,offl)) != null)
                    {
                      if (sl.length()>0)
                      {

                        if (verbose)
                        {
                          File f = new File(path+sl);
                          long ltm = f.lastModified();
                          String sdt = eMbg.getDate(ltm,"MM/dd/yyyy HH:mm");
                          tX.text("rm1 "+sdt+" "+path+sl,true,null);
                        }
                        iUtil.rmFile(new File(path+sl));
                      }
                      if (med++ > 400) { med=0; Thread.sleep(50L);  if (stop.length()>0 && new File(stop).isFile()) { lstop=true; break;}}
                    } // read files
                  } catch (Exception e) {}
                  if (iof!=null) iof.close();
                  iUtil.rmFile(new File(df2));
                }
              } // delete old files by days

              if (recursive && !lstop)
              {
                BufferedReader dr=null;
                InputStreamReader ir=null;
                FileOutputStream fo=null;
                BufferedOutputStream bo=null;
                String df=null;

                try
                {
                  // List file for the recursive scan, unique per pass through the current
                  // milliseconds.
                  df = ldir+"clear_"+Long.toString(System.currentTimeMillis())+"_lst_ebcx";
                  fo = new FileOutputStream(df);
                  bo = new BufferedOutputStream(fo);

                  //get old file list
                  String[] eos = {"_ebcx","_idx","_vct","_plst","_rename"};
                  String[] skd = {"properties","jbin","java","bin","svc","xmc","Eforward"};

                  // Writes the paths of entries older than fdays below path into bo; eos and skd
                  // are handed to the scan as name endings and directory names.
                  iUtil.getFilesRecursive(path,true,false,bo,ldir, 0,null,fdays,eos,skd);

                  // Streams are closed before the file is read back so every buffered line is on
                  // disk.
                  try { bo.close(); } catch (Exception e)   {}
                  try { fo.close(); } catch (Exception e)   {}

                  ir = new FileReader(df);
                  dr = new BufferedReader(ir, 16384);

                  String sl=null;

                  int med=0;
                  while ((sl=dr.readLine()) != null)
                  {
                    if (sl.length()>0)
                    {
                      iUtil.separatePath(sl);
                      // The filter is applied here, after the scan, to the name part only, which
                      // separatePath leaves in iUtil.fileName.
                      if (flt.match(iUtil.fileName,filter,false))
                      {

                        if (verbose)
                        {
                          File f = new File(sl);
                          long ltm = f.lastModified();
                          String sdt = eMbg.getDate(ltm,"MM/dd/yyyy HH:mm");
                          tX.text("rm2 "+sdt+" "+sl,true,null);
                        }
                        iUtil.rmFile(new File(sl));
                        // Here only matching entries count toward the batch of 402.
                        if (med++ > 400) { med=0; Thread.sleep(50L); if (stop.length()>0 && new File(stop).isFile()) { lstop=true; break;}}
                      }
                    }
                  } // read files
                } catch (Exception e) {}

                try { dr.close(); } catch (Exception e)   {}
                try { ir.close(); } catch (Exception e)   {}

                if (df!=null) iUtil.rmFile(new File(df));
              }

              //	3. 	Delete temp directories from subdirectories
              if (subdirs && recursive && !lstop)
              {
                BufferedReader dr=null;
                InputStreamReader ir=null;
                FileOutputStream fo=null;
                BufferedOutputStream bo=null;
                String df=null;

                try
                {
                  df = ldir+"clear_"+Long.toString(System.currentTimeMillis())+"_lst_ebcx";
                  fo = new FileOutputStream(df);
                  bo = new BufferedOutputStream(fo);

                  //get old file list to delete directories
                  String[] eos = {"_ebcx","_idx","_vct","_plst","_rename"};
                  String[] skd = {"properties","jbin","java","bin","svc","xmc","Eforward"};

                  iUtil.getFilesRecursive(path,false,true,bo,ldir, 0,null,fdays,eos,skd);

                  try { bo.close(); } catch (Exception e)   {}
                  try { fo.close(); } catch (Exception e)   {}

                  ir = new FileReader(df);
                  dr = new BufferedReader(ir, 16384);

                  String sl=null;
                  // Age limit in milliseconds; for fdays=3 this is 3*24*3600*1000 = 259,200,000.
                  long lmds = fdays * 24L * 3600L * 1000L;
                  long ltmf = System.currentTimeMillis();

                  int med=0;
                  while ((sl=dr.readLine()) != null)
                  {
                    if (sl.length()>0)
                    {
                      File f = new File(sl);
                      long ltm = f.lastModified();

                      String sde="";
                      boolean lspre=false;
                      boolean lfld=false;
                      boolean lemp=false;
                      String ps = File.separator;
                      if (new File(sl).isDirectory())
                      {
                        // Takes the first path component below path; for path /data/ and entry
                        // /data/cDATE/x, sde becomes cDATE, and with pre "c" the rest DATE is
                        // parsed with the period pattern.
                        sde=sl.substring(path.length(),sl.length());
                        int inn = sde.indexOf(ps);
                        if (inn>0) sde=sde.substring(0,inn);
                        String pre2="";
                        // With pre empty (-s ,,all) pre2 is empty too, so every first-level
                        // directory is treated as dated.
                        if (sde.length()>0 && sde.length()>=pre.length()) pre2=sde.substring(0,pre.length());
                        if (pre2.equals(pre))
                        {
                         // prefix date
                          String sd1 = sde.substring(pre.length(),sde.length());
                          long ldt = eMbg.getDateLong(sd1,dfrmt);
                          long ltm1 = System.currentTimeMillis();

                          // A folder counts as dated only when its name parses to a positive time
                          // older than fdays; its contents are then counted, and it is empty when
                          // the first or third count is zero.
                          if (ldt>0 && ldt<(ltm1-(fdays * 24L * 3600L * 1000L)))
                          {
                            lspre = true;
                            lfld = true;

                           // get total files
                            long[] lrr = {0L, 0L, 0L};
                            iUtil.getFilesCounts(sl,"*",lrr);
                            if (lrr[0]==0L || lrr[2]==0L) lemp=true;
                          }
                        }
                      }


                      // Removes when the entry changed more than fdays ago, or when it is an old
                      // dated folder that is empty; a lastModified of 0 never satisfies the age
                      // part.
                      if ((ltmf>ltm && ltm >0 && (ltmf-ltm)>lmds) || (lfld && lemp) )
                      {
                       // remove empty dated directory
                        if (subarc && (new File(sl).isDirectory()))
                        {
                          if (lemp)
                          {
                            if (verbose)
                            {
                              long ltm1 = f.lastModified();
                              String sdt = eMbg.getDate(ltm1,"MM/dd/yyyy HH:mm");
                              tX.text("rd1 "+sdt+" "+sl,true,null);
                            }


                            File f1 = new File(sl+"xxxxx");
                            // File.delete removes a directory only if it is empty.
                            f1.getParentFile().delete();
                          }
                        }
                        else
                        {
                          // Without subarc, dated folders are left alone here and other entries
                          // are deleted when their name matches the filter; File.delete fails on a
                          // non-empty directory.
                          if (!lspre)
                          {

                            iUtil.separatePath(sl);
                            if (flt.match(iUtil.fileName,filter,false))
                            {

                              if (verbose)
                              {
                                long ltm1 = f.lastModified();
                                String sdt = eMbg.getDate(ltm1,"MM/dd/yyyy HH:mm");
                                tX.text("rd2 "+sdt+" "+sl,true,null);
                              }
                              File f1 = new File(sl);
                              f1.delete();
                            }
                          }
                        }
                      }
                      if (med++ > 400) { med=0; Thread.sleep(50L); if (stop.length()>0 && new File(stop).isFile()) { lstop=true; break;}}
                    }
                  } // read files
                } catch (Exception e) {}

                try { dr.close(); } catch (Exception e)   {}
                try { ir.close(); } catch (Exception e)   {}

                if (df!=null) iUtil.rmFile(new File(df));
              }
            }
          } catch (Exception e)
          {
            tX.text("clear:"+e.toString(),true,null);
          }
        }

        // Waits min*2 rounds described as 30 seconds each (30 rounds for the default 15 minutes)
        // and ends the JVM through System.exit as soon as checkStop reports the stop file.
        if (cont)
        {
          for (int ii=0; ii<min*2; ii++)
          {
           //sleep 30sec
            if (iUtil.checkStop(stop, 25, true)) System.exit(0);
          }
        }
      } catch (Exception e)
      {
        // An unexpected error in a pass waits one minute before the next pass, if one is due.
        try { if (notend) Thread.sleep(60000L); } catch (Exception e1) {}
      }
    }

   // stop semafor
    if (lshr)
    {
      iSem.stopSem();
    }

    if (sysout)
    {
      outc.stopOut();
      oute.stopOut();
    }

    // Ends the Mt only when this instance created it.
    if (runmt) iMt.end();
  }

  /**
   * Parses options into fields; returns true only when -f and -d are given, -d is at least 1 and
   * the directory of -f exists, while an unknown option prints the usage line and returns false.
   */
  public boolean setParms(String[] pp)
  {
    // getParms returns option letters and values in alternating slots (Character, then String), so
    // both loops advance ii twice; null means no usable options.
    Vector      pv  = new Parameters(iUtil).getParms(pp);
    boolean     ret = false;

    boolean displaypath = false;
    // Resets most option fields to defaults; stop starts as "xxxx", which run then checks as a
    // file path.
    verbose     = false;
    recursive   = false;
    subdirs     = false;
    hour        = false;
    week        = false;
    subarc      = true;
    log         = false;
    min         = 15;
    path        = "";
    file        = "";
    dfile       = "clear.dat";
    ldir        = "";
    stop        = "xxxx";
    fdays       = 0;
    rdays       = 0;
    pre         = "c";

    String pstr1 = "usage: -f{file} -d{dayes} -l{clear_dat_path} "+
                   "[-c{loop minutes}] [-r{recursive}] [-s{subdirs}]";

    if (pv==null)
    {
      tX.text(pstr1,true,null);
      return(ret);
    }

   // lock and thread options first
    for (int ii=0; ii<pv.size(); ii++)
    {
      char cx = ((Character)pv.elementAt(ii++)).charValue();
      String pstr = ((String)pv.elementAt(ii));
      switch (cx)
      {
        // -L takes path,count; the lock file's directory is created and lshr is set only when the
        // path has a directory part.
        case 'L' : String[] prl = iUtil.stringToArray(pstr,',',2,true);
                   String s3 = iUtil.setPath(prl[0]);
                   String s5 = iUtil.setPath(s3);
                   iUtil.separatePath(s5);
                   String lpath= iUtil.filePath;
                   String lname= iUtil.fileName;
                   if (lpath.length()>0)
                   {
                     lshr_file = iUtil.mkdirs(lpath);
                     lshr_file = lshr_file+lname;
                     lshr=true;
                   }
                   semc = iUtil.getInt(prl[1]);
                   break;
        case 'T' : thc = iUtil.getInt(pstr);
                   if (thc<300) thc=300;
                   break;
        default: break;
      }
    }

    // Without an Mt from the caller one is created here, and run ends it.
    if (iMt==null)
    {
      iMt= new Mt();
      runmt = true;
    }

    for (int ii=0; ii<pv.size(); ii++)
    {
      char cx = ((Character)pv.elementAt(ii++)).charValue();
      String pstr = ((String)pv.elementAt(ii));
      switch (cx)
      {
        case 'L' :
        case 'T' : break;
        // A non-numeric -d falls back to 5 days; anything below 1 becomes 1.
        case 'd' : try { fdays = iUtil.getInt(pstr);} catch (NumberFormatException e) { tX.text("clear -d:"+e.toString(),true,null); fdays=5;}
                   if (fdays<1) fdays=1;
                   break;
        case 'c' : cont=true;
                   // -c enables looping; a bad number gives 15 minutes and values below 5 become
                   // 5.
                   try        { min = (new Integer(pstr)).intValue(); }
                   catch (NumberFormatException e) { min = 15;}
                   if (min<5) min=5;
                   break;
        // -u path/name: the directory is created and the name, if any, becomes the capture file
        // name.
        case 'u' : sysout=true;
                   iodir = iUtil.setPath(pstr);
                   iUtil.separatePath(iodir);
                   String upath = iUtil.filePath;
                   String uname = iUtil.fileName;
                   iodir= iUtil.mkdirs(upath);
                   if (uname.length()>0) ionm=uname;
                   break;
        case 'f' : file=iUtil.setPath(pstr);
                   iUtil.separatePath(file);
                   String fpath=iUtil.filePath;
                   String fname=iUtil.fileName;
                   if (fname.length()>0) filter=fname;
                   if (fpath.length()>0) file=iUtil.mkdirs(fpath)+fname;
                   break;
        // -l sets log only when the path has a directory part; its name part later becomes dfile.
        case 'l' : ldir=iUtil.setPath(pstr);
                   iUtil.separatePath(ldir);
                   String dpath=iUtil.filePath;
                   String dname=iUtil.fileName;
                   if (dpath.length()>0)
                   {
                     ldir = iUtil.mkdirs(dpath)+dname;
                     log=true;
                   }
                   break;
        case 'q' : stop=iUtil.setPath(pstr);
                   File st = new File(stop);
                   // A stop file left from an earlier run is deleted so it does not stop this one
                   // at once.
                   if (st.isFile()) iUtil.rmFile(st);
                   break;
        // -r always sets recursive; f and d choose plain recursive removal, any other value is
        // read as rdays (1 if not numeric).
        case 'r' : recursive=true;
                   if (pstr.length()>0)
                   {
                     if (pstr.equals("f")) rmfiles=true;
                     else
                     {
                       if (pstr.equals("d")) rmdirs=true;
                       else
                       {
                         try { rdays = iUtil.getInt(pstr); }
                         catch (NumberFormatException e) { rdays = 1;}
                       }
                     }
                   }
                   break;
        case 's' :
                   subdirs=true;
                   // -s period,mode,prefix: w for weekly or h for hourly folders, "a" to clear
                   // subarc, and a folder prefix where "all" means none.
                   String[] pss = iUtil.stringToArray(pstr,',',3,true);
                   if (pss[0].length()>0)
                   {
                    // h=hour, w=week
                     if (pss[0].equals("w")) week=true;
                   }

                   if (pss[0].length()>0)
                   {
                     if (pss[0].equals("h")) hour=true;
                   }

                   if (pss[1].length()>0)
                   {
                     if (pss[1].equals("a")) subarc=false;
                   }

                   if (pss[2].length()>0)
                   {
                     pre= pss[2];
                     if (pss[2].equals("all")) pre="";
                   }

                   break;
        // Verbose logging only for -v9; any -v prints the resolved path.
        case 'v' : int iv1 = iUtil.getInt(pstr);
                   if (iv1==9)  verbose=true;
                   displaypath=true;
                   break;
        default: tX.text(pstr1,true,null);
                 return(ret);
      }
    }

    // Both -f and a day count are required, and the path part must be an existing directory for
    // true to be returned.
    if (!file.equals("") && fdays>=1)
    {
      try
      {
        iUtil.separatePath(file);
        file=iUtil.fileName;
        path=iUtil.filePath;
        File tf = new File(path);
        if (tf.isDirectory())
        {
          if (displaypath) tX.text("Clear path :"+path+" file:"+file ,true,null);
          ret = true;
        }
        else
        {
          tX.text("error: Clear path is missing:"+path,true,null);
        }

        // Splits ldir into the directory used for list and time files and the time file name,
        // which replaces clear.dat when given.
        if (log)
        {
          iUtil.separatePath(ldir);
          ldir= iUtil.filePath;
          if (iUtil.fileName.length()>0) dfile=iUtil.fileName;
        }
      } catch (Exception e)
      {
        tX.text("Clear.setParms"+e.toString(),true,null);
      }
    }
    else tX.text(pstr1,true,null);

    return(ret);
  }

}
