/*
 * Packs files matching a path pattern into pack files, unpacks pack files into a destination
 * directory, or moves a recursive list of files in two steps. setParms must run first: it parses
 * the flags into the instance fields, creates the needed directories, picks the sequence file and
 * starts the sequence on iO and eMbg. The constructor and main then dispatch on the unpack and
 * islist flags to unPack, mvList or writePack. Many steps call iUtil.separatePath and then read
 * iUtil.filePath and iUtil.fileName, so those fields must be read right after each call, before
 * the next separatePath overwrites them.
 */
package brinevik.bin;

import eforward.util.Ascii;
import eforward.util.Copy;
import eforward.util.EdiMbg;
import eforward.util.FileVect;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.IoFile;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Rfile;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class Pack implements Ascii {
    /**
     * Either the Mt handed to the constructor or one created by setParms. runmt is true only in
     * the second case, and then whichever action runs calls iMt.end() when it finishes.
     */
    Mt iMt=null;
    boolean runmt=false;
    /**
     * Cleared by "-mv,{file}", so mapped files are moved to their destination directories instead
     * of being packed.
     */
    boolean pack=true;
    boolean unpack=false;
    boolean islist=false;
    boolean isarc=false;
    boolean verbose=false;
    boolean sysout=false;
    boolean comp=false;
    boolean lck=true;
    boolean write=false;
    String propdir="";
    String pseq="pack.seq";
    String orig=null;
    String dest=null;
    String file=null;
    String arc=null;
    String path=null;
    String log=null;
    /**
     * split holds the text after the first comma of -f. setParms cuts it to a file name and sets
     * splitp to its directory. If that directory is empty, split is set back to null.
     */
    String split=null;
    String splitp=null;
    String mvedi=null;
    String list=null;
    String iodir="";
    String ionm="";
    String[] notdir=null;
    String subarc="";
    /**
     * Maximum number of files per pack in writePack's mapped branch. Defaults to 50 and is set by
     * the first field of -c.
     */
    int cnt=50;
    /**
     * Delay in seconds from -i. mvList pauses for it, the mapped branch of writePack waits up to
     * it for each file, and a value of 0 makes that branch clear empty files first.
     */
    int sec=4;
    int max=0;
    /**
     * Alias list read from the -A trans file. iUtil.setClistc turns it into the table that tranDir
     * uses to translate directory names.
     */
    String clst="";
    Util iUtil=new Util();
    Txt tX=new Txt(true,50);
    Io iO=new Io();
    EdiMbg eMbg=null;

    public Pack() { }
    /**
     * Because iMt is set before setParms runs, runmt stays false, so the caller's Mt is never
     * ended here.
     */
    public Pack(String[] args,Mt pMt) {
        iMt=pMt;
        if (!setParms(args)) { return; }
        if (unpack) {
            unPack();
        } else if (islist) {
            mvList();
        } else {
            writePack();
        }
    }
    /**
     * Runs with no shared Mt, so setParms creates one and sets runmt, and the chosen action ends
     * it.
     */
    public static void main(String[] args) {
        Pack pk=new Pack();
        if (!pk.setParms(args)) { return; }
        if (pk.unpack) {
            pk.unPack();
        } else if (pk.islist) {
            pk.mvList();
        } else {
            pk.writePack();
        }
    }
    /**
     * Writes a recursive listing of the -f directory into a temporary list file. Each listed path
     * that is still a regular file is optionally copied into the subarc subdirectory beside it and
     * then moved into the -k directory.
     */
    public void mvList() {
        //move a list of documents by two steps
        iUtil.separatePath(file);
        String path=iUtil.filePath;
        String[] fn=new String[2];
        iUtil.separatePath(list,fn);
        String dfile=null;
        int totfile[]=new int[1];
        totfile[0]=0;
        FileOutputStream fw=null;
        BufferedOutputStream bfw=null;
        try {
            // The list file name carries the current millisecond time, so separate runs in the
            // same propdir get distinct names.
            dfile=propdir+"mv_" + Long.toString(System.currentTimeMillis()) + "_a_dlst";
            fw=new FileOutputStream(dfile);
            bfw=new BufferedOutputStream(fw);
            String[] suffixes=null;
            int strip=0;
            String[] exclude=new String[] {"_ebcx","_idx0","_vct0","_idx1","_vct1","_plst","_rename"};
            iUtil.getFilesRecursive(path,false,false,bfw,propdir,0,suffixes,strip,exclude,notdir);
        } catch (Exception e) { System.out.println("Pack list e: " + e); }
        try {
            bfw.close();
        } catch (Exception e) { }
        try {
            fw.close();
        } catch (Exception e) { }
        Io iO=new Io();
        FileVect iVct=new FileVect(true,5000);
        // Column 0 of this file-backed vector receives one listed path per row.
        iVct.open(dfile+"_tmp", 2);
        iO.readFile(dfile,iVct,0,0);
        if (iVct.size(0) > 0) {
            if (sec > 0) {
                //pause if dat was just created
                iUtil.pause(sec);
            }
            String fnme;
            String tmppath;
            String tmpfile;
            for (int i=0;i<iVct.size(0);i++) {
                fnme=iVct.readString(i,0).trim();
                // Rows that no longer name a regular file, for example files already moved or
                // directories, are skipped.
                if ((new File(fnme)).isFile()) {
                    //create prc in new path but do not change dat
                    iUtil.separatePath(fnme,fn);
                    tmppath=fn[0];
                    tmpfile=fn[1];
                    // The archive copy goes into a subdirectory of the file's own directory. For
                    // example, /in/a.txt with subarc "arc" is copied to /in/arc/a.txt before the
                    // move.
                    if (isarc) {
                        tmppath=iUtil.setPath(tmppath+subarc+"/");
                        try {
                           tmppath=iUtil.mkdirs(tmppath); 
                        } catch (Exception e) { }
                        iUtil.copyFile(fnme,tmppath+tmpfile);
                    }
                    //move file after creating prc; one whose name is already there waits
                    if (!(new File(this.path+tmpfile)).exists()) iUtil.moveFile(fnme,this.path+tmpfile);
                }
            }
        }
        // Drops the vector and deletes the list file, so neither is left behind in propdir.
        iVct.clear();
        iUtil.rmFile(new File(dfile));
    }
    /**
     * Returns true when -f holds a '*' pattern that is not an existing file, or when -k names an
     * existing directory. It returns false when that -k check or the -j archive check fails. It
     * returns false when usage is printed because of no arguments, an unknown flag or an empty -f.
     */
    public boolean setParms(String[] args) {
        Parameters iParm=new Parameters(iUtil);
        //pass the arguments into the util parameters
        Vector parms=iParm.getParms(args);
        boolean ret=false;
        verbose=false;
        comp=false;
        String basepath="";
        String propd="properties";
        log="";
        orig="";
        dest="";
        file="";
        arc="";
        path="";
        cnt=50;
        sec=4;
        String m="";
        m+="usage pack: -f{file} -k{destination path} [-j{archive path}] [-o{orig}] [-d{dest}]\n";
        m+="[-b{base,[properties_dir],[seqfile]}] [-z(compress)] [-w(writeable)]\n";
        m+="[-i[delay]] [-c{count,maxlen}] [-l{logfile}] [-me,{trans file}(see trans.template)]\n";
        m+="unpack: -f{file} -k{destination path} [-j{archive path}] -i[delay] -u(unpack)\n";
        // A null result means no usable arguments, so only the usage text is printed.
        if (parms==null) {
            tX.text(m,true,null);
            return ret;
        }
        if (iMt==null) {
            iMt=new Mt();
            runmt=true;
        }
        eMbg=new EdiMbg();
        String[][] clstc=new String[1][];
        clstc[0]=new String[0];
        int i=0;
        char cmd=' ';
        String s=null;
        // The first pass looks only for -A, so that clstc is filled before the second pass calls
        // tranDir, whatever the argument order. Setting i to the end after the first -A means only
        // the first one counts.
        while (i < parms.size()) {
            //the parms is returned as char, string; char, string...
            cmd=((Character)parms.elementAt(i++)).charValue();
            s=(String)parms.elementAt(i++);
            switch (cmd) {
              case 'A': //autocreate
                  // For example, "-Acust,/t/trans" gives autoc "cust" and trn "/t/trans". A trn
                  // that is not a regular file leaves clstc empty.
                  String[] fx=iUtil.stringToArray(s,',',2,true);
                  String autoc=fx[0];
                  String trn=fx[1];
                  if (trn.length() > 0) {
                      File ffx=new File(trn);
                      if (ffx.isFile()) {
                          int pid=iMt.setTrans(trn);
                          clst=iMt.getTransLstC(pid,"alias",autoc);
                          clstc[0]=new Copy().arrayCopy(iUtil.setClistc(clst));
                          iMt.closeTrans(pid);
                          fx=null;
                          ffx=null;
                      }
                  }
                  i=parms.size();
                  break;
            }
        }
        i=0;
        while (i < parms.size()) {
            //the parms is returned as char, string; char, string...
            cmd=((Character)parms.elementAt(i++)).charValue();
            s=(String)parms.elementAt(i++);
            switch (cmd) {
              case 'A': break;
              case 'c': 
                  //count and max length
                  cnt=50;
                  String[] fx=iUtil.stringToArray(s,',',2,true);
                  try {
                      if (fx[0].length() > 0) {
                          cnt=iUtil.getInt(fx[0]);
                      }
                  } catch (Exception e) {
                      cnt=50;
                  }
                  try {
                      if (fx[1].trim().length() > 0) {
                          max=iUtil.getInt(fx[1].trim());
                      }
                  } catch (Exception e) {
                      max=0;
                  }
                  break;
              case 'L':
                 islist=true;
                 // For example, "-Llst,tmp,old" sets list to "lst" and notdir to {"tmp","old"}.
                 // mvList passes notdir to the recursive listing.
                 fx=iUtil.stringToArray(s,',',1,true);
                 list=fx[0];
                 if (fx.length > 1) {
                     Copy c=new Copy();
                     notdir=c.arrayCopy(fx,1,fx.length-1);
                 }
                 break;
              case 'u': unpack=true; break;
              case 'i': sec=iUtil.getInt(s); break;
              case 'f': 
                  file=s;
                  int comma=s.indexOf(",");
                  if (comma > 0) {
                      file=s.substring(0,comma).trim();
					  split=s.substring(comma+1,s.length()).trim();
                  }
                  file=iUtil.setPath(file);
                  iUtil.separatePath(file);
                  String fpath=iUtil.filePath;
                  String filenm=iUtil.fileName;
                  // Only the directory part is alias-translated and created. The file name or
                  // pattern is kept as given.
                  if (fpath.length() > 0) {
                      fpath=iUtil.tranDir(fpath,clstc);
                      fpath=iUtil.mkdirs(fpath);
                      file=fpath+filenm;
                  }
                  break;
			  // -U turns on output capture. unPack and writePack start two IoCap captures in
			  // iodir, named ionm and ionm+"e".
			  case 'U':
				sysout=true;
				iodir=iUtil.setPath(s);
				iUtil.separatePath(iodir);
				iodir=iUtil.filePath;
				if (iUtil.fileName.length() > 0) {
					ionm=iUtil.fileName;
				}
				iodir=iUtil.mkdirs(iodir);
				break;
              case 'S':
                fx=iUtil.stringToArray(s,',',1,true);
                if (fx[0].length() > 0) {
                    this.isarc=true;
                    this.subarc=fx[0];
                }
                break;
              case 'z': comp=true; break;
              case 'w': write=true; break;
              case 'b':
                  // The value is base,properties dir,sequence file. An empty second field still
                  // creates basepath/properties, and propd keeps its default "properties".
                  fx=iUtil.stringToArray(s,',',3,true);
                  fx[0]=iUtil.setPath(fx[0]);
                  basepath=fx[0];
                  basepath=iUtil.mkdirs(basepath);
                  if (fx[1].length() > 0) {
                      //if the properties subdir is on basepath just set
                      //the propdir name
                      propd=fx[1];
                      iUtil.mkdirs(basepath+propd);
                  } else {
                      iUtil.mkdirs(basepath+"properties");
                  }
                  if (fx[2].length() > 0) {
                      //allow open a special sequence file
                      //never lock this
                      pseq=fx[2];
                      lck=false;
                  }
                  break;
              case 'j': 
                // The archive path is translated through the aliases, normalised and created. It
                // is checked again after the loop.
                arc=iUtil.tranDir(s,clstc); 
                arc=iUtil.setPath(arc);
                arc=iUtil.mkdirs(arc);
                break;
              case 'k': 
                path=iUtil.tranDir(s,clstc); 
                path=iUtil.setPath(path);
                path=iUtil.mkdirs(path);
                break;
              case 'o': 
                orig=s;
                break;
              case 'd': 
                dest=s;
                break;               
              case 'm': 
                // For example, "-mv,/maps/f" sets mvedi to the translated /maps/f and clears pack.
                // A value with a single field sets nothing.
                String mpath="";
				fx=iUtil.stringToArray(s,',',1,true);
                if (fx.length > 1) {
					mvedi=iUtil.setPath(fx[1]);
					iUtil.separatePath(mvedi);
					mpath=iUtil.filePath;
					filenm=iUtil.fileName;
					if (mpath.length() > 0) {
						mpath=iUtil.tranDir(mpath,clstc);
						mpath=iUtil.mkdirs(mpath);
						mvedi=mpath+filenm;
					}
	                if (fx[0].equals("v") ) { pack=false; }
				}
                break;               
              case 'l': 
                log=iUtil.setPath(s); 
                iUtil.separatePath(log);
                String p=iUtil.filePath;
                filenm=iUtil.fileName;
                // The log directory is created, and the file name is appended to the path that
                // mkdirs returns.
                log=iUtil.mkdirs(p);
                log=log+filenm;
                break;
              case 'v': 
                verbose=true;
                break;
              default:
                // An unknown flag stops parsing at once, prints the usage text and ends the Mt
                // only if this instance created it.
                tX.text(m,true,null);
                if (runmt) { iMt.end(); }
                return ret;
            }
        }
        if (file.equals("")) {
            tX.text(m,true,null);
        } else {
            File filx=new File(file);
            try {
                if (!filx.isFile()) {
                    if (file.indexOf("*") < 0) {
                       tX.text("error: cannot find file:"+file,true,null);
                    } else {
                        ret=true;
                    }
                }
                // Adding the trailing separator makes separatePath put the whole path in filePath
                // and leave the name empty. For example, "/out" becomes "/out/" and filePath is
                // "/out/".
                if (path.length() > 0) {
                    //the path will have File.separator on the end
                    if (path.charAt(path.length()-1) != File.separatorChar ) {
                        path=path+File.separator;
                    }
                    iUtil.separatePath(path);
                    filx=new File(iUtil.filePath);
                    if (filx.isDirectory()) {
                        path=iUtil.filePath;
                        ret=true;
                    } else {
                        tX.text("error: path is missing:"+path,true,null);
                    }
                }
            } catch (Exception e) {
                    tX.text(e.toString(),true,null);
            }
        }
        // The split target becomes a file name in splitp, created with aliases applied. An empty
        // directory part disables split.
        if (this.split!=null) {
            iUtil.separatePath(iUtil.setPath(split));
            split=iUtil.fileName;
            splitp=iUtil.filePath;
            if (splitp.length() > 0) {
                splitp=iUtil.tranDir(splitp,clstc);
                splitp=iUtil.mkdirs(splitp);
            }
            if (splitp.length()==0) {
                split=null;
            }
        }
        // The sequence file is chosen in this order: basepath+propd+pseq; then splitp/properties/
        // plus the split name; then the directory from iO.initVars; then the working directory.
        String n=null;
        if (basepath.length() > 0) {
            //no propdir in basepath; just use pseq
            if (propd.length() > 0) {
                n=iUtil.mkdirs(basepath+propd+"/");
                n=n+pseq;
            } else {
                n=iUtil.mkdirs(basepath);
                n=n+pseq+".seq";
            }
        } else {
            //if the split is on then set the properties to splitp 
            if (split!=null && split!=null) {
                n=iUtil.mkdirs(splitp+"properties/");
                n=n+split;
            } else {
                //if no basepath then use iO based path
                String s1[]=iO.initVars();
                String propsub=s1[0]+s1[1];
                if (propsub.length() > 0) {
                    n=propsub+pseq;
                } else {
                    //use the working directory for the seq
                    String cwd=iO.pwd();
                    // A working directory whose path contains "forward" or "prop" past its first
                    // character holds the sequence file directly. Otherwise a properties
                    // subdirectory is created under it.
                    int epdir=cwd.indexOf("forward");
                    int pdir=cwd.indexOf("prop");
                    if (epdir > 0 || pdir > 0) {
                        n=cwd+pseq;
                    } else {
                        n=cwd;
                        n=iUtil.mkdirs(n+"properties/");
                        n=n+pseq;
                    }
                }
            }
        }
        // Both iO and eMbg are started on the same sequence file. propdir becomes its directory,
        // and later work files such as list files, maps and outf are created there.
        if (n.length() > 0) {
            iUtil.separatePath(n);
            String sqpath=iUtil.filePath;
            String sqfile=iUtil.fileName;
            iO.initSeq(sqpath,sqfile,"");
            eMbg.initSeq(iO);
            propdir=sqpath;
        }
        // The -j path gets the same trailing-separator normalisation as -k. A missing directory
        // makes setParms return false even if the earlier checks passed.
        if (arc.length() > 0) {
            try {
                //test the archive path
                File filx=new File("a");
                //the path will have File.separator on the end
                if (arc.charAt(arc.length()-1) != File.separatorChar ) {
                    arc=arc+File.separator;
                }
                iUtil.separatePath(arc);
                filx=new File(iUtil.filePath);
                if (filx.isDirectory()) {
                    arc=iUtil.filePath;
                } else {
                    ret=false;
                    tX.text("error: archive path not found:"+arc,true,null);
                }
            } catch (Exception e) {
                    tX.text(e.toString(),true,null);
            }
        }
        // On failure, an Mt created here is ended, because none of the actions will run to end it.
        if (!ret && runmt) { iMt.end(); }
        return ret;
    }
    /**
     * For each file matching the -f pattern in its directory, iO.getPack expands the pack. Each
     * name it returns is taken from tpath+"tmp"+name and renamed into the -k path, and the pack
     * itself moves to the archive path when -j was given.
     */
    public void unPack() {
        //break extents and concatenate
        IoCap stdout=null;
        IoCap stdpk=null;
        // With -U, output goes to two IoCap captures in iodir: ionm, and ionm+"e" with a true
        // flag.
        if (this.sysout) {
	        stdout=new IoCap();
	        stdpk=new IoCap();
			stdout.startOutByteArray(iodir,ionm,false,false,null,iMt);
			stdpk.startOutByteArray(iodir,ionm +"e",true,false,null,iMt);
		}
        try {
            iUtil.separatePath(file);
            String tpath=iUtil.filePath;
            String nfile=iUtil.fileName;
            if (verbose) {
                System.out.println("up path: " + tpath);
                System.out.println("up file: " + nfile);
            }
            Vector iFile=iUtil.getFiles(tpath,nfile);
            if (verbose) {
                System.out.println("up count: " + iFile.size());
            }
            String file=null;
            String sfile=null;
            Vector iVct=null;
            for (int i=0;i<iFile.size();i++) {
                file=(String)iFile.elementAt(i);
                iVct=iO.getPack(tpath,file,tpath+"tmp","","");
                for (int j=0;j<iVct.size();j++) {
                    sfile=(String)iVct.elementAt(j);
                    iUtil.renameFile(new File(tpath+"tmp"+sfile),path+sfile);
                }
                if (arc.length() > 0) {
                    iUtil.renameFile(new File(tpath+file),arc+file);
                }
            }
        } catch (Exception e) { System.out.println("up e: " + e.toString()); }
		// The captures are stopped after the try block, so they end even when unpacking throws.
		if (this.sysout) {
			stdout.stopOut();
			stdpk.stopOut();
		}
        if (runmt) { iMt.end(); }
    }
    /**
     * Packs the files matching -f. Without -m, one setPack call covers all of them. With -m, each
     * file is matched through eMbg.getMatch, grouped by its origin^destination pair, and each
     * group is packed or moved on its own.
     */
    public void writePack() {
        //separate the path and filename from the filename parameter
        IoCap stdout=null;
        IoCap stdpk=null;
        if (this.sysout) {
	        stdout=new IoCap();
	        stdpk=new IoCap();
			stdout.startOutByteArray(iodir,ionm,false,false,null,iMt);
			stdpk.startOutByteArray(iodir,ionm +"e",true,false,null,iMt);
        }
        iUtil.separatePath(file);
        String tpath=iUtil.filePath;
        String nfile=iUtil.fileName;
        String [] par=new String[10];
        String pdir=tpath;
        // With neither -o nor -d given, both are taken from the partner fields bps[1] and bps[3]
        // of the matching files' headers. Reading stops once orig is no longer empty.
        if (orig.length()==0 && dest.length()==0) {
            pdir=this.propdir;
            // The work file name comes from the sequence, so runs sharing propdir do not collide.
            String parfile="f"+iO.getSeq(2,9);
            String makeedi=pdir+parfile+"_edi_pack";
            par=new String[] {nfile,makeedi,null};
            String[] sub=new String[]
               {"_pack","_idx","_vct","_detail"};
            int idepth[]=new int[] {0,0,-1,-1};
            boolean s[]=new boolean[] {true,false,false} ;
            iUtil.getFiles(tpath,par,sub,idepth,s,null);
            String line="";
            IoFile iFd=null;
            try {
                long[] offset=iO.getOffL(makeedi);
                iFd=iO.openIoFile(makeedi);
                while ((line=iO.readLineFile(iFd,offset))!=null && orig.length()==0) {
                    if (line.length() > 0) {
                        line=tpath+line;
                        byte[] eba=eMbg.readTop(line);
                        String[] bps=eMbg.getPartner(eba,false,false);
                        if (bps!=null && bps.length > 3) {
                            orig=bps[1];
                            dest=bps[3];
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Pack checking e: " + e);
            }
            if (iFd!=null) {
                iFd.close();
            }
            // The temporary list of matching files is always deleted after the partner scan.
            iUtil.rmFile(new File(makeedi));
        }
        // The names that setPack adds to iFile are created in tpath and are then renamed into the
        // -k path.
        if (mvedi==null) {
            par=new String[] {
                   this.file
                  ,arc
                  ,orig
                  ,dest
                  ,null
                  ,log
                  ,pdir };
            // setPack receives the delay, the per-pack count and the max value. The flags are
            // compress, true and writeable.
            int idX[]=new int[] { sec,cnt,max };
            boolean s1[]=new boolean[] { comp, true, this.write } ;
            Vector iFile=new Vector();
            iO.setPack(par,idX,s1,null,iFile);
            for (int i=0;i<iFile.size();i++) {
                String name=(String)iFile.elementAt(i);
                iUtil.renameFile(new File(tpath+name), path+name);
            }
        } else {
            //switch by extent
            String propdir=this.propdir;
            String parfile="f"+iO.getSeq(2,9);
            String makeedi=propdir+parfile+"_edi_pack";
            String[] sub=new String[]
               {"idx","vct"};
            // Clears the idx and vct companions of this run's list file before getFiles rebuilds
            // the list.
            iO.clearExt(propdir,parfile+"_edi_pack",sub);
            iUtil.separatePath(this.file);
            tpath=iUtil.filePath;
            nfile=iUtil.fileName;
            par=new String[] {nfile,makeedi,null};
            sub=new String[]
               {"_pack","_idx","_vct","_detail"};
            int idepth[]=new int[] {0,0,-1,-1};
            boolean s[]=new boolean[] {true,false,false} ;
            //with no delay clear empty files first unless unpacking
            if (sec==0 && !this.unpack) {
                iO.clearEmpty(tpath,nfile,sub);
            }
            //open the ascii file and get the map key
            iUtil.getFiles(tpath,par,sub,idepth,s,null);
            File fxx=new File(makeedi);
            FileVect iPack=null;
            
            // Nothing is matched or packed unless getFiles produced the list file.
            if (fxx.isFile()) {
                String vpack=propdir+parfile;
                // iVmap column 0 holds each file's array and column 1 holds its final name. keyMap
                // maps each orig^dest key to a group number, and pkArr keeps the first array seen
                // for each group, in group order.
                FileVect iVmap=new FileVect();
                iVmap.open(vpack,2,true);
                Hashtable keyMap=new Hashtable();
                String line="";
                String ssp[];
                Copy ac=new Copy();
                int gr=0;
                Vector pkArr=new Vector();
                try {
                    iPack=new FileVect();
                    iPack.create(propdir+parfile+"pack_"+Long.toString(System.currentTimeMillis())+"_lst_ebcx",1);
                    iO.readInputFileBytes(makeedi,iPack,0);
                    String nfle="";
                    for (int i=0;i<iPack.size(0);i++) {
                        line=new String(iPack.read(i,0));
                        nfle="";
                        if (line.length() > 0) {
                            if (sec>0) {
                                iUtil.isFileReady(tpath+line,sec);
                            }
                            // The returned array is used as [0] origin, [1] destination, [2]
                            // destination path and [7] new file name. Empty origin or destination
                            // fall back to orig and dest. A null or one-element result uses
                            // {orig,dest,path,""}.
                            par=eMbg.getMatch(tpath+line, tpath+line, mvedi, "mvedi", "mvxml", dest, iMt);
                            String[] mch=ac.arrayCopy(par);
                            par=null;
                            ssp=new String[] {orig,dest,path,""};
                            if (mch!=null && mch.length > 1) {
                                if (mch[0].length()==0) {
                                    mch[0]=orig;
                                }
                                if (mch[1].length()==0) {
                                    mch[1]=dest;
                                }
                                ssp=mch;
                                nfle=mch[7];
                            }
                            String[][] clstx=new String[1][];
                            clstx[0]=new String[0];
                            clstx[0]=new Copy().arrayCopy(iUtil.setClistc(clst));
                            // The table is rebuilt from clst for each file, and only the
                            // destination path is alias-translated.
                            ssp[2]=iUtil.tranDir(ssp[2],clstx);
                            iVmap.writeArray(ac.arrayCopy(ssp),0);

                            // A non-empty new name renames the file in tpath, and that name is
                            // recorded in place of the original.
                            if (nfle.length() > 0) {
                                iUtil.renameFile(new File(tpath+line),tpath+nfle);
                                iVmap.write(nfle,1);
                            } else {
                                iVmap.write(line,1);
                            }

                            // For example, the first key "A^B" gets group 0, a later "C^D" gets
                            // group 1, and any further "A^B" file reuses group 0.
                            if (!keyMap.containsKey(ssp[0]+"^"+ssp[1])) {
                                keyMap.put(ssp[0]+"^"+ssp[1],new Integer(gr));
                                pkArr.addElement(ac.arrayCopy(ssp));
                                gr++;
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Pack match e: " + e);
                }
                iPack.clear();
                String hpack=propdir+parfile + "h";
                FileVect iVhdr=new FileVect();
                // One column per group. Each file adds two rows to its group's column: its array,
                // then its name.
                iVhdr.open(hpack,gr, true);
                Object o=null;
                for (int i=0;i<iVmap.size(0);i++) {
                    ssp=ac.arrayCopy(iVmap.readArray(i,0));
                    String nfx=iVmap.readString(i,1);
                    gr=((java.lang.Integer)keyMap.get(ssp[0]+"^"+ssp[1])).intValue();
                    // When packing is off, each file moves straight to the directory part of its
                    // ssp[2], or to the -k path when that part is empty.
                    if (pack) {
                        iVhdr.writeArray(ssp,gr);
                        iVhdr.write(nfx,gr);
                    } else {
                        iUtil.separatePath(ssp[2]);
                        String dpath=iUtil.filePath;
                        if (dpath.length()==0) {
                            dpath=this.path;
                        }
                        iUtil.renameFile(new File(tpath+nfx),dpath+nfx);
                    }
                }
                if (pack) {
                    Rfile iRaf=new Rfile();
                    RandomAccessFile iOut=null;
                    String outf=propdir+parfile+"outf";
                    try {
                        File fx=new File(outf);
                        String[][] edisend;
                        String eol;
                        // Each group gets its own outf list of names and its own edisend array,
                        // then one setPack call using the group's origin and destination.
                        for (int i=0;i<pkArr.size();i++) {
                            ssp=ac.arrayCopy((String[])pkArr.elementAt(i));
                            // outf is deleted and reopened for each group, so it holds only the
                            // names of the current group.
                            iUtil.rmFile(fx);
                            iOut=iRaf.getRaf(outf,true);
                            eol="\r\n";
                            if (File.separator.equals("/")) { eol="\n"; }
                            // Each file takes two rows in the column, an array and then a name,
                            // and that is why j advances twice in each loop. The count is capped
                            // at cnt files, and edisend is then cut down to the k entries that
                            // were filled.
                            int seg=iVhdr.size(i);
                            // For example, with cnt 50 and 60 files in the group, the column has
                            // 120 rows, seg becomes 100, and only the first 50 files enter this
                            // pack.
                            if (seg > cnt*2) { seg=cnt*2; };
                            edisend=new String[seg][];
                            int k=0;
                            for (int j=0;j<seg;) {
                                par=ac.arrayCopy(iVhdr.readArray(j++,i));
                                edisend[k++]=par;
                                line=iVhdr.readString(j++,i);
                                
                                iO.appendDat(
                                    (line + eol).getBytes()
                                    ,iOut);
                            }
                            edisend=ac.arrayCopy(edisend,k);
                            iRaf.closeRfile(iOut,outf);
                            iOut=null;
                            //we don't know til we are looking at the edi which dir
                            //we are going to
                            iUtil.separatePath(ssp[2]);
                            String dpath=iUtil.filePath;
                            if (dpath.length()==0) {
                                dpath=this.path;
                            }
                            String[] par1=new String[]
                               {this.file
                              ,arc
                              ,ssp[0]
                              ,ssp[1]
                              ,outf
                              ,this.log
                              ,propdir };
                            int numx[]=new int[] { 0,cnt,max };
                            boolean s1[]=new boolean[] { comp, true, this.write } ;
                            Vector iVct=new Vector();
                            iO.setPack(par1,numx,s1,edisend,iVct);
                            // Clears every row of edisend after setPack returns, before the next
                            // group builds a new one.
                            try {
                                for (int m=0;m<edisend.length;m++) {
                                    for (int n=0;n<edisend[m].length;n++) {
                                        edisend[m][n]=null;
                                    }
                                    edisend[m]=null;
                                }
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                            edisend=null;
                            
                            // The pack files that setPack created in tpath are moved to this
                            // group's output directory.
                            for (int j=0;j<iVct.size();j++) {
                                String name=(String)iVct.elementAt(j);
                                iUtil.renameFile(new File(tpath+name), dpath+name);
                            }
                        }
                        iUtil.rmFile(fx);
                    } catch (Exception e) { System.out.println("Pack e: " + e); }
                    // An exception inside the group loop can leave iOut open, so it is closed here
                    // before outf is deleted.
                    if (iOut!=null) { iRaf.closeRfile(iOut,outf); }
                    iUtil.rmFile(new File(outf));
                }
                iVmap.clear();
                iVhdr.clear();
            }
            // The list of matching files is deleted whether or not any file was matched.
            iUtil.rmFile(new File(makeedi));
        }
		// Captures started at the top of writePack are stopped before the Mt is ended.
		if (this.sysout) {
			stdout.stopOut();
			stdpk.stopOut();
		}
        if (runmt) { iMt.end(); }
    }
}
