/*
 * Splits EDI interchange files from a source directory into one output file per message, each
 * named after the partner id at index 3 and a sequence value, and places it in a destination
 * chosen from the options or from a trans-file match on the sender. Control runs from main or the
 * two-argument constructor into setParms, which resets the option fields, parses the flags,
 * resolves directories and the sequence properties file, and returns false to stop. After that,
 * run sets up optional output capture, the mail queue and the log, calls split (or list when -h
 * was given), and then tears them down. split scans the source directory and may archive,
 * EBCDIC-convert, unblock, strip line ends and re-segment each ready file, then writes every
 * message to a _tmp file and moves it or buffered-writes it to each destination. The fields filled
 * by setParms are the state that split reads, so setParms must run first; in continuous mode split
 * keeps polling until the stop file appears and then exits the JVM.
 */
package brinevik.bin;

import eforward.util.Array;
import eforward.util.Copy;
import eforward.util.Ebcdic;
import eforward.util.EdiMbg;
import eforward.util.FileTypes;
import eforward.util.FileVect;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.Log;
import eforward.util.MailQue;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Plock;
import eforward.util.Rfile;
import eforward.util.Trans;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * splits edi messages into separate files per destination
 */
public class SplitDests {
  /** MT component*/
  Mt mt = null;
  /** true if a thread was started */
  boolean runmt = false;
  /** append to file name */
  boolean append = false;
  /** debug code */
  boolean debug = false;
  /** removed original*/
  boolean remove = false;
  /** partial processing - files with errors are still split */
  boolean partial = false;
  /** capture std out and std err to files */
  boolean sysout = false;
  /** archive original */
  boolean arc = false;
  /** remove new line chars */
  boolean rmnl = false;
  /** remove cr and new line chars */
  boolean rmcrnl = false;
  /** verbose */
  boolean verbose = false;
  /** grouping option */
  boolean group = false;
  /** special translation mode */
  boolean spth = false;
  /** exclude group option */
  boolean xcldg = false;
  /** ebcdic to asci */
  boolean ebcout = false;
  /** continuous processing */
  boolean cont = false;
  /** unblock */
  boolean unblock = false;
  /** segment edi files */
  boolean seg = false;
  /** has x12 data */
  boolean x12 = false;
  /** set 7 bit data - partner delimiters are kept */
  boolean s7 = false;
  /** use vlock */
  boolean lk = false;
  /** use original file name*/
  boolean orig = false;
  /** build list of file details */
  boolean list = false;
  /** true to send notice email */
  boolean mail_notice = false;
  /** buffered write */
  boolean buffered_write = false;
  /**
   * Set by -k when its fourth field names an existing file; split then takes destinations from the
   * mvedi/mvxml match in mvtran instead of the sender_dir match in tran.
   */
  boolean mvedi = false;
  /**
   * Set by a non-empty fifth -k field; each message then goes to a subdirectory of path named
   * after the sender id, but only when that directory resolves inside path.
   */
  boolean usesndr = false;
  /**
   * Trans file from the fourth -k field, read only when mvedi is set.
   */
  String mvtran = "";
  /** thread count for Mt */
  int thc = 400;
  /** sequence properties name */
  String pseq = "split.seq";
  /** directory where sequence properties sits */
  String propdir = "";
  /** vlock name */
  String lock = "";
  /** wait cycles between polls in continuous mode */
  int min = 0;
  /** number of seconds to wait for file to be finished writting*/
  int sec = 3;
  /** name of stop file */
  String stop = null;
  /** ebcdic conversion file */ 
  String ebcmap = null;
  /**
   * Directory from the second -f field; when set and not appending, each per-message file is
   * assembled there instead of in the source directory.
   */
  String mvdir = null;
  /** name of edi file */
  String file = null;
  /** destination path */
  String path = null;
  /** destination file translation file */
  String tran = null;
  /** change id trans file - used only with -p option*/
  String chid = null;
  /** archive path */
  String arcp = null;
  /** sub element terminator */
  String subs = null;
  /** edifact segterm */
  String edfsegt = null;
  /** edi segment terminator */
  String segt = null;
  /** email address for error messages */
  String email = null;
  /** email host for error messages */
  String emailhost = null;
  /** email address for notices */
  String notice_email = null;
  /** email host for notices */
  String notice_emailhost = null;
  String notice_trans = null;
  /** file version */
  String version = null;
  String fext = null;
  /**
   * Root directory given by the first -h field; list() walks it.
   */
  String listdir = "";
  /**
   * Directory given by the second -h field, where list() writes its temporary listing file.
   */
  String listtmp = "";
  /**where to send std out and std error output */
  String iodir = "";
  /**
   * Base name for captured standard output; the standard error capture uses the same name with "e"
   * appended.
   */
  String ionm = "";
  /** mail queue directory */
  String mdir = "";
  /** unblock size */
  int block = 132;
  String seq_dir = "";
  String seq_file = "";
  String seq_prop = "";
  /** alias directory list read from the trans file */
  String clst = "";
  String crlf = System.getProperties().getProperty("line.separator");
  /** Utility routines */
  Util util = new Util();
  /** display routines */
  Txt txt = new Txt(true, 50);
  /** Utility routines */
  Io io = new Io();
  /** EBCDIC conversion routines */
  Ebcdic ebcdic = new Ebcdic(util);
  /** EDI routines */
	EdiMbg edi = new EdiMbg(util);
  Array array = new Array();
  /**
   * Holds the lock that setParms takes with key 5 when -w is given; split releases it before
   * exiting or returning.
   */
  Plock plock = new Plock();
  /**
   * Created in run only when an error address and host are both set or notices are on; sendMail
   * calls it directly.
   */
  MailQue mailQue = null;
  /** vlock keys */
  long[] vlockKey = new long[2];
  /**
   * Stays null unless -l was given; every logging step in this class falls back to console text
   * when it is null.
   */
  Log log = null;
  /**
   * Path from -l; run splits it into a directory, which it creates, and a file name for the Log.
   */
  String logfile = null;

	/**
	 * no parm cons
	 */
	public SplitDests() {
	}

	/**
	 * main constructor
	 */
	public SplitDests(String[] parms, Mt mt) {
		// Kept before setParms runs, so setParms does not create its own Mt and runmt stays false;
		// the caller then keeps ownership and run will not end it.
		this.mt = mt;
		// run only happens when the parameters were accepted and the file and destination checks
		// passed.
		if (setParms(parms)) {
			run();
		}
	}

	/** 
	 * list file details to std out - used for debugging
	 */
	public void list() {
		if (log != null) {
			log.writeLog("start list");
		}
		// Local Util and Io shadow the fields, so list() does not touch the path state left in the
		// shared util by separatePath.
		Util util = new Util();
		Io io = new Io();
		String listdir = this.listdir;
		FileOutputStream fos = null;
		BufferedOutputStream bstr = null;
		InputStreamReader str = null;
		BufferedReader bs = null;
		String fn = null;
		String listtmp = this.listtmp;
		// Name suffixes and directory names handed to getFilesRecursive with the listing request.
		String[] exceptions = new String[] { "_ebcx", "_idx", "_vct", "_plst",
				"_rename" };
		String[] dirs = new String[] { "ebcx" };
		int days = -1;
		try {
			if (log != null) {
				log.clear();
			}
			// The temporary name is listtmp + "flst_" + current millis + "_lst_ebcx", so every
			// call gets a new file, and its name ends in _ebcx, one of the suffixes in exceptions.
			fn = new StringBuffer(String.valueOf(listtmp)).append("flst_")
					.append(Long.toString(System.currentTimeMillis())).append(
							"_lst_ebcx").toString();
			fos = new FileOutputStream(fn);
			bstr = new BufferedOutputStream(fos);
			// The recursive listing is written into bstr; days -1 and the other arguments are
			// passed through unchanged.
			util.getFilesRecursive(listdir, false, false, bstr, listtmp, 0,
					null, days, exceptions, dirs);
			// Both streams are closed before the file is reopened for reading, so buffered bytes
			// reach the disk first.
			try {
				bstr.close();
			} catch (Exception ex) {
			}
			try {
				fos.close();
			} catch (Exception ex) {
			}
			// Clearing bstr tells the cleanup after the try that the output streams are already
			// closed.
			bstr = null;
			str = new FileReader(fn);
			bs = new BufferedReader(str, 16384);
			String line = null;
			// Each non-empty listing line goes to the log when there is one, otherwise to standard
			// output.
			while ((line = bs.readLine()) != null) {
				if (line.length() > 0) {
					if (log != null) {
						log.writeLog(line);
					} else {
						System.out.println(line);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			if (log != null) {
				log.writeLog(new StringBuffer("err:").append(e.toString())
						.toString());
			}
		}
		// bstr is still set only if an exception came before the first close, so the output
		// streams are closed here in that case.
		if (bstr != null) {
			try {
				bstr.close();
			} catch (Exception ex) {
			}
			try {
				fos.close();
			} catch (Exception ex) {
			}
		}
		// bs and str are null when the failure came before the reader was opened; the empty
		// catches take the resulting exceptions.
		try {
			bs.close();
		} catch (Exception ex) {
		}
		try {
			str.close();
		} catch (Exception ex) {
		}
		// The temporary listing is removed whether or not reading it succeeded.
		if (fn != null) {
			util.rmFile(new File(fn));
		}
	}

	/**
	 * Command-line entry: setParms creates and owns the Mt here, so run ends it on the way out.
	 */
	public static void main(String[] parms) {
		SplitDests splitDests = new SplitDests();
		if (!splitDests.setParms(parms)) {
			return;
		}
		splitDests.run();
	}

	/**
	 * Needs setParms to have run first, since email and emailhost are null until it sets them to
	 * empty strings.
	 */
	public void run() {
		// Only reached with a null mt when run is called without setParms having created one;
		// runmt then makes run end it at the close.
		if (mt == null) {
			mt = new Mt(thc);
			runmt = true;
		}
		IoCap ioStdOut = null;
		IoCap ioErrOut = null;
		// With -U, standard output and standard error are captured under iodir, stderr under ionm
		// plus "e", until stopOut at the end.
		if (sysout) {
			ioStdOut = new IoCap();
			ioErrOut = new IoCap();
			ioStdOut.startOutByteArray(iodir, ionm, false, false, null, mt);
			ioErrOut.startOutByteArray(iodir, new StringBuffer(String.valueOf(
					ionm)).append("e").toString(), true, false, null, mt);
		}
		// The mail queue is created for error mail only when both host and address were given with
		// -m, or always when notices are on.
		if ((email.length() > 0 && emailhost.length() > 0) || mail_notice) {
			mailQue = new MailQue(mdir, mt);
		}
		// The log directory is created before the Log opens; timestamps use the yyyyMMdd.HH:mm:ss
		// pattern.
		if (logfile != null && logfile.length() > 0) {
			util.separatePath(logfile);
			String logfileName = util.fileName;
			String logpath = util.mkdirs(util.setPath(util.filePath));
			log = new Log(logpath, logfileName, false, false, mt);
			log.setFmt("yyyyMMdd.HH:mm:ss");
		}
		// -h turns the run into a directory listing; no splitting happens then.
		if (list) {
			list();
		} else {
			split();
		}
		// Teardown runs in reverse order of setup, and the Mt is ended only when this instance
		// created it.
		if (log != null) {
			log.close();
		}
		if (mailQue != null) {
			mailQue.stopQue();
		}
		if (sysout) {
			ioStdOut.stopOut();
			ioErrOut.stopOut();
		}
		if (runmt) {
			mt.end();
		}
	}

	/**
	 * send email message
	 */
	public void sendMail(String shortname, String subject, String[] lines,
			boolean notice) {
		// Exceptions are swallowed, so a mail failure, or a null mailQue, never stops the
		// splitting.
		try {
			// Notices always use the notice address and host found for the current message; error
			// mail goes out only when both -m fields were set.
			if (notice) {
				mailQue.sendMail(shortname, notice_email, notice_emailhost,
						subject, new Copy().arrayCopy(lines), shortname, false);
			} else if (email.length() > 0 && emailhost.length() > 0) {
				mailQue.sendMail(shortname, email, emailhost, subject,
						new Copy().arrayCopy(lines), shortname, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * set 7 bit representation to a byte array<br>
	 * bytes outside 32..127 are dropped unless they match one of the
	 * partner delimiters
	 * 
	 * @param EBCDIC array to be converted
	 * @param partner partner fields holding the delimiters
	 * @return byte[] converted array
	 */
	public byte[] set7(byte[] EBCDIC, byte[][] partner) {
		// delim joins partner fields 5, 6 and 8; split puts its own bytes into field 6 before
		// calling this, so those delimiters survive filtering.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte[] delim = array.append(partner[5], partner[6], partner[8]);
		try {
			for (int i = 0; i < EBCDIC.length; i++) {
				// Masking turns the signed byte into 0..255; for example byte -64 becomes 192,
				// which lies outside 32..127 and is kept only if it equals a delimiter byte.
				int ci = (int) EBCDIC[i] & 0x00ff;
				if (ci <= 127 && ci >= 32) {
					bs.write(EBCDIC, i, 1);
				} else {
					// An out-of-range byte is written once for each delimiter entry it equals.
					for (int k = 0; k < delim.length; k++) {
						if (delim[k] == EBCDIC[i]) {
							bs.write(EBCDIC, i, 1);
						}
					}
					;
				}
			}
			// The filtered bytes replace the input only when the loop finished; on an exception
			// the original array is returned.
			EBCDIC = bs.toByteArray();
		} catch (Exception e) {
		}
		;
		try {
			bs.close();
		} catch (Exception e) {
		}
		;
		// A copy is returned, not the working array.
		return new Copy().arrayCopy(EBCDIC);
	}

	/**
	 * set execution parameters
	 */
	public boolean setParms(String[] sv) {
		// getParms gives a null vector on bad input; otherwise the vector alternates a Character
		// flag and its String value, which is why both loops step k twice per option.
		Parameters p = new Parameters(util);
		Vector v = p.getParms(sv);
		boolean rval = false;
		String sdir = "";
		String ldir = "properties";
		String filex = "";
		char ch;
		String cx;
		int k1 = 0;
		// These fields are reset on every call, so a second call starts from the defaults rather
		// than from the previous options.
		append = false;
		remove = false;
		partial = false;
		arc = false;
		rmnl = false;
		rmcrnl = false;
		verbose = false;
		group = false;
		spth = false;
		xcldg = false;
		ebcout = false;
		cont = false;
		unblock = false;
		seg = false;
		x12 = false;
		s7 = false;
		version = null;
		min = 0;
		sec = 3;
		// Default stop file name; -q replaces it with a real path.
		stop = "xxxx";
		ebcmap = "";
		file = "";
		path = "";
		tran = "";
		chid = "";
		arcp = "";
		subs = "";
		edfsegt = "";
		segt = "";
		email = "";
		emailhost = "";
		fext = "";
		block = 132;
		// One row of alias entries; it stays empty unless -A names an existing trans file.
		String[][] alias = new String[1][0];
		String usage = "usage: -f{file} -k{destination path[,trans_file]} [-j{archive path}] [-r(remove orginal)] [-i[delay]]\n";
		usage = usage
				+ "[-b(remove CR/NL pairs)] [-s{segterm}] [-d{edifact segterm}] [-n(remove new line)]\n";
		usage = usage
				+ "[-e(ebcdic to asci)] [-u(unblock)[size]] [-c(continuous)] [-a(append)] [-l{logfile}]-v\n";
		usage = usage + "Sample trans_file:\n";
		usage = usage
				+ "tr1=sender_dir-def,default,\\Eforward\\recv2\\,,,,,,*MMddyyHHmmss*_*.edi***D*C*S*T*F# SplitDests";
		usage = usage + "[-p{chgid_trans_file} (or partial)] [-m{email host,to}]";
		// Without any parsable option only the usage is printed and false is returned.
		if (v == null) {
			txt.text(usage, true, null);
			return rval;
		}
		// The Mt is needed now because the alias pass below reads the trans file through
		// mt.setTrans.
		if (mt == null) {
			mt = new Mt(thc);
			runmt = true;
		}
		/* set alias in trans file if used */
		String ndx = "";
		String fn = "";
		// First pass handles only -A, so the alias table exists before -f, -g and -j translate
		// their directories, whatever order the flags came in; setting k to v.size() stops at the
		// first -A.
		for (int k = 0; k < v.size(); k++) {
			ch = ((Character) v.elementAt(k++)).charValue();
			cx = (String) v.elementAt(k);
			if (ch == 'A') {
				// The -A value is "index,file": the alias list is read for that index and expanded
				// into alias[0].
				String[] fparm = util.stringToArray(cx, ',', 2, true);
				ndx = fparm[0];
				fn = fparm[1];
				if (fn.length() > 0 && new File(fn).isFile()) {
					int lhandle = mt.setTrans(fn);
					clst = mt.getTransLstC(lhandle, "alias", ndx);
					alias[0] = new Copy().arrayCopy(util.setClistc(clst));
					mt.closeTrans(lhandle);
				}
				k = v.size();
			}
		}
		/* alias done */
		for (int k = 0; k < v.size(); k++) {
			// Second pass handles every other flag; -A is skipped because the first pass already
			// applied it.
			ch = ((Character) v.elementAt(k++)).charValue();
			cx = (String) v.elementAt(k);
			switch (ch) {
			case 'A':
				break;
			// Thread counts below 300 are raised to 300; the value is used only if an Mt is
			// created afterwards.
			case 'T':
				thc = util.getInt(cx);
				if (thc < 300) {
					thc = 300;
				}
				break;
			case 'B':
				buffered_write = true;
				break;
			// The -U value is split into a directory, which is created and kept as iodir, and an
			// optional file name that replaces ionm.
			case 'U':
				sysout = true;
				iodir = util.setPath(cx);
				util.separatePath(iodir);
				String fp = util.filePath;
				String fnm = util.fileName;
				iodir = util.mkdirs(fp);
				if (fnm.length() > 0) {
					ionm = fnm;
				}
				break;
			// Any positive number enables the lock; the number only appears in the failure
			// message, while the lock itself always uses key 5.
			case 'w':
				k1 = util.getInt(cx);
				if (k1 > 0) {
					lock = Integer.toString(k1);
					lk = true;
				}
				break;
			case 'a':
				append = true;
				break;
			// Seconds passed to the readiness check; 0 also makes split clear empty files before
			// each scan.
			case 'i':
				sec = util.getInt(cx);
				break;
			case 'l':
				logfile = util.setPath(cx);
				break;
			case 'o':
				orig = true;
				break;
			// The value is split at the character 'd': "126d58" gives segt "126" and subs "58";
			// any -s turns segmenting on.
			case 's':
				String[] sparm = util.stringToArray(cx, 'd', 2, true);
				seg = true;
				segt = sparm[0];
				if (sparm[1].length() > 0) {
					subs = sparm[1];
				}
				break;
			// Plain -b means strip CR/NL pairs; with a first field it instead names the sequence
			// directory, created with a properties subdirectory (or the second field), and a third
			// field names the sequence file; either of those clears rmcrnl.
			case 'b':
				rmcrnl = true;
				sparm = util.stringToArray(cx, ',', 3, true);
				if (sparm[0].length() > 0) {
					rmcrnl = false;
					sdir = sparm[0];
					sdir = util.setPath(sdir);
					sdir = util.mkdirs(sdir);
					if (sparm[1].length() > 0) {
						ldir = sparm[1];
						ldir = util.setPath(ldir);
						util.mkdirs(new StringBuffer(String.valueOf(sdir))
								.append(ldir).toString());
					} else {
						util.mkdirs(new StringBuffer(String.valueOf(sdir))
								.append("properties").toString());
					}
				}
				if (sparm[2].length() > 0) {
					rmcrnl = false;
					pseq = sparm[2];
				}
				break;
			case 'n':
				rmnl = true;
				break;
			case 'r':
				remove = true;
				break;
			// -y sets the version and, when no -s came before it, turns segmenting on with segt
			// "126".
			case 'y':
				if (segt.length() == 0) {
					seg = true;
					segt = "126";
				}
				version = cx;
				break;
			case 'x':
				x12 = true;
				break;
			// An empty -d value is ignored; otherwise it sets the EDIFACT terminator and turns
			// segmenting on.
			case 'd':
				if (cx.length() > 0) {
					edfsegt = cx;
					seg = true;
				}
				break;
			// -p with a value names the change-id trans file; an empty -p means partial
			// processing; both turn segmenting on.
			case 'p':
				chid = cx;
				seg = true;
				if (cx.length() == 0) {
					partial = true;
				}
				break;
			case 'm':
				String[] mparm = util.stringToArray(cx, ',', 2, true);
				if (mparm[0].equals("n")) {
					mail_notice = true;
					notice_trans = mparm[1];
				} else {
					if (mparm[0].length() > 0) {
						emailhost = mparm[0];
					}
					if (mparm[1].length() > 0) {
						email = mparm[1];
					}
				}
				break;
			// -v turns on verbose output; the value "d" also sets debug.
			case 'v':
				verbose = true;
				mparm = util.stringToArray(cx, ',', 1, true);
				if (mparm[0].equals("d")) {
					debug = true;
				}
				break;
			case 'g':
				String[] mdparm = util.stringToArray(cx, ',', 2, true);
				if (mdparm[0].equals("x")) {
					xcldg = true;
					filex = util.setPath(mdparm[1]);
					util.separatePath(filex);
					String fp1 = util.filePath;
					String fnm1 = util.fileName;
					if (fp1.length() > 0) {
						String fp2 = util.tranDir(fp1, alias);
						fp2 = util.mkdirs(fp2);
						filex = new StringBuffer(String.valueOf(fp2)).append(
								fnm1).toString();
					}
				} else {
					filex = util.setPath(mdparm[0]);
					util.separatePath(filex);
					String fp1 = util.filePath;
					String fnm1 = util.fileName;
					if (fp1.length() > 0) {
						String fp2 = util.tranDir(fp1, alias);
						fp2 = util.mkdirs(fp2);
						filex = new StringBuffer(String.valueOf(fp2)).append(
								fnm1).toString();
					}
				}
				group = true;
				break;
			// Only the directory parts of the two -h fields are used; list mode starts only when
			// the first field has a directory.
			case 'h':
				String efParm = cx;
				String[] hparm = util.stringToArray(efParm, ',', 2, true);
				if (hparm[0].length() > 0) {
					String fnfo = util.setPath(hparm[0]);
					util.separatePath(fnfo);
					fp = util.filePath;
					if (fp.length() > 0) {
						listdir = fp;
						list = true;
						if (hparm[1].length() > 0) {
							efParm = util.setPath(hparm[1]);
							util.separatePath(efParm);
							fp = util.filePath;
							if (fp.length() > 0) {
								listtmp = fp;
							}
						}
					}
				}
				break;
			// The -f value is "file[,move dir]"; the file name may hold '*', and its directory is
			// translated through the alias table and created.
			case 'f':
				hparm = util.stringToArray(cx, ',', 2, true);
				file = hparm[0];
				if (hparm[1].length() > 0) {
					mvdir = (util.setPath(hparm[1]));
					util.separatePath(mvdir);
					mvdir = util.mkdirs(util.filePath);
				}
				file = util.setPath(file);
				util.separatePath(file);
				fp = util.filePath;
				fnm = util.fileName;
				if (fp.length() > 0) {
					fp = util.tranDir(fp, alias);
					fp = util.mkdirs(fp);
					file = new StringBuffer(String.valueOf(fp)).append(fnm)
							.toString();
				}
				break;
			// The archive directory is translated through the alias table, then normalised and
			// created.
			case 'j':
				arc = true;
				arcp = util.tranDir(cx, alias);
				arcp = util.setPath(arcp);
				arcp = util.mkdirs(arcp);
				break;
			// A stop file left from an earlier run is deleted now, so continuous mode does not end
			// on its first poll.
			case 'q':
				stop = util.setPath(cx);
				File ffill = new File(stop);
				if (ffill.isFile()) {
					util.rmFile(ffill);
				}
				break;
			// A non-numeric value falls back to 5 and anything below 1 becomes 1; for example an
			// empty -c throws NumberFormatException and gives 5.
			case 'c':
				cont = true;
				try {
					min = new Integer(cx);
				} catch (NumberFormatException eon) {
					min = 5;
				}
				if (min < 1) {
					min = 1;
				}
				break;
			// An empty or non-numeric -u value keeps the 132-byte default.
			case 'u':
				unblock = true;
				try {
					if (cx.length() > 0) {
						block = (new Integer(cx)).intValue();
					}
				} catch (Exception ef) {
				}
				;
				break;
			case 'e':
				ebcout = true;
				ebcmap = cx;
				break;
			// The -k value is "path,trans,ext,mvtrans,sender": the trans lookup (spth) is used
			// only when the named file exists, and the path is created.
			case 'k':
				mparm = util.stringToArray(cx, ',', 5, true);
				path = mparm[0];
				if (mparm[1].length() > 0) {
					tran = mparm[1];
					if (new File(tran).isFile()) {
						spth = true;
					}
				}
				if (mparm[2].length() > 0) {
					fext = mparm[2];
				}
				if (mparm[3].length() > 0) {
					mvtran = mparm[3];
					if (new File(mvtran).isFile()) {
						spth = true;
						mvedi = true;
					}
				}
				if (mparm[4].length() > 0) {
					usesndr = true;
				}
				path = util.setPath(path);
				path = util.setPath(path);
				path = util.mkdirs(path);
				break;
			case 't':
				s7 = true;
				break;
			// Any unknown flag prints the usage, ends an Mt this call created and rejects the run.
			default:
				txt.text(usage, true, null);
				if (runmt) {
					mt.end();
				}
				return rval;
			}
		}
		k1 = 0;
		if (file.equals("")) {
			txt.text(usage, true, null);
		} else {
			File f1 = new File(file);
			try {
				if (!f1.isFile()) {
					k1 = file.indexOf("*");
					if (k1 < 0) {
						txt.text(new StringBuffer(
								"error: cannot find file:").append(file)
								.toString(), true, null);
					} else {
						rval = true;
					}
				}
				// The destination gets a trailing separator so that separatePath treats the whole
				// value as the directory.
				if (path.charAt(path.length() - 1) != File.separatorChar) {
					path = new StringBuffer(String.valueOf(path)).append(
							File.separator).toString();
				}
				util.separatePath(path);
				File f2 = new File(util.filePath);
				if (f2.isDirectory()) {
					path = util.filePath;
					// For a plain existing file rval was still false, so it is set here from
					// isFile.
					rval = rval || f1.isFile();
				} else {
					txt.text(new StringBuffer("error: path is missing:").append(
							path).toString(), true, null);
					rval = false;
				}
			} catch (Exception e) {
				txt.text(e.toString(), true, null);
			}
		}
		// Sequence file location: the -b directory plus its properties subdirectory; else the
		// directory from io.initVars; else the working directory when it contains "forward" or
		// "prop" past its first character; else a created properties subdirectory of it.
		String fsn = "";
		if (sdir.length() > 0) {
			if (ldir.length() > 0) {
				fsn = util.mkdirs(new StringBuffer(String.valueOf(sdir)).append(
						ldir).append("/").toString());
				fsn = new StringBuffer(String.valueOf(fsn)).append(pseq)
						.toString();
			} else {
				fsn = util.mkdirs(sdir);
				fsn = new StringBuffer(String.valueOf(fsn)).append(pseq)
						.append(".seq").toString();
			}
		} else {
			String[] pvars = io.initVars();
			String propv = new StringBuffer(String.valueOf(pvars[0])).append(
					pvars[1]).toString();
			if (propv.length() > 0) {
				fsn = new StringBuffer(String.valueOf(propv)).append(pseq)
						.toString();
			} else {
				propv = io.pwd();
				int k2 = propv.indexOf("forward");
				int k3 = propv.indexOf("prop");
				if (k2 > 0 || k3 > 0) {
					fsn = new StringBuffer(String.valueOf(propv)).append(pseq)
							.toString();
				} else {
					fsn = new StringBuffer(String.valueOf(util.mkdirs(new StringBuffer(
							String.valueOf(propv)).append("properties/")
							.toString()))).append(pseq).toString();
				}
			}
		}
		// The Io and EdiMbg sequences are pointed at this file; propdir records its directory.
		if (fsn.length() > 0) {
			util.separatePath(fsn);
			String sdir1 = util.filePath;
			String sfile1 = util.fileName;
			io.initSeq(sdir1, sfile1, "");
			edi.initSeq(io);
			propdir = sdir1;
		}
		// The mail queue directory falls back to the capture directory, then to the working
		// directory, and "msplt" is appended, e.g. iodir "/var/io/" gives "/var/io/msplt".
		if (mdir.length() == 0) {
			mdir = iodir;
		}
		if (mdir.length() == 0) {
			mdir = io.pwd();
		}
		mdir = util.mkdirs(util.setPath(new StringBuffer(String.valueOf(mdir))
				.append("msplt").toString()));
		// A missing archive directory rejects the run; otherwise arcp is normalised to end in a
		// separator.
		if (arc) {
			try {
				if (arcp.charAt(arcp.length() - 1) != File.separatorChar) {
					arcp = new StringBuffer(String.valueOf(arcp)).append(
							File.separator).toString();
				}
				util.separatePath(arcp);
				File ar2 = new File(util.filePath);
				if (!ar2.isDirectory()) {
					rval = false;
					txt.text(new StringBuffer("error: archive path not found:")
							.append(arcp).toString(), true, null);
				} else {
					arcp = util.filePath;
				}
			} catch (Exception e) {
				txt.text(e.toString(), true, null);
			}
		}
		// With a -k trans file in use, the group list is read from that file and the -g file is
		// ignored; otherwise the -g file becomes tran, or grouping is switched off when it does
		// not exist.
		if (group) {
			if (spth) {
			} else {
				File fff = new File(filex);
				if (fff.isFile()) {
					tran = filex;
				} else {
					txt.text(new StringBuffer(
							"error: (-g) group file not found:")
							.append(filex).toString(), true, null);
					group = false;
				}
			}
		}
		// The lock is taken only when everything else passed, so a rejected run never holds it.
		if (rval && lk) {
			rval = plock.getVlock(5, vlockKey);
			if (rval) {
			} else {
				txt.text(new StringBuffer(
						"FAILED: brinevik.bin.Cmd is stopped due to port:")
						.append(lock).append(" already in use").toString(),
						true, null);
			}
		}
		// On rejection an Mt created by this call is ended here, because run will not be reached.
		if (!rval) {
			if (runmt) {
				mt.end();
			}
		}
		return rval;
	}

	/**
	 * split the messages 
	 */
	public void split() {
		// ferr is set to cont at the top of each pass, so a non-continuous run makes exactly one
		// pass, and a continuous one repeats until the stop file exits the JVM.
		int k1 = 0;
		boolean ferr = true;
		// Append bookkeeping: isplt maps destination plus receiver id to an index into appd (file
		// name in the source directory) and adir (its destination directory).
		Vector appd = new Vector();
		Vector adir = new Vector();
		Hashtable isplt = new Hashtable();
		util.separatePath(file);
		String fname = util.fileName;
		String sdir = util.filePath;
		// step records how far the pass got and is printed in the error message of the outer
		// catch.
		int step = 1;
		while (ferr) {
			ferr = cont;
			Rfile rfile = new Rfile();
			RandomAccessFile rfx = null;
			try {
				step = 1;
				// suffixes of files that are skipped
				String[] fskip = new String[] { "_ebcx", "_err", "_blck",
						"_temp", "_partnernotsetup", "_idx", "_vct", "_detail" };
				// With a trans file, a first pass moves files of type 10 to 19 to the directory
				// from the mvbin_type match before any splitting.
				if (spth) {
					Vector bnf = util.getFiles(sdir, fname, fskip, 0, true);
					String busyf = null;
					boolean bfound = false;
					for (int kk = 0; kk < bnf.size(); kk++) {
						String busy = (String) bnf.elementAt(kk);
						busyf = new StringBuffer(String.valueOf(sdir)).append(
								busy).toString();
						// Until one file passes the plain readiness check, later files are not
						// examined; after that each file must also pass the timed check using sec.
						if (!bfound) {
							bfound = util.isFileReady(busyf);
						}
						if (bfound) {
							if (util.isFileReady(busyf, sec)) {
								if (arc) {
									util
											.copyFile(busyf, new StringBuffer(
													String.valueOf(arcp))
													.append(busy).toString());
								}
								byte[] vx = edi.readTop(busyf);
								step = 2;
								FileTypes ft = new FileTypes(busyf, busyf);
								k1 = ft.getTypeNumber();
								if (k1 > 9 && k1 < 20) {
									if (log != null) {
										log.writeLog(new StringBuffer(
												"SplitDest isBinary ").append(
												busyf).append(" tran:").append(
												tran).toString());
									} else {
										txt.text(
												new StringBuffer(
														"SplitDest isBinary ")
														.append(busyf).append(
																" tran:").append(
																tran).toString(),
												true, null);
									}
									// et[0] is the destination directory; it is translated through
									// the alias list in clst, created, and the file is moved there
									// under its own name.
									String[] et = edi.getMatch(busyf, busyf,
											tran, "mvbin_type",
											"sender_dir_xml", "", mt);
									step = 3;
									if (et != null && et.length > 0
											&& et[0].length() > 0) {
										step = 4;
										String[][] lst2 = new String[1][];
										lst2[0] = new Copy()
												.arrayCopy(util.setClistc(clst));
										String dest0 = et[0];
										dest0 = util.tranDir(dest0, lst2);
										dest0 = util.mkdirs(dest0);
										if (log != null) {
											log
													.writeLog(new StringBuffer(
															"binary file: ")
															.append(dest0)
															.append(busy)
															.toString());
										} else {
											txt.text(
													new StringBuffer(
															"binary file: ")
															.append(dest0)
															.append(busy)
															.toString(), true,
													null);
										}
										util.moveFile(busyf, new StringBuffer(
												String.valueOf(dest0)).append(
												busy).toString());
									} else {
										if (log != null) {
											log
													.writeLog(new StringBuffer(
															"binary dir not found: ")
															.append(tran)
															.toString());
											log
													.writeLog(new StringBuffer(
															"file type not set: ")
															.append(busyf)
															.toString());
										} else {
											txt
													.text(
															new StringBuffer(
																	"binary dir not found: ")
																	.append(
																			tran)
																	.toString(),
															true, null);
											txt
													.text(
															new StringBuffer(
																	"file type not set: ")
																	.append(
																			busyf)
																	.toString(),
															true, null);
										}
										// Without a match the file is renamed with _binary_err
										// only when archiving; otherwise it stays in place.
										if (arc) {
											util
													.renameFile(
															new File(busyf),
															new StringBuffer(
																	String
																			.valueOf(busyf))
																	.append(
																			"_binary_err")
																	.toString());
										}
									}
								}
							}
						}
					}
				}
				step = 5;
				// With sec 0, empty matching files are cleared before the scan.
				if (sec == 0) {
					io.clearEmpty(sdir, fname, fskip);
				}
				step = 6;
				// The FileVect is opened on a new name in the source directory made from "z" and
				// the current millis; sortCtrl fills it with the matching file names, leaving out
				// the fskip suffixes.
				FileVect fv = new FileVect();
				long lt = System.currentTimeMillis();
				fv.open(new StringBuffer(String.valueOf(sdir)).append("z")
						.append(Long.toString(lt)).toString(), 1);
				edi.sortCtrl(sdir, fname, fskip, 2200, fv);
				step = 7;
				String fbuf = new StringBuffer("SplitDests Number of files: ")
						.append((new Integer(fv.size(0))).toString())
						.toString();
				if (log != null) {
					log.writeLog(fbuf);
				} else {
					txt.text(fbuf, verbose, null);
				}
				Vector gp0 = null;
				Hashtable gpi = null;
				// The "group" list from tran is parsed as CSV rows; gpi maps column 1 of each row
				// to its row index, so a row "g,ABC,X1,Y1,X2,Y2" makes "ABC" find the pairs
				// (X1,Y1) and (X2,Y2).
				if (group) {
					step = 8;
					int lhandle = mt.setTrans(tran);
					gp0 = new Vector();
					gpi = new Hashtable();
					String[][] lst3 = new String[1][];
					String fb = mt.getTransLstC(lhandle, "group");
					lst3[0] = new Copy().arrayCopy(util.setClistc(fb));
					mt.closeTrans(lhandle);
					for (int kk = 0; kk < lst3[0].length; kk++) {
						String[][] mt1 = new String[1][];
						util.getCsv(lst3[0][kk], mt1);
						gpi.put(mt1[0][1], new Integer(kk));
						gp0.addElement(new Copy().arrayCopy(mt1[0]));
					}
				}
				step = 9;
				// process source files
				String busyf = null;
				boolean bfound = false;
				for (int idx = 0; idx < fv.size(0); idx++) {
					busyf = fv.readString(idx, 0);
					String busy = busyf;
					busyf = new StringBuffer(String.valueOf(sdir)).append(
							busyf).toString();
					if (!bfound) {
						 bfound = util.isFileReady(busyf);
					}
					if (bfound) {
						if (util.isFileReady(busyf, sec)) {
							if (arc) {
								util.copyFile(busyf, new StringBuffer(String
										.valueOf(arcp)).append(busy).toString());
							}
							if (log != null) {
								log.writeLog(busyf);
							} else {
								txt.text(busyf, verbose, null);
							}
							// A _detail file left from an earlier run of this source file is
							// removed first.
							if (mvedi) {
								if (new File(new StringBuffer(String
										.valueOf(busyf)).append("_detail")
										.toString()).isFile()) {
									util.rmFile(new File(new StringBuffer(
											String.valueOf(busyf)).append(
											"_detail").toString()));
								}
							}
							String extMssg = busyf;
							// A local copy of the flag, so one file found not to be EBCDIC does
							// not switch conversion off for the files after it.
							boolean ebcout = this.ebcout;
							boolean proc_binary = true;
							// When not converting EBCDIC, type 10 to 19 files are renamed with
							// _binary_err and type 7 files are moved unchanged into the
							// destination path; neither is split.
							if (!ebcout) {
								byte[] cmd = edi.readTop(busyf);
								FileTypes ft = new FileTypes(busyf, busyf);
								k1 = ft.getTypeNumber();
								if (k1 > 9 && k1 < 20) {
									proc_binary = false;
									if (log != null) {
										log
												.writeLog(new StringBuffer(
														"SplitDest isBinary !ebcdic moved to ")
														.append(busyf)
														.append("_binary_err")
														.toString());
									} else {
										txt
												.text(
														new StringBuffer(
																"SplitDest isBinary !ebcdic moved to ")
																.append(busyf)
																.append(
																		"_binary_err")
																.toString(),
														true, null);
									}
									util
											.renameFile(new File(busyf),
													new StringBuffer(
															String
																	.valueOf(busyf))
															.append(
																	"_binary_err")
															.toString());
								}
								if (k1 == 7) {
									proc_binary = false;
									util
											.renameFile(new File(busyf),new StringBuffer(String.valueOf(path))
															.append(busy).toString());
								}
							}
							if (proc_binary) {
								// Conversion writes busyf_ebcx and splitting then works on that
								// copy, leaving the source file unchanged.
								if (ebcout) {
									ebcout = ebcdic.isEbcdic(busyf);
								}
								if (ebcout) {
									extMssg = new StringBuffer(String
											.valueOf(busyf)).append("_ebcx")
											.toString();
									ebcdic.toAsci(busyf, extMssg, ebcmap);
								}
								step = 10;
								// The unblocked _blck output replaces the working file only when
								// it is non-empty; without EBCDIC conversion the working file is
								// the source file itself.
								if (unblock) {
									unBlock(extMssg, new StringBuffer(String
											.valueOf(extMssg)).append("_blck")
											.toString(), block);
									if ((new File(new StringBuffer(String
											.valueOf(extMssg)).append("_blck")
											.toString())).length() > 0) {
										if ((new File(extMssg)).isFile()) {
											util.rmFile(new File(extMssg));
											util.pause(1);
										}
										util
												.renameFile(
														new File(
																new StringBuffer(
																		String
																				.valueOf(extMssg))
																		.append(
																				"_blck")
																		.toString()),
														extMssg);
									}
								}
								step = 11;
								// The delimiter in partner field 6 decides stripping: -n skips it
								// when that delimiter is LF or CR, -b skips it when it is CR, and
								// with no delimiter the file is always stripped, so line ends that
								// terminate segments stay.
								if (rmcrnl || rmnl) {
									byte[] hx = edi.readTop(extMssg);
									byte[][] pt1 = edi.getMsgPartner(hx, false,
											true);
									if (pt1[6].length > 0) {
										if (rmnl
												&& (pt1[6][0] != 10 && pt1[6][0] != 13)) {
											edi.stripCrNl(extMssg, rmnl);
										}
										if (!rmnl && pt1[6][0] != 13) {
											edi.stripCrNl(extMssg, rmnl);
										}
									} else {
										edi.stripCrNl(extMssg, rmnl);
									}
								}
								step = 12;
								// fil1 starts with the working file; setFileSt may add more
								// entries, and those later entries are removed under -r.
								Vector fil1 = new Vector();
								fil1.addElement(extMssg);
								if (seg) {
									step = 13;
									// Terminators found here are stored in the fields, so every
									// later file in the run reuses them instead of detecting its
									// own.
									if (segt.length() == 0) {
										step = 131;
										byte[] bf = edi.readTop(extMssg);
										FileTypes ftx = new FileTypes();
										step = 132;
										if (ftx.isX12(bf)) {
											segt = edi.getSegTerm(bf);
										}
										step = 133;
									}
									step = 140;
									if (edfsegt.length() == 0) {
										byte[] bf = edi.readTop(extMssg);
										FileTypes ftx = new FileTypes();
										if (ftx.isEdifact(bf)) {
											edfsegt = edi.getEdfSegTerm(bf);
										}
									}
									step = 150;
									byte[] bsx = edi.setSegTerm(segt);
									byte[] bsx1 = edi.setSegTerm(edfsegt);
									byte[] bsx2 = edi.setSegTerm(subs);
									String extMssg2 = new StringBuffer(String
											.valueOf(extMssg)).append("_temp")
											.toString();
									step = 160;
									// setFileSt reads extMssg and writes extMssg_temp, using the
									// change-id file and version; the temp output replaces the
									// working file only when non-empty.
									String[] setVals = new String[] { extMssg,
											extMssg2, chid, version, null };
									byte[][] sgterm = new byte[3][];
									sgterm[0] = bsx;
									sgterm[1] = bsx1;
									sgterm[2] = bsx2;
									step = 170;
									edi.setFileSt(setVals, sgterm,
											x12, fil1);
									if (new File(extMssg2).length() > 0) {
										if ((new File(extMssg)).isFile()) {
											util.rmFile(new File(extMssg));
										}
										util.renameFile(new File(extMssg2),
												extMssg);
									} else {
										util.rmFile(new File(extMssg2));
									}
								}
								step = 14;
								for (int lx = 0; lx < fil1.size(); lx++) {
									step = 15;
									String fil1n = (String) fil1.elementAt(lx);
									// vb[1] holds start and end entries, hence the halving, and
									// vb[3] holds error lines.
									Vector vb[] = edi.getEdiFiles(fil1n);
									int icount = vb[1].size() / 2;
									int itext = 0;
									boolean bppost = true;
									// One sequence value per working file; every message from it
									// shares seq1, and the itext counter keeps their names apart.
									String seq1 = io.getSeq(1, 9);
									// A file with errors (unless -p partial) or with no messages
									// is copied to _err, reported by mail and not posted.
									if (vb[3].size() > 0 && !partial
											|| 0 == vb[1].size()) {
										bppost = false;
										String efile = new StringBuffer(String
												.valueOf(busyf)).append("_err")
												.toString();
										String[] er = new String[vb[3].size() + 2];
										er[0] = new StringBuffer(
												"SplitDest error processing file ")
												.append(busyf).toString();
										for (int lk = 0; lk < vb[3].size(); lk++) {
											er[lk + 1] = (String) vb[3]
													.elementAt(lk);
										}
										er[er.length - 1] = new StringBuffer(
												"file has been copied to ")
												.append(efile).toString();
										sendMail(fil1n, "Acme SplitDest error",
												new Copy().arrayCopy(er), false);
										util.copyFile(busyf, efile);
									}
									step = 16;
									for (int jj = 0; jj < icount && bppost; jj++) {
										step = 17;
										// bytx1 is message jj+1; under -t, element 1 of the first
										// vector from getFilesRecSt becomes the delimiter bytes
										// that set7 keeps.
										byte[] bytx1 = (new Copy()
												.arrayCopy(edi.getEdiFiles(
														fil1n, vb, jj + 1)));
										byte[] bytx2 = null;
										byte[] bytx8 = new byte[0];
										if (s7) {
											Vector[] st = edi
													.getFilesRecSt(bytx1);
											if (st.length > 0) {
												bytx8 = new Copy()
														.arrayCopy((byte[]) st[0]
																.elementAt(1));
											}
										}
										// recs[1] holds start and end indices into the records in
										// recs[2], two per message.
										Vector recs[] = edi.getEdiRecs(bytx1,
												false, false);
										int rcount = recs[1].size() / 2;
										int rpos = 0;
										step = 18;
										if (rcount > 0) {
											for (int lx1 = 0; lx1 < rcount; lx1++) {
												step = 19;
												// mk keeps this message's position in recs[1] so
												// each copy written in the lz loop rereads the same
												// pair.
												int mk = rpos;
												int linx = 0;
												Vector vpar = new Vector();
												if (group) {
													step = 20;
													int g1 = ((Integer) recs[1]
															.elementAt(rpos))
															.intValue();
													rpos += 1;
													int g2 = ((Integer) recs[1]
															.elementAt(rpos))
															.intValue()
															+ 1;
													rpos += 1;
													byte[] firstRec = new Copy()
															.arrayCopy((byte[]) recs[2]
																	.elementAt(g1++));
													// The header record plus up to two following records
													// are joined for getMsgPartner: with g1 at 1 after
													// the increment and g2 above 2, records 0, 1 and 2
													// are read; otherwise only record 0.
													ByteArrayOutputStream bao = new ByteArrayOutputStream();
													int g3 = g1 + 1 < g2 ? (g1 + 2)
															: g1;
													for (int lz = g1 - 1; lz < g3; lz++) {
														byte[] bax = new Copy()
																.arrayCopy((byte[]) recs[2]
																		.elementAt(lz));
														bao.write(bax, 0,
																bax.length);
													}
													step = 21;
													byte[][] gm = new Copy()
															.arrayCopy(edi
																	.getMsgPartner(
																			bao
																					.toByteArray(),
																			false,
																			false));
													bao.close();
													// The lookup key is partner field 3, the same field
													// later printed as "To:".
													Integer indx = (Integer) gpi
															.get(new String(
																	gm[3]));
													if (indx != null) {
														int lz = indx
																.intValue();
														step = 22;
														String[] g0 = new Copy()
																.arrayCopy((String[]) gp0
																		.elementAt(lz));
														// Columns from 2 onward are taken in pairs (kk-1,
														// kk); a pair is tried only when its second column
														// is non-empty.
														for (int kk = 3; kk < g0.length; kk += 2) {
															step = 23;
															if (g0[kk]
																	.length() > 0) {
																byte[][] ga = new byte[4][];
																ga[0] = new byte[0];
																ga[1] = new byte[0];
																ga[2] = g0[kk - 1]
																		.length() > 0 ? g0[kk - 1]
																		.getBytes()
																		: "".getBytes();
																ga[3] = g0[kk]
																		.length() > 0 ? g0[kk]
																		.getBytes()
																		: "".getBytes();
																byte[][] gx = new byte[2][];
																boolean bfx = false;
																linx = (g1 - 1);
																// Starting at the header record, records with index
																// below 3 are tried until setPartner accepts one;
																// the rewritten record goes to vpar and linx keeps
																// its position.
																while (!bfx
																		&& linx < 3) {
																	gx[0] = new Copy()
																			.arrayCopy((byte[]) recs[2]
																					.elementAt(linx));
																	bfx = edi
																			.setPartner(
																					gx,
																					ga);
																	if (bfx) {
																		vpar
																				.addElement(new Copy()
																						.arrayCopy(gx[1]));
																	} else {
																		linx++;
																	}
																}
															}
														}
													}
												} // end if group
												step = 24;
												// The first pass writes the message as it is; each
												// later pass puts vpar[lz] at linx and writes
												// another copy. With vpar size 2 there are three
												// passes, and -g x skips the first.
												for (int lz = -1; lz < vpar
														.size();) {
													step = 25;
													rpos = mk;
													if (lz > -1) {
														recs[2]
																.setElementAt(
																		new Copy()
																				.arrayCopy((byte[]) vpar
																						.elementAt(lz)),
																		linx);
													}
													lz++;
													boolean bpx = true;
													if (lz == 0 && xcldg
															&& vpar.size() > 0) {
														bpx = false;
													}
													if (bpx) {
														step = 26;
														int f0 = ((Integer) recs[1]
																.elementAt(rpos))
																.intValue();
														rpos += 1;
														int f1 = ((Integer) recs[1]
																.elementAt(rpos))
																.intValue()
																+ 1;
														rpos += 1;
														// The header record is written first, then the
														// records up to the end index: a pair (4,9) gives
														// record 4 followed by 5 through 9.
														byte[] ft = new Copy()
																.arrayCopy((byte[]) recs[2]
																		.elementAt(f0++));
														ByteArrayOutputStream bao = new ByteArrayOutputStream();
														int f3 = f0 + 1 < f1 ? (f0 + 2)
																: f0;
														for (int lzx = f0 - 1; lzx < f3; lzx++) {
															byte[] bax = new Copy()
																	.arrayCopy((byte[]) recs[2]
																			.elementAt(lzx));
															bao.write(bax, 0,
																	bax.length);
														}
														step = 27;
														byte[][] par = new Copy()
																.arrayCopy(edi
																		.getMsgPartner(
																				bao
																						.toByteArray(),
																				false,
																				false));
														bao.close();
														// Any leftover busyf_tmp is removed first so this
														// copy holds only its own records.
														String sfn = new StringBuffer(
																String
																		.valueOf(busyf))
																.append("_tmp")
																.toString();
														if ((new File(sfn))
																.isFile()) {
															util.rmFile(new File(
																	sfn));
															util.pause(1);
														}
														rfx = rfile.getRaf(sfn,
																true);
														step = 28;
														try {
															rfx.write(ft, 0,
																	ft.length);
															while (f0 < f1) {
																byte[] bax = new Copy()
																		.arrayCopy((byte[]) recs[2]
																				.elementAt(f0++));
																// Under -t every record after the header passes
																// through set7, with partner field 6 replaced by the
																// bytes found earlier.
																if (s7) {
																	par[6] = bytx8;
																	bax = set7(
																			bax,
																			par);
																}
																rfx.write(bax, 0,
																		bax.length);
															}
														} catch (Exception ef) {
															if (log != null) {
																log
																		.writeLog(new StringBuffer(
																				"SplitDests ee:")
																				.append(
																						ef
																								.toString())
																				.toString());
															} else {
																txt
																		.text(
																				new StringBuffer(
																						"SplitDests ee:")
																						.append(
																								ef
																										.toString())
																						.toString(),
																				true,
																				null);
															}
														}
														rfile.closeRfile(rfx,
																sfn);
														String[] dests = new String[] { path };
														// The sender subdirectory is used only when its
														// canonical path lies under path, so a sender id
														// such as "../x" leaves the message in path itself.
														if (usesndr) {
															if (par[1].length > 0) {
																String sndrDir = new StringBuffer(
																		String
																				.valueOf(path))
																		.append(
																				new String(
																						par[1]))
																		.append(
																				"/")
																		.toString();
																if (isInside(path, sndrDir)) {
																	dests[0] = util.mkdirs(sndrDir);
																}
															}
														}
														step = 29;
														String era = "";
														// The notice trans file is opened for each copy and
														// looked up by sender and receiver; ne[2] and ne[3]
														// become the notice address and host and stay set
														// for later messages.
														if (mail_notice) {
															Trans noticeTr = new Trans(
																	notice_trans);
															String[] ne = noticeTr
																	.getTrans(
																			"mail_notice",
																			new String(
																					par[1]),
																			new String(
																					par[3]));
															if (ne != null
																	&& ne.length > 0
																	&& ne[2]
																			.length() > 0) {
																notice_email = ne[2];
																notice_emailhost = ne[3];
																boolean bprint = true;
																// ne[4] restricts notices to file types: "3*5"
																// becomes "*3*5*", and a file of type 5 matches
																// "*5*" so the notice is sent.
																if (ne[4]
																		.length() > 0) {
																	bprint = false;
																	String cmpr = new StringBuffer(
																			"*")
																			.append(
																					ne[4])
																			.append(
																					"*")
																			.toString();
																	FileTypes ft1 = new FileTypes();
																	int type1 = ft1
																			.getType(
																					busyf,
																					busyf);
																	if (cmpr
																			.indexOf(new StringBuffer(
																					"*")
																					.append(
																							Integer
																									.toString(type1))
																					.append(
																							"*")
																					.toString()) > -1) {
																		bprint = true;
																	}
																}
																if (bprint) {
																	String[] smsg = new String[3];
																	smsg[0] = new StringBuffer(
																			"From:    ")
																			.append(
																					new String(
																							par[1]))
																			.toString();
																	smsg[1] = new StringBuffer(
																			"To:      ")
																			.append(
																					new String(
																							par[3]))
																			.toString();
																	smsg[2] = new StringBuffer(
																			"Control: ")
																			.append(
																					new String(
																							par[4]))
																			.toString();
																	sendMail(
																			busyf,
																			new StringBuffer(
																					"Acme file ")
																					.append(
																							new String(
																									par[4]))
																					.toString(),
																			smsg,
																			true);
																}
															}
															noticeTr.close();
														} // end if mail_notice
														if (spth) {
															// The mvedi match gives the destination directory in
															// lt1[2], with a separator added, and an optional
															// file name in lt1[7].
															if (mvedi) {
																String[] lt1 = new Copy()
																		.arrayCopy(edi
																				.getMatch(
																						sfn,
																						busyf,
																						mvtran,
																						"mvedi",
																						"mvxml",
																						"",
																						mt));
																if (lt1 != null
																		&& lt1.length > 0
																		&& lt1[2].length() > 0) {
																	if (lt1.length > 7) {
																		era = lt1[7];
																	}
																	String fex = lt1[2];
																	String fx = fex
																			.substring(
																					fex
																							.length() - 1,
																					fex
																							.length());
																	String fxs = File.separator;
																	if (!fx
																			.equals(fxs)) {
																		fex = new StringBuffer(
																				String
																						.valueOf(fex))
																				.append(
																						fxs)
																				.toString();
																	}
																	dests = new String[1];
																	dests[0] = fex;
																}
															} else {
																// The sender_dir match gives destinations in tl0[0]
																// separated by '|', so "/out/a/|/out/b/" yields two,
																// and a file name in tl0[7].
																String[] tl0 = edi
																		.getMatch(
																				sfn,
																				busyf,
																				tran,
																				"sender_dir",
																				"sender_dir_xml",
																				"",
																				mt);
																if (tl0 != null
																		&& tl0.length > 0
																		&& tl0[0].length() > 0) {
																	era = tl0[7];
																	dests = util
																			.stringToArray(
																					tl0[0],
																					'|',
																					1,
																					false);
																}
															}
														} // end if spth
														step = 30;
														String sfy = sfn;
														// In append mode the first copy for a destination
														// and receiver gets a new name, and later copies
														// reuse it, so appendFile keeps adding to one file
														// in the source directory until it is moved at the
														// end of the cycle.
														if (append) {
															step = 31;
															int iapend = isplt
																	.size();
															String s3 = new StringBuffer(
																	String
																			.valueOf(dests[0]))
																	.append(
																			new String(
																					par[3]))
																	.toString();
															Integer i3 = (Integer) isplt
																	.get(s3);
															if (i3 == null) {
																isplt
																		.put(
																				s3,
																				new Integer(
																						iapend));
																appd
																		.addElement(new StringBuffer(
																				String
																						.valueOf(util
																								.stripChar(
																										namePart(par[3]),
																										' ')))
																				.append(
																						"_")
																				.append(
																						seq1)
																				.append(
																						"_")
																				.append(
																						util
																								.padInt(
																										++itext,
																										3))
																				.toString());
																adir
																		.addElement(dests[0]);
															}
															i3 = (Integer) isplt
																	.get(s3);
															sfy = (String) appd
																	.elementAt(i3
																			.intValue());
															;
														} else {
															// The name is the receiver id with slashes turned
															// into underscores and spaces dropped, then seq1 and
															// a three-digit counter: receiver "AB C/1" gives
															// "ABC_1_", then seq1, "_001".
															sfy = new StringBuffer(
																	String
																			.valueOf(util
																					.stripChar(
																							namePart(par[3]),
																							' ')))
																	.append(
																			"_")
																	.append(
																			seq1)
																	.append(
																			"_")
																	.append(
																			util
																					.padInt(
																							++itext,
																							3))
																	.toString();
														}
														step = 32;
														// The file is assembled in the source directory, or
														// in the -f move directory when one is set and not
														// appending.
														String ffn = new StringBuffer(
																String
																		.valueOf(sdir))
																.append(sfy)
																.toString();
														if (mvdir != null) {
															if (!append) {
																ffn = new StringBuffer(
																		String
																				.valueOf(mvdir))
																		.append(
																				sfy)
																		.toString();
															}
														}
														// lflen is the assembled size, used only in the
														// summary log line.
														util.appendFile(sfn,
																ffn);
														long lflen = (new File(
																ffn)).length();
														for (int it0 = 0; it0 < dests.length; it0++) {
															String tx1 = "";
															String sxt = dests[it0];
															// For files under 1 MiB (1048576 bytes) with
															// buffered write on, ffn itself is written out;
															// otherwise a _temp copy is made for each
															// destination and moved.
															if (!append) {
																step = 33;
																long lfe = (new File(
																		ffn))
																		.length();
																String fnm31 = new StringBuffer(
																		String
																				.valueOf(ffn))
																		.append(
																				"_temp")
																		.toString();
																if (buffered_write
																		&& lfe < 1024 * 1024) {
																	fnm31 = ffn;
																} else {
																	util
																			.copyFile(
																					ffn,
																					fnm31);
																}
																// Name choice: the source file's name when -o is set
																// and no file of that name exists at the
																// destination, else the trans-file name era, else
																// sfy followed by seq1 again.
																if (orig
																		&& !(new File(
																				new StringBuffer(
																						String
																								.valueOf(sxt))
																						.append(
																								busy)
																						.toString()))
																				.isFile()) {
																	if (buffered_write
																			&& lfe < 1024 * 1024) {
																		tx1 = new StringBuffer(
																				"w:")
																				.append(
																						fnm31)
																				.append(
																						":")
																				.append(
																						sxt)
																				.append(
																						busy)
																				.toString();
																		io
																				.writeFileBuffered(
																						fnm31,
																						new StringBuffer(
																								String
																										.valueOf(sxt))
																								.append(
																										busy)
																								.toString());
																	} else {
																		tx1 = new StringBuffer(
																				"m:")
																				.append(
																						fnm31)
																				.append(
																						":")
																				.append(
																						sxt)
																				.append(
																						busy)
																				.toString();
																		util
																				.moveFile(
																						fnm31,
																						new StringBuffer(
																								String
																										.valueOf(sxt))
																								.append(
																										busy)
																								.toString());
																	}
																} else if (era
																		.length() > 0) {
																	sfy = era;
																	if (buffered_write
																			&& lfe < 1024 * 1024) {
																		tx1 = new StringBuffer(
																				"w:")
																				.append(
																						fnm31)
																				.append(
																						":")
																				.append(
																						sxt)
																				.append(
																						sfy)
																				.toString();
																		io
																				.writeFileBuffered(
																						fnm31,
																						new StringBuffer(
																								String
																										.valueOf(sxt))
																								.append(
																										sfy)
																								.toString());
																	} else {
																		tx1 = new StringBuffer(
																				"m:")
																				.append(
																						fnm31)
																				.append(
																						":")
																				.append(
																						sxt)
																				.append(
																						sfy)
																				.toString();
																		util
																				.moveFile(
																						fnm31,
																						new StringBuffer(
																								String
																										.valueOf(sxt))
																								.append(
																										sfy)
																								.toString());
																	}
																} else {
																	if (buffered_write
																			&& lfe < 1024 * 1024) {
																		tx1 = new StringBuffer(
																				"w:")
																				.append(
																						fnm31)
																				.append(
																						":")
																				.append(
																						sxt)
																				.append(
																						sfy)
																				.append(
																						seq1)
																				.toString();
																		io
																				.writeFileBuffered(
																						fnm31,
																						new StringBuffer(
																								String
																										.valueOf(sxt))
																								.append(
																										sfy)
																								.append(
																										seq1)
																								.toString());
																	} else {
																		tx1 = new StringBuffer(
																				"m:")
																				.append(
																						fnm31)
																				.append(
																						":")
																				.append(
																						sxt)
																				.append(
																						sfy)
																				.append(
																						seq1)
																				.toString();
																		util
																				.moveFile(
																						fnm31,
																						new StringBuffer(
																								String
																										.valueOf(sxt))
																								.append(
																										sfy)
																								.append(
																										seq1)
																								.toString());
																	}
																}
															} // end if ! append
															// tx1 records "w:" for buffered writes and "m:" for
															// moves; in append mode it stays empty.
															if (log != null) {
																log.writeLog(tx1);
															} else {
																txt.text(tx1,
																		verbose,
																		null);
															}
														} // end for each (it0 < dests.length) subsections
														// ffn is removed after all destinations have been
														// served; in append mode the working copy sfn is
														// removed instead, not the accumulated file.
														util.rmFile(new File(
																append ? sfn : ffn));
														// Summary line: source name, final name and
														// assembled size.
														if (log != null) {
															log
																	.writeLog(new StringBuffer(
																			String
																					.valueOf(busy))
																			.append(
																					":")
																			.append(
																					sfy)
																			.append(
																					":")
																			.append(
																					lflen)
																			.toString());
														}
													} // end if (bpx)
												} // end for (lz < vpar.size())
											} // end for (lx1 < rcount)
											step = 34;
										} else {
											// A message with no records renames the source to
											// _msg<N>_err, N being jj+1, and reports it: jj 2
											// gives "_msg3_err" and "messages before 3 were sent".
											step = 35;
											String efile2 = new StringBuffer(
													String.valueOf(busyf))
													.append("_msg").append(
															String.valueOf(jj + 1))
													.append("_err").toString();
											String[] er2 = new String[4];
											er2[0] = new StringBuffer(
													"SplitDest failed on file ")
													.append(busyf).toString();
											er2[1] = new StringBuffer(
													"failed on message ")
													.append(String.valueOf(jj + 1))
													.toString();
											er2[2] = "";
											if (jj > 0) {
												er2[2] = new StringBuffer(
														"messages before ")
														.append(
																String
																		.valueOf(jj + 1))
														.append(" were sent")
														.toString();
											}
											er2[3] = new StringBuffer(
													"file has been renamed ")
													.append(efile2).toString();
											sendMail(efile2,
													"Acme SplitDest failed",
													new Copy().arrayCopy(er2),
													false);
											util.renameFile(new File(busyf),
													efile2);
										}
										// A 10 ms pause follows each message when a readiness
										// delay is set.
										if (sec > 0) {
											Thread.sleep(10);
										}
									} //end all messages for (jj < icount)
									step = 36;
									if (lx > 0) {
										if (remove) {
											util.rmFile(new File(fil1n));
										}
									}
								} // end for (lx < fil1.size())
								step = 37;
								// The local flag is true only when conversion happened, so only
								// then is the _ebcx copy removed.
								if (ebcout) {
									util.rmFile(new File(extMssg));
								}
								if (remove) {
									util.rmFile(new File(busyf));
								}
								try {
									Thread.sleep(10);
								} catch (Exception ef) {
								}
							} // end if proc_binary
						} // end if(isFileReady(busyf,sec))
					} // end if(bfound)
				} // end for files - main loop
				fv.clear();
				step = 38;
				// Logged when the two values from getMax, printed as max and thc, are less than 20
				// apart.
				int[] mt1 = mt.getMax();
				if ((mt1[1] - mt1[0]) < 20) {
					if (log != null) {
						log
								.writeLog(new StringBuffer("Mt max:").append(
										Integer.toString(mt1[0])).append(
										" thc:").append(Integer.toString(mt1[1]))
										.toString());
					} else {
						txt.text(new StringBuffer("Mt max:").append(
								Integer.toString(mt1[0])).append(" thc:")
								.append(Integer.toString(mt1[1])).toString(),
								true, null);
					}
				}
				step = 39;
				// At the end of each continuous cycle, appended files are moved from the source
				// directory to their destinations and the bookkeeping restarts, so the next cycle
				// begins new files.
				if (cont) {
					if (append) {
						step = 40;
						for (int lx = 0; lx < appd.size(); lx++) {
							step = 41;
							String sff = (String) appd.elementAt(lx);
							String sff1 = (String) adir.elementAt(lx);
							sff = new StringBuffer(String.valueOf(sdir)).append(
									sff).toString();
							util.moveFile(sff, new StringBuffer(String
									.valueOf(sff1)).append(
									(String) appd.elementAt(lx)).toString());
						}
						appd = new Vector();
						adir = new Vector();
						isplt = new Hashtable();
					}
					step = 42;
					// Waits up to min*5 polls; each checks the stop file and rescans, and finding
					// files sets lx past the limit to start the next pass at once: min 5 gives up
					// to 25 polls.
					for (int lx = 0; lx < min * 5;) {
						step = 43;
						// The stop file releases the lock and exits the JVM directly, so run's
						// teardown is not reached.
						if (util.checkStop(stop, 12, true)) {
							if (lk) {
								plock.rmVlock(5, vlockKey);
							}
							System.exit(0);
						}
						lt = System.currentTimeMillis();
						fv.open(new StringBuffer(String.valueOf(sdir)).append(
								"z").append(Long.toString(lt)).toString(), 1);
						edi.sortCtrl(sdir, fname, fskip, 2200, fv);
						if (fv.size(0) > 0) {
							lx = min * 6;
						}
						fv.clear();
						lx++;
					} // end for (lx < min * 5)
				} // end if cont
			} catch (Exception e2) {
				// The error names the step reached; in continuous mode the loop pauses one second
				// and starts another pass, otherwise it ends.
				String eva = new StringBuffer("writeDests:").append(
						Integer.toString(step)).append(":").append(
						e2.toString()).toString();
				if (log != null) {
					log.writeLog(eva);
				} else {
					txt.text(eva, true, null);
				}
				try {
					if (ferr) {
						Thread.sleep(1000);
					}
				} catch (Exception ef) {
				}
				;
			}
		} // end while(ferr)
		// Reached only when not continuous, or after a failed pass outside continuous mode; the
		// lock is released and appended files are moved.
		if (lk) {
			plock.rmVlock(5, vlockKey);
		}
		if (append) {
			for (int lx = 0; lx < appd.size(); lx++) {
				String sff = (String) appd.elementAt(lx);
				String sff1 = (String) adir.elementAt(lx);
				sff = new StringBuffer(String.valueOf(sdir)).append(sff)
						.toString();
				util.moveFile(sff, new StringBuffer(String.valueOf(sff1))
						.append((String) appd.elementAt(lx)).toString());
			}
		}
	}

	/**
	 * unBlock, adds a line seperator after each fixed length record
	 */
	public void unBlock(String file, String file1, int lrecl) {
		DataInputStream din = null;
		DataOutputStream dou = null;
		try {
			File finc = new File(file);
			// Reads lrecl-byte records, trims each and writes it followed by LF: a 300-byte file
			// with lrecl 132 gives records of 132, 132 and 36 bytes, so three lines.
			int rec = (int) finc.length();
			byte[] ba = new byte[lrecl];
			byte[] ev = new byte[lrecl];
			byte[] ba1 = new byte[1];
			ba1[0] = (byte) 10;
			FileInputStream fin = new FileInputStream(file);
			din = new DataInputStream(new BufferedInputStream(
					fin));
			fin = null;
			String val = "";
			FileOutputStream fout = new FileOutputStream(file1);
			dou = new DataOutputStream(new BufferedOutputStream(
					fout));
			fout = null;
			int rpt = 0;
			while (rpt < rec) {
				int klrecl = lrecl;
				// The last record takes only the bytes left, so readFully never reads past the
				// end.
				if ((rec - rpt) < lrecl) {
					klrecl = (rec - rpt);
				}
				din.readFully(ba, 0, klrecl);
				// trim removes leading and trailing characters up to space, and the bytes go
				// through the platform default charset.
				val = new String(ba, 0, klrecl).trim();
				byte[] baz = val.getBytes();
				int blen = baz.length;
				dou.write(new Copy().arrayCopy(baz), 0, blen);
				dou.write(new Copy().arrayCopy(ba1), 0, 1);
				rpt = (rpt += klrecl);
			}
			din.close();
			din = null;
			dou.flush();
			dou.close();
			dou = null;
		} catch (Exception e) {
			// On failure both streams are closed and the output file may be partial; split only
			// checks that it is non-empty.
			try {
				din.close();
			} catch (Exception exx) {
			}
			;
			try {
				dou.close();
			} catch (Exception exx) {
			}
			;
		}
	}

	/**
	 * partner id as a single file name component
	 */
	private String namePart(byte[] id) {
		// Replaces both path separators so an id cannot add directory levels: "A/B\C" becomes
		// "A_B_C".
		return new String(id).replace('/', '_').replace('\\', '_');
	}

	/**
	 * true if target lies within the base directory
	 */
	private boolean isInside(String base, String target) {
		try {
			// Canonical paths resolve ".." and links; both get a trailing separator so "/out/ab/"
			// is not counted inside "/out/a/", while the base itself counts as inside.
			String b = new File(base).getCanonicalPath();
			String t = new File(target).getCanonicalPath();
			if (!b.endsWith(File.separator)) {
				b = b + File.separator;
			}
			return (t + File.separator).startsWith(b);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Same as run, for callers that use this name.
	 */
	public void writeDests() {
		run();
	}
}
