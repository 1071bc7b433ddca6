/*
 * Scans a list of directories for files older than a set age and mails a report of them, or
 * removes files instead when its removal flags are set. main or the two-argument constructor calls
 * setParms first, which fills the flags, paths and age limits from the command line, and then run.
 * run loads the directory and address lists through setUsers, scans each directory, and hands the
 * report to sendMail. The report vector ov, the stop counter m and the mail queue mQ are shared
 * across these steps, and sendMail needs mQ to have been started by run. With -c the scan repeats
 * until iUtil.checkStop returns true, which exits the process.
 */
package brinevik.bin;

import eforward.util.Copy;
import eforward.util.EdiMbg;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.IoFile;
import eforward.util.MailQue;
import eforward.util.NameFilter;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Properties;
import eforward.util.Rfile;
import eforward.util.Sem;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

/**
* Monitor directories and mail notice of files that are not clearing.
*/
 
public class XMonitor
{
	// ------------------------------------------------------------
	// Private data.
	Mt iMt = null;					// MultiTasking parameters
	/**
	 * Set only by setParms when no Mt was passed in; run then calls end on that object as its last
	 * step.
	 */
	boolean runmt = false;				// do you allocate a Mt on the fly?
	boolean verbose = false;			// do you want the old file names printed?
	boolean recursive = false;				// do you want to scan recursively from the start directory?
	boolean minute = false;                         // check if minutes old?
	boolean subarc = true;
	boolean log = false;                            // are you logging?
	boolean lshr = false;                           // are you semaphoring?
	boolean rmdirs = false;                         // are you removing directories on recursive?
	boolean rmfiles = false;                        // are you removing all files in the directory(s)?
	boolean sysout = false;				// are you capturing sysout to a file?
	/**
	 * Taken from the count after the comma in the -L value.
	 */
	int semc = 0;                   		// semaphore count (number of allowed users)
	/**
	 * Set from -c, raised to at least 1, and passed to checkStop after each pass.
	 */
	int lmin = 15; 					// loop minutes
	/**
	 * Only read when minute is set; -d m,30 gives 30, and -d h,2 gives 120 because hours are
	 * multiplied by 60.
	 */
	int min = 15;					// minutes old to report
	String prop = ""; 				// properties file name
	/**
	 * Holds the epoch-seconds stamp written by run; the file part of the -l value replaces it.
	 */
	String dfile = "monitor.dat";			// data file name
	String ldir = "../logs/";                       // monitor log path
	/**
	 * setParms resets this to "xxxx"; when this file exists the list reading stops, checked once
	 * every 402 lines.
	 */
	String stop = "";			        // do you want to stop?
	String pre = "c";
	String iodir = "";                              // if you're outputing sysout, what path?
	String ionm = "";				// if you're outputing sysout, what name?
	String lshr_file = "";				// name of lshr semaphore file
	/**
	 * Filled from the "client" property and placed in the mail's first line.
	 */
	String cli = "";                        // email client name
	/**
	 * Filled from the "host" property; used when an email entry carries no host of its own.
	 */
	String emh = "";                        // email host name
	/**
	 * Each entry is the raw "email" property value, later split at a comma into recipient and
	 * host.
	 */
	Vector ev = new Vector();            // email to-list
	/**
	 * Each entry's file-name part serves as the name pattern for that directory.
	 */
	Vector dv = new Vector();            // directories
	/**
	 * setParms resets this to -1; it becomes at least 1 unless minute mode is on, and is passed as
	 * the day limit to both file listers.
	 */
	int fdays = 0;                          // days old files to report.
	// ------------------------------------------------------------
	// Parameter data.
	boolean cont = false;				// monitor continuously?
	// ------------------------------------------------------------
	// Class utilities.
	Util iUtil = new Util();
	Txt tX = new Txt();
	EdiMbg eMbg = new EdiMbg();
	Io iO = new Io();
	// ------------------------------------------------------------
	// Mail utilities.
	MailQue mQ = null;
	// ------------------------------------------------------------
        // object reference to Properties utility
        Properties pUtil = new Properties();
	
	// ------------------------------------------------------------
	// Constructor.
	/**
	* Bare constructor.
	*/
	public XMonitor ()
	{
	}
	// ------------------------------------------------------------
	/**
	* Construct a monitor with parameters and run it.
	*/
	public XMonitor (String[] iArg,
			 Mt iMt1)
	{
		iMt = iMt1;
		// If setParms rejects the arguments, the monitor returns without running.
		if (!setParms (iArg)) return;
		run();
	}
	// ------------------------------------------------------------
	/**
	* Run the monitor from the command line.
	*/
	public static void main (String[] iArg)
	{
		// --------------------------------------------------
		// Construct a Monitor.
		XMonitor dC = new XMonitor ();
		if (!dC.setParms(iArg)) return;
		dC.run();
	}
	// ------------------------------------------------------------
	/**
	* Run the monitor, looping if continuous.
	*/
	public void run ()
	{
		// --------------------------------------------------
		// setup the semaphore.
		Sem lS = new Sem();
		// --------------------------------------------------
		IoCap iOut = null;
		IoCap iE = null;
		// Starts true so the body runs once; each pass resets it to cont, so without -c there is a
		// single pass.
		boolean looping = true;
		if (sysout)
		{
			iOut = new IoCap();
			iE = new IoCap();
			iOut.startOutByteArray (iodir, ionm, false, false, null, iMt);
			iE.startOutByteArray (iodir, ionm+"e", true, false, null, iMt);
		}
		// --------------------------------------------------
		// Start the semaphore.
		if (lshr)
			lS.startSem (lshr_file, iMt, semc);
		// --------------------------------------------------
		// Wait while the semaphore sleeps.
		try
		{
			if (lshr)
			{
				// Polls at most 20 times, 2 s apart, so the wait for the semaphore ends after
				// about 40 s even if isSleep stays true.
				Thread.sleep (100);
				int lcnt = 0;
				while (lS.isSleep() && lcnt++ < 20)
				{
					try {
						Thread.sleep (2000);
						}
					catch (Exception e) {
						}
				}
			}
		}
		catch (Exception e)
			{
				}
		// --------------------------------------------------
		// If in high volume mode then only run if the
		// semaphore is setup.
		boolean sm = true;
		// In semaphore mode nothing runs without access: sm false skips both the mail queue and
		// the scan loop, and the method goes straight to cleanup.
		if (lshr) sm = lS.isSem();
		// --------------------------------------------------
		// Start the email queue if this process has access.
		if (sm)
		{
			mQ = new MailQue (iUtil.mkdirs("mail"), iMt);
			mQ.startQue();
		}
		// Once m is non-zero, both scan branches are skipped for all later directories and passes.
		int i = 0;
		int m = 0;
		int cc = 0;
		boolean ovflw = false;
		// Age threshold in milliseconds; for min = 15 this is 900000.
		int mv = 60000 * min;
		Vector ov = new Vector();
		// Loads both the directory and the address lists once; inside the loop setUsers reloads
		// only the addresses, so directory changes need a restart.
		setUsers (prop, true);
		while (looping && sm)
		{
			looping = cont;	
			// --------------------------------------------------
			// Run through each directory.
			for (i = 0; i < dv.size(); i++)
			{
				String dir = (String)dv.elementAt(i);
				// The entry is split into directory dr and pattern fp; fp is given to getFiles and
				// to NameFilter.match.
				String fi = iUtil.setPath (dir);
				iUtil.separatePath (fi);
				String dr = iUtil.filePath;
				String fp = iUtil.fileName;
				// --------------------------------------------------
				// Create the directory.
				if (dr.length() > 0) dr = iUtil.mkdirs (dr);
				// --------------------------------------------------
				// Remove or check the files in each directory.
				try
				{
					if (rmfiles || rmdirs)
					{
						if (!verbose)
							iUtil.rmRecursive (
									dr, fp,
									rmdirs);
						if (verbose)
							iUtil.rmRecursive (
									dr, fp,
									rmdirs,
									tX);
					}
					else
					{
						// prevTm holds seconds, since the stamp is written as nt / 1000 and
						// multiplied by 1000 again before formatting.
						long prevTm = 0;
						String tmstr = "yyMMdd";
						try
						{
						long nt = new Date().getTime();
						String logFile = ldir + dfile;
						File lF = new File (logFile);
						try
						{
							// A missing file or an unparsable first line leaves prevTm at 0, so a
							// fresh stamp is written.
							if (log && lF.isFile())
							{
								Vector ptm = new Vector();
								iO.readInputFile (logFile, ptm);
								if (ptm.size() > 0)
								{
									String ts = (String)ptm.elementAt(0);
									if (ts.length() > 0)
										prevTm = new Long (ts).longValue();
								}
							}
						}
						catch (Exception e)
							{
							}
						// --------------------------------------------------
						// Log the current time.
						RandomAccessFile raf = null;
						Rfile rF = new Rfile();
						try
						{
							if (log)
							{
								String sNow = eMbg.getDate (nt, tmstr);
								String sPrev= eMbg.getDate (prevTm * 1000, tmstr);
								// With the "yyMMdd" pattern, a stamp is appended only when the
								// stored day differs from today, giving at most one write per day.
								if (!sNow.equals(sPrev))
								{
									raf = rF.getRaf (logFile, true);
									raf.writeBytes (new Long((nt / 1000)).toString() + "\r\n");
								}
							}
						}
						catch (Exception e)
							{
							}
						// The file is closed outside the try block, so it is still released if the
						// write failed.
						if (raf != null) rF.closeRfile (raf, logFile);
						// --------------------------------------------------
						// List the old files in the directory.
						ov = new Vector();
						// Slot 0 is a blank later overwritten by the mail heading, and slot 1 is
						// the scan time; the mail step checks for more than these two entries.
						ov.addElement (""); // space
						ov.addElement ((new Date()).toString()); // date
						ovflw = false;
						if (!recursive && m == 0)
						{
							// The temporary list name carries dfile and the current millis and
							// ends in "_ebcx", the same suffix that is passed in exTypes.
							String lf = ldir+"mon_"+dfile+"_"+Long.toString(System.currentTimeMillis())+"_ebcx";
							// --------------------------------------------------
							// Create the list file.
							String[] newer = new String[3];
							newer[0] = fp;
							newer[1] = lf;
							newer[2] = null;
							String[] exTypes = new String[1];
							exTypes[0] = "_ebcx";
							int[] limit = new int[4];
							limit[0] = -1;
							// Only slot 1 of limit carries a value (fdays); the others are -1, and
							// only rm[0] is true.
							limit[1] = fdays;
							limit[2] = -1;
							limit[3] = -1;
							boolean[] rm = new boolean[4];
							rm[0] = true;
							rm[1] = false;
							rm[2] = false;
							rm[3] = false;
							iUtil.getFiles(dr, newer, exTypes, limit, rm, null);
							// If getFiles wrote no list, nothing is reported, but deletion of the
							// list path is still tried below.
							if (new File(lf).isFile())
							{
								IoFile iF = null;
								try
								{
									long[] off = iO.getOffL (lf);
									iF = iO.openIoFile (lf);
									cc = 0;
									String br = null;
									while ((br = iO.readLineFile (iF, off)) != null)
									{
										if (br.length() > 0)
										{
											// --------------------------------------------------
											// Check if the file is older than the set time.
											boolean ok = true;
											// Names in this list are joined to dr to form a path.
											long flt = new File (dr+br).lastModified();
											// In minute mode only files older than mv count;
											// otherwise every listed name counts, and the only age
											// limit is the fdays passed to getFiles.
											if (minute)
											{
												ok = false;
												if (System.currentTimeMillis() - flt > mv)
													ok = true;
											}
											if (ok)
											{
												// --------------------------------------------------
												// Print the old file.
												if (verbose)
												{
													long fl = new File (dr+br).lastModified();
													String fltm = eMbg.getDate (fl, "MM/dd/yyyy HH:mm");
													tX.text ("rm1 "+fltm+" "+dr+br, true, null);
												}
												// Each file adds two entries, so with the two
												// heading entries at most 19 files are listed (size
												// 40); later files only set ovflw, which adds
												// "[more]" to the mail.
												if (ov.size() < 40)
												{
													ov.addElement ("");
													EdiMbg em = new EdiMbg();
													String tst = em.getDate (flt, "MM/dd/yy HH:mm:ss");
													ov.addElement (tst + " " + dr+br);
												}
												else
													ovflw = true;
											}
										}
										// The check happens before the increment, so it fires when
										// cc is 401, on every 402nd line, and then resets the
										// count.
										if (cc++ > 400)
										{
											cc = 0;
											// --------------------------------------------------
											// Nap this thread.
											Thread.sleep (20);

											// --------------------------------------------------
											// Check if you quit.
											if (stop.length() > 0)
											{
												File sF = new File (stop);
												if (sF.isFile())
												{
													// Incrementing m both ends this list and blocks
													// every later scan in this run.
													m += 1;
													break;
												}
											}
										}
									}
								}
								catch (Exception e)
									{
									}
								// Closing after the catch releases the file even when reading
								// threw.
								if (iF != null) iF.close();
							}
							File lsF = new File (lf);
							iUtil.rmFile (lsF);
						}	

						if (recursive && m == 0)
						{
							FileReader fR = null;
							BufferedReader bR = null;
							FileOutputStream fOS = null;
							BufferedOutputStream bOS = null;
							String lf = null;
							try
							{
								// Unlike the non-recursive list, this name does not include dfile.
								lf = ldir+"mon_"+Long.toString(System.currentTimeMillis())+"_lst_ebcx";
								fOS = new FileOutputStream (lf);
								bOS = new BufferedOutputStream (fOS);
								String[] drs = null;
								String[] exTypes = new String[5];
								exTypes[0] = "_ebcx";
								exTypes[1] = "_idx";
								exTypes[2] = "_vct";
								exTypes[3] = "_plst";
								exTypes[4] = "_rename";
								String[] exEx = new String[7];
								exEx[0] = "properties";
								exEx[1] = "jbin";
								exEx[2] = "java";
								exEx[3] = "bin";
								exEx[4] = "svc";
								exEx[5] = "xmc";
								exEx[6] = "Eforward";
								// Each line read back is used as a complete path (new File(br)),
								// not joined to dr.
								iUtil.getFilesRecursive (dr, true, false, bOS, ldir, 0,
											 drs, fdays, exTypes, exEx);
								// The output is closed before reading so that all buffered paths
								// are on disk when the FileReader opens the file.
								try {bOS.close();} catch (Exception e) {}
								try {fOS.close();} catch (Exception e) {}
								// --------------------------------------------------
								// Run through the list of files.
								fR = new FileReader (lf);
								bR = new BufferedReader (fR, 16384);
								String br = null;
								cc = 0;
								NameFilter nf = new NameFilter();
								while ((br = bR.readLine()) != null)
								{
									// Blank lines and names not matching fp are skipped; because
									// the counter below sits inside this block, only matching
									// names advance cc.
									if (br.length() > 0 && nf.match (new File (br).getName(), fp, false))
									{
										// --------------------------------------------------
										// Check if the file is older than the set time.
										boolean ok = true;
										long flt = new File (br).lastModified();
										if (minute)
										{
											ok = false;
											if (System.currentTimeMillis() - flt > mv)
												ok = true;
										}
										if (ok)
										{
											// --------------------------------------------------
											// Print the old file.
											if (verbose)
											{
												long fl = new File (br).lastModified();
												String fltm = eMbg.getDate (fl, "MM/dd/yyyy HH:mm");
												tX.text ("rm2 "+fltm+" "+br, true, null);
											}
											if (ov.size() < 40)
											{
												ov.addElement ("");
												EdiMbg em = new EdiMbg();
												String tst = em.getDate (flt, "MM/dd/yy HH:mm:ss");
												ov.addElement (tst + " " + br);
											}
											else
												ovflw = true;
										}
										if (cc++ > 400)
										{
											cc = 0;
											// --------------------------------------------------
											// Nap this thread.
											Thread.sleep (20);

											// --------------------------------------------------
											// Check if you quit.
											if (stop.length() > 0)
											{
												File sF = new File (stop);
												if (sF.isFile())
												{
													m += 1;
													break;
												}
											}
										}
									}
								}
							}
							catch (Exception e)
								{
								}
							// Each close is guarded on its own because any stream may still be
							// null, or already closed, if the listing failed.
							try {bR.close();} catch (Exception e) {}
							try {fR.close();} catch (Exception e) {}
							try {bOS.close();} catch (Exception e) {}
							try {fOS.close();} catch (Exception e) {}
							// lf is null only if building its name failed, and then there is no
							// file to remove.
							if (lf != null)
							{
								File lFF = new File (lf);
								iUtil.rmFile (lFF);
							}
						}
						}
						catch (Exception e)
						{
							// Scan errors are printed, and the mail step still runs with whatever
							// ov holds.
							tX.text ("monitor:" + e.toString(), true, null);
						}
					}
					// -----------------------------------------------------
					// Send notice of dir not clearing?
					if (ov.size() > 2 && prop.length() > 0)
					{
						// Rereads client, host and email entries without touching dv, so address
						// edits take effect on the next report.
						setUsers (prop, false);
						String msg = "Files are not clearing for: " + cli;
						ov.setElementAt (msg, 0);
						if (ovflw)
						{
							ov.addElement ("");
							ov.addElement ("[more]");
						}
						Vector tv = new Vector();
						// --------------------------------------------------
						// Mail the contents to each listed address.
						for (int aa = 0; aa < ev.size(); aa++)
						{
							String ml = (String)ev.elementAt(aa);
							// An entry like "recipient,mailhost" yields both parts; with an empty
							// host part, emh from the "host" property is used.
							String[] adr = iUtil.stringToArray (ml, ',', 2, true);
							String to = adr[0];
							String em = "";
							if (adr[1].length() > 0) em = adr[1];
							if (em.length() == 0) em = emh;
							Io iO = new Io();
							// The same report is rewritten to ldir/monitor.txt for each recipient,
							// and that path is passed to sendMail as its log file.
							String fname=ldir+"monitor."+"txt";
							iO.writeInputFile (fname, ov);
							// tv is empty, so no extra lines are added; the to value is the fixed
							// address in the code, a comma, then the recipient.
							sendMail (ldir+"monitor."+"txt", "Files not clearing", tv,
									null, false, "MailQue.txt",
									"monitor@mail.example"+ ","+to, em);
						}
					}
				}
				catch (Exception e)
				{
					// A failure on one directory pauses 1 s in continuous mode, then the loop
					// moves on to the next directory.
					try {if (looping) Thread.sleep(1000);} catch (Exception e2) {}
				}
			}
			// System.exit ends the process here, so the semaphore, capture and mail-queue cleanup
			// below is not reached on that path.
			if (cont)
			{
				// --------------------------------------------------
				// Check if you're stopping the service.
				if (iUtil.checkStop (stop, lmin, false))
					System.exit(0);
			}
		}
		// --------------------------------------------------
		// End the system semaphore.
		if (lshr)
		{
			lS.stopSem();
		}
		if (sysout)
		{
			iOut.stopOut();
			iE.stopOut();
		}
		// mQ stays null when the semaphore denied access.
		if (mQ != null) mQ.stopQue();
		// --------------------------------------------------
		if (runmt)
		{
			iMt.end();
		}
	}
	// ------------------------------------------------------------
    	/**
     	* Send mail to send to users.
     	*/
	public synchronized void sendMail (String log, 
					   String sub,
				           Vector  lines,
				           String  attF,
                                           boolean remF,
                                           String  mailF,
					   String  to,
					   String  host)
    	{
        	try
        	{
			// Nothing is queued unless both to and host are non-empty; from run, to is never
			// empty, so only a missing host stops the mail.
			if (to.length() > 0 &&
			    host.length() > 0)
			{
        			String[] add = new String[0];
        			// Null or empty lines give a zero-length array.
        			if (lines != null)
        			{
                			add = new String [lines.size()];
                			if (add.length > 0)
                			{
                        			for (int i = 0; i < lines.size(); i++)
                        			{
                                			add[i] = (String)lines.elementAt(i);
                        			}
                			}
        			}
        			String[] attach = new Copy().arrayCopy (add);
        			// If mQ was never started, the resulting exception is caught and printed below
        			// instead of sending.
        			mQ.sendMail (log, to, host, sub, attach, attF, remF);
			}
    		}
   		catch (Exception e)
        		{
			this.tX.text ("mail:" + e.toString(), true, null);
        		}
    	}
	// ------------------------------------------------------------
	/**
	* Set the parameters.
	*/
	public boolean setParms (String[] iArg)
	{
		// The result alternates a Character flag and its String value, which both loops read as
		// pairs; null means the arguments could not be parsed.
		Vector iP = new Parameters(iUtil).getParms (iArg);
		boolean ok = false;
		// --------------------------------------------------
		// Set the defaults.
		verbose = false;
		recursive = false;
		minute = false;
		subarc = true;
		log = false;
		lmin = 15;
		dfile = "monitor.dat";
		ldir = "";
		stop = "xxxx";
		fdays = -1;
		pre = "c";
		// --------------------------------------------------
		// Display the usage.
		String usage = "usage: -p{monitor.lst}  -d{(m)inute/(d)ays/(h)ours),count} -l{clear_dat_path} [-c{loop minutes}] [-r{recursive}]";
		if (iP == null)
		{
			tX.text (usage, true, null);
			return ok;
		}
		// --------------------------------------------------
		// Cycle through all of the parameters to get the semaphore arguments.
		int i = 0;
		// The first pass reads only -L, so the semaphore settings are known before an Mt is
		// created; every other letter is passed over here.
		while (i < iP.size())
		{
			char ch = ((Character)iP.elementAt(i++)).charValue();
			String param = (String)iP.elementAt(i++);
			switch (ch)
			{
				case 'p': break;
				case 'd': break;
				case 'l': break;
				case 'c': break;
				case 'r': break;
				case 'L':
					{
						// The -L value is "path,count"; lshr is turned on only when the path has a
						// directory part, which is created.
						String[] fs = iUtil.stringToArray (param, ',', 2, true);
						fs[0] = iUtil.setPath (fs[0]);
					  	String ls = iUtil.setPath (fs[0]);
					  	iUtil.separatePath (ls);
					  	String sdir = iUtil.filePath;
					  	String sfile = iUtil.fileName;
					  	if (sdir.length() > 0)
					  	{
							lshr_file = iUtil.mkdirs(sdir) + sfile;
							lshr = true;
					  	}
						semc = iUtil.getInt (fs[1]);
					}
					break;
				case 'v': break;
				case 'u': break;
				case 'q': break;
				default:break;
			}
		}
		// --------------------------------------------------
		// Setup a Multi-Tasking object.
		if (iMt == null)
		{
			iMt = new Mt();
			runmt = true;
		}
		// --------------------------------------------------
		// Cycle through all of the parameters to get the other parameters.
		i = 0;
		// The second pass reads all other flags; an unknown letter now prints the usage and fails.
		while (i < iP.size())
		{
			char ch = ((Character)iP.elementAt(i++)).charValue();
			String param = (String)iP.elementAt(i++);
			switch (ch)
			{
				case 'p': prop = param;
					  break;
				case 'd':
					{
						// Only the first letter of the unit counts: for -d h,3, min becomes 180
						// and minute mode turns on; for -d d,0, fdays stays -1 and is then raised
						// to 1.
						String[] fs = iUtil.stringToArray (param, ',', 2, true);
						String f = "";
						if (fs[0].length() > 0) f = fs[0].substring(0,1);
						if (f.equals("m"))
						{
							minute = true;
							min = 15;
							int min1 = iUtil.getInt (fs[1]);
							if (min1 > 0) min = min1;
						}
						if (f.equals("h"))
						{
							minute = true;
							min = 60;
							int min1 = iUtil.getInt (fs[1]);
							if (min1 > 0) min = (min1 * 60);
						}
						if (f.equals("d"))
						{
							int fdays1 = iUtil.getInt (fs[1]);
							if (fdays1 > 0) fdays = fdays1;
						}
						if (!minute && fdays < 1) fdays = 1;
					}
					break;
				case 'T':
					break;
				case 'l':
					{
						// Log mode turns on only when the value has a directory part; the file
						// part is kept so it can be split off again after the loop.
						ldir = iUtil.setPath (param);
						iUtil.separatePath (ldir);
						String sdir = iUtil.filePath;
						String sfile = iUtil.fileName;
						if (sdir.length() > 0)
						{
							ldir = iUtil.mkdirs (sdir) + sfile;
							log = true;
						}
					}
					break;
				case 'c': cont = true;
					// A value of 0 or an unparsable number becomes 1 minute.
					lmin = iUtil.getInt(param);
					if (lmin < 1) lmin = 1;
					break;
				case 'r': recursive = true;
					  break;
				case 'L': break;
				case 'v':
					  {
						// Only the value 9 turns on verbose output.
						int ver = iUtil.getInt (param);
						if (ver == 9) verbose = true;
					  }
					  break;
				case 'u':
					  {
					  	// The capture directory is created, and ionm changes only when the value
					  	// has a file part.
					  	iodir = iUtil.setPath (param);
                                          	iUtil.separatePath (iodir);
                                          	String pp = iUtil.filePath;
                                          	String ff = iUtil.fileName;
                                          	iodir = iUtil.mkdirs (pp);
						sysout = true;
						if (ff.length() > 0) ionm = ff;
					  }
					  break;
				case 'q':
					{
					  // An existing stop file is deleted at startup, so only a file created during
					  // the run ends the list reading.
					  stop = iUtil.setPath (param);
					  File f = new File (stop);
					  if (f.isFile()) iUtil.rmFile (f);
					}
			  		break;
				// Failing here leaves any -L settings and Mt created in the first pass in place.
				default:tX.text (usage, true, null);
					return ok;
			}
		}
		// --------------------------------------------------
		// Pull the log directory and file name from ldir.
		ldir = iUtil.mkdirs (iUtil.setPath (ldir));
		try
		{
			if (log)
			{
				iUtil.separatePath (ldir);
				ldir = iUtil.filePath;
				if (iUtil.fileName.length() > 0) dfile = iUtil.fileName;
			}
			// --------------------------------------------------
			ok = true;
		}
		catch (Exception e)
		{
			tX.text ("Clear.setParms"+e.toString(),
		 			 true, null);
		}
		return ok;
	}
	// ------------------------------------------------------------
	/**
 	* Read the property file and setup the email address/server.
 	*/
	public synchronized void setUsers (String prop, boolean setv)
    	{
		// On an empty name or a failed open, the lists are left unchanged; with an empty prop, dv
		// stays empty and each pass scans nothing.
		if (prop.length() == 0 || !pUtil.openPropFile (prop, ""))
		{
			tX.text ("Failed to open jforward.monitor.Monitor properties file:"+prop);
			return;
		}
        	try
        	{
			// With setv false the directory list is kept, but ev is always rebuilt, so addresses
			// are replaced on every call.
			if (setv) dv = new Vector();
			ev = new Vector();
                	Vector pv = pUtil.setPairs();
                	String[] pr = null;
                	// Keys "email" and "dir" may repeat and each adds an entry; a repeated
                	// "client" or "host" keeps the last value; other keys are ignored.
                	for (int i = 0; i < pv.size();)
                	{
				pr = new Copy().arrayCopy ((String[])pv.elementAt(i++));
				if (pr[0].equals("client"))
					cli = pr[1];
				else if (pr[0].equals("host"))
					emh = pr[1];
                        	else if (pr[0].equals("email"))
                                	ev.addElement (pr[1]);
				else if (pr[0].equals("dir") && setv)
					dv.addElement (pr[1]);
                	}
        	}
        	catch (Exception e)
       			{
        		}
			// Closing after the catch runs even when reading the pairs threw.
			pUtil.closePropFile();
    	}
}
