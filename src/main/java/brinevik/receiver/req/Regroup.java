/*
 * Handles an inbound file, or each member of a pack file, by optionally rewriting its segment
 * terminators, passing it to EdiMbg.setGroups and moving the files that call returns. The ISA and
 * GS control counters, paths and switches live in a properties file that setCrtl creates when
 * missing, getCtrl reads and writeCtrl rewrites after each file, so numbering carries over between
 * files and runs. Any exception in the constructor is reported through Txt and ends processing.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Copy;
import eforward.util.EdiMbg;
import eforward.util.Io;
import eforward.util.Properties;
import eforward.util.Rfile;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * <b>Regroup program override </b>
 */

public class Regroup
{

  Util iUtil = new Util();
  Txt  tX = new Txt();
  Io   iO = new Io();
  EdiMbg   eMbg = new EdiMbg(iUtil);
  Properties pUtil = new Properties(iUtil);

  /**
   * Set only by getCtrl from the unique, segterm/edifact_segterm and x12 values; nothing resets
   * them to false once set.
   */
  boolean uniq = false;
  boolean seg = false;
  boolean x12 = false;

  String comment    = "regroup.properties";
  String unique     = "true";
  /**
   * Kept as strings so they round-trip through the properties file; the constructor parses them to
   * int, so a non-numeric value raises an exception caught by the constructor's handler.
   */
  String isa_control   = "0";
  String gs_control   = "0";

  String logfile = "";
  String edfsegt = "";
  String segt = "";

  String mv_path = "";
  String arc_path = "";

  String x12only = "";

public Regroup(String argv[], EdiSendEMsg msg)
{
	try {

		argv[0] = iUtil.setPath(argv[0]);
		String file_ = argv[0];
		iUtil.separatePath(file_);
		String filename = iUtil.fileName;
		String filepath = iUtil.filePath;

// pack file processing

		boolean ispack = iO.isPack(file_);

		Vector vec = new Vector();
		String qname = "";
		// A single file is renamed to the inbound filename from the message; a pack is expanded by
		// Io.getPack under the queue name, and the loop reads each member at filepath + qname +
		// member.
		if(!ispack) {
			String fn = msg.getInboundFilename();
			iUtil.separatePath(fn);
			String n = iUtil.fileName;
			vec.addElement(n);
			iUtil.renameFile(new File(file_), filepath + n);
		}
		else {
			qname = msg.getQname();
			vec = iO.getPack(filepath,filename,filepath+qname,msg.getOriginalFilename(),msg.getLog());
		}

		for(int j=0;j<vec.size();j++) {

		file_ = (String)vec.elementAt(j);
		file_ = filepath + qname + file_;

// 'real' file processing

		file_ = iUtil.setPath(file_);

// set control file properties

		String ctrl_file = "";
		// An argv[1] not starting with '-' names the control file; otherwise, or when that path is
		// not a file, regroup.properties is used.
		if(argv.length>1 && argv[1].charAt(0)!='-') {
			argv[1] = iUtil.setPath(argv[1]);
			ctrl_file = iUtil.mkpath(argv[1]);
		}
		if(!new File(ctrl_file).isFile()) {
			ctrl_file = "regroup.properties";
		}
		if(!setCrtl(ctrl_file)) {
			return;
		}
		// Reread for every pack member, so each member picks up the counters written after the
		// previous one.
		if(!getCtrl(ctrl_file)) {
			return;
		}

// rewrite segment terminators before grouping

		if(seg) {
			// segment terminators for X12 and EDIFACT
			byte[] eol = eMbg.setSegTerm(segt);
			byte[] febt = eMbg.setSegTerm(edfsegt);
			String tfile = file_ + "_temp";
			eMbg.setFileSt(file_,tfile,eol,x12,febt);
			// An empty temp file means no rewritten output, so the original is kept and the temp
			// removed.
			if(new File(tfile).length() > 0) {
				iUtil.rmFile(new File(file_));
				iUtil.renameFile(new File(tfile), file_);
			}
			else {
				iUtil.rmFile(new File(tfile));
			}
		}

// setGroups

		Vector[] vec_ = new Vector[3]; // file, log, st
		// setGroups receives the input file as element 0 of vec_[0] and fills the vectors; index n
		// of vec_[2] gives the st type of file n.
		vec_[0] = new Vector();
		vec_[1] = new Vector();
		vec_[2] = new Vector();

		vec_[0].addElement(file_);
		int[] i_ = new int[2];
		// Counters pass in and out through the int array; e.g. isa_control "41" enters as 41, and
		// whatever setGroups leaves in i_[0] is stored back as text.
		i_[0] = new Integer(isa_control).intValue();
		i_[1] = new Integer(gs_control).intValue();
		eMbg.setGroups(vec_,i_);
		isa_control = new Integer(i_[0]).toString();
		gs_control = new Integer(i_[1]).toString();

		// The counters are saved right after grouping so the next file or run continues from them;
		// when they cannot be saved, nothing is moved.
		if(!writeCtrl(ctrl_file)) {
			tX.text("Regroup: cannot write "+ctrl_file,true,null);
			return;
		}

		int flag = 0;
		// Starting at 1 skips element 0, the input file itself.
		if(vec_[0].size()>0)
			flag++;

		iUtil.separatePath(file_);
		String orig = iUtil.fileName;
		String effp = iUtil.filePath;

		while(flag<vec_[0].size()) {
			String s_ = (String)vec_[0].elementAt(flag);

			String pt = effp;
			if(mv_path.length()>0)
				pt = mv_path;

			String prefix = "";
			if(uniq)
				prefix = msg.getQname()+"_";

			// Example: with uniq true, queue name Q1 and st type 850, a group file gets the prefix
			// st850_Q1_.
			if(vec_[2].size()>flag) {
				String type = (String)vec_[2].elementAt(flag);
				if(type.length()>0)
					prefix = "st"+type+"_"+prefix;
			}

			mvf(s_,pt,prefix);
			flag++;
		}

// cleanup

		if(vec_[0].size()>1 && arc_path.length()>0) {
			// More than one entry means groups were produced, so the input is archived under its
			// own name or deleted; with only the input, it moves only when mv_path is set.
			iUtil.renameFile(new File(file_),arc_path+orig);
		}
		else if(vec_[0].size()>1 && arc_path.length()==0) {
			iUtil.rmFile(new File(file_));
		}
		else if(vec_[0].size()==1 && mv_path.length()>0) {
			iUtil.renameFile(new File(file_),mv_path+orig);
		}

// logging

		if(logfile.length()>0 && vec_[1].size()>0) {
			Rfile r = new Rfile();
			RandomAccessFile fw = r.openRfile(logfile);
			for(int i=0;i<vec_[1].size();i++)
				r.writeRfile(fw,(String)vec_[1].elementAt(i));
			r.closeRfile(fw);
		}

	}

// remove the processed pack file

		if(ispack) {
			// argv[0] is the pack file itself; its members were handled above.
			iUtil.rmFile(new File(argv[0]));
		}
		return;
	}
	catch(Exception eXc) {tX.text("Regroup"+eXc.toString(),true,null);}
}

/**
* <b>get properties file</b>
*/
public boolean getCtrl(String s)
{
	try {

		if(!pUtil.openPropFile(s,"")) {
			return false;
		}

		Vector vec = pUtil.setPairs();

		int flag = 0;
		while(flag<vec.size()) {
			String str[] = new Copy().arrayCopy((String[])vec.elementAt(flag++));
			// Keys match case-insensitively; unknown keys are ignored and a later duplicate
			// overrides an earlier one.
			String key = iUtil.textToLower(str[0]);
			if(key.equals("comment")) {
				comment = str[1];
			}
			else if(key.equals("unique")) {
				unique = str[1];
			}
			else if(key.equals("isa_control")) {
				isa_control = str[1];
			}
			else if(key.equals("gs_control")) {
				gs_control = str[1];
			}
			else if(key.equals("logfile")) {
				str[1] = iUtil.setPath(str[1]);
				logfile = iUtil.mkpath(str[1]);
			}
			else if(key.equals("segterm")) {
				segt = str[1];
			}
			else if(key.equals("edifact_segterm")) {
				edfsegt = str[1];
			}
			else if(key.equals("mv_path")) {
				str[1] = iUtil.setPath(str[1]);
				mv_path = iUtil.mkdirs(str[1]);
			}
			else if(key.equals("arc_path")) {
				str[1] = iUtil.setPath(str[1]);
				arc_path = iUtil.mkdirs(str[1]);
			}
			else if(key.equals("x12")) {
				x12only = str[1];
			}
		}
		pUtil.closePropFile();

		if(unique.equals("true"))
			uniq = true;

		if(segt.length()>0 || edfsegt.length()>0)
			seg = true;

		if(x12only.equals("true"))
			x12 = true;

		return true;
	}
	catch(Exception exc) {return false;}
}

/**
* <b>move files</b>
*/
public void mvf(String file_, String moveto, String pr)
{
	// remove directory information, get filename, set filepath

	iUtil.separatePath(iUtil.mkpath(file_));
	String filename = iUtil.fileName;
	String filepath = iUtil.filePath;
	iUtil.separatePath(iUtil.mkpath(moveto));

	// Renaming onto the same path would change nothing, so the move is skipped when the
	// directories match and there is no prefix.
	if(iUtil.filePath.equals(filepath)&&!(pr.length()>0))
		return;

	String newfile = iUtil.filePath + pr + filename;

	iUtil.renameFile(new File(file_),newfile);
}

/**
* <b>check to see if the properties file exists</b>
*/
public boolean setCrtl(String s)
{
	String error = "error: cannot create file:" + s;
	try {
		s = iUtil.setPath(s);
		// A missing file is written from the current field values, which before any read hold the
		// defaults such as counters of 0.
		if(!new File(s).isFile())
			writeCtrl(s);
	}
	catch(Exception e) {
		tX.text(error,true,null);
		return false;
	}
	try	{
		File outfil = 	new File(s);
		if(outfil.isFile() && outfil.canWrite()) {
			return true;
		}
	}
	catch(SecurityException e) {
		tX.text(error,true,null);
		return false;
	}
	// false comes back only when an exception is raised.
	return true;
}

/**
* <b>Write properties file</b>
*/
public boolean writeCtrl(String s)
{
	// The ten lines use the same keys getCtrl reads, so a written file round-trips; the file is
	// overwritten, not appended.
	String str[] = new String[10];
	str[0] = "comment="+comment;
	str[1] = "unique="+unique;
	str[2] = "isa_control="+isa_control;
	str[3] = "gs_control="+gs_control;
	str[4] = "logfile="+logfile;
	str[5] = "segterm="+segt;
	str[6] = "edifact_segterm="+edfsegt;
	str[7] = "mv_path="+mv_path;
	str[8] = "arc_path="+arc_path;
	str[9] = "x12="+x12only;

	BufferedWriter b = null;
	try	{
		b = new BufferedWriter(new FileWriter(s));
		for(int i=0;i<str.length;i++) {
			b.write(str[i]);
			b.newLine();
		}
		b.flush();
		b.close();
		return true;
	}
	catch(Exception e) {
		try {b.close();}
		catch(Exception ex) {}
	}
	return false;
}

}
