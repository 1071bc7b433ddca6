/*
 * Reads command entries from a properties file and runs them in a repeating loop. Entries naming
 * eforward.client.EdiSend run in-process with their text relayed; entries naming eforward.Start or
 * eforward.StartEmsg are launched through Start, or through a Proc when once is set. setup parses
 * the flags through setParms and checks that the properties file opens. run then calls setCmds and
 * the command pass again and again until cont is off, a stop file appears, the semaphore check
 * fails or the service reports inactive. Cmd entries with too few fields are written to a side
 * file and handed to a Send running on the Mt under the inner class S.
 */
package brinevik.bin;

import brinevik.bin.nt.SCMEvent;
import brinevik.bin.nt.SCMEventListener;
import brinevik.bin.nt.SCMEventManager;
import brinevik.bin.nt.Sv;

import eforward.Start;
import eforward.client.EdiSend;
import eforward.client.EdiSendEMsg;
import eforward.client.EdiSendListenC;
import eforward.client.EdiSendMsg;
import eforward.util.Copy;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.Log;
import eforward.util.MailQue;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Plock;
import eforward.util.Proc;
import eforward.util.Properties;
import eforward.util.Sem;
import eforward.util.Trans;
import eforward.util.Txt;
import eforward.util.Util;

import java.util.Vector;

public class Cmd implements SCMEventListener {

	/**
	 * The Mt passed by the caller, or the one setParms creates with thc when none was given; runmt
	 * is set only in the latter case, so run calls end on it only then.
	 */
	Mt 			  iMt = null;
	boolean 	  runmt = false;
	public boolean		ok = false;
	boolean 	  verbose = false;
	boolean 	  debug = false;
	boolean 	  sysout = false;
	boolean 	  lk = false;
	boolean 	  cont = false;
	boolean 	  cnc = false;
	boolean 	  sndrun = false;
	boolean 	  call = false;
	boolean 	  fast = false;
	boolean 	  lshr = false;
	boolean 	  once = false;
	boolean 	  exit = false;
	boolean 	  mail = false;
	boolean 	  log = false;
	boolean 	  hrly = false;
	/**
	 * Count from -L; when it is positive and the semaphore check fails, the loop stops instead of
	 * skipping the pass.
	 */
	int 	  	  semc = 0;
	int 	  	  thc = 400;
	/**
	 * In fast mode, counts waits after a pass that sent files. Example: a pass sends files, so pol
	 * becomes 1; the next passes take it to 2, 3 and 4, each with a single 10-second wait; then 5
	 * resets it to 0 and full waits resume.
	 */
	int 	  	  pol = 0;
	/**
	 * Fast-mode wait in seconds, turned into 10-second steps as (fwait+1)/10: the default 20 gives
	 * 2 steps, and 29 gives 3.
	 */
	int 		  fwait = 20;
	/**
	 * Incremented for every EdiSend entry on every setCmds call and never reset, so once it
	 * reaches 10 the listener is created only when call is set.
	 */
	int	  		  cnt = 0;
	/**
	 * CSV of host, port and two further values, built by setParmsCmd from the first EdiSend entry
	 * carrying -r, and used to create the EdiSendListenC.
	 */
	String		  ir = null;
	String 		  outtxt = "";
	int 		  min = 15;
	String 		  iodir = "";
	String 		  ionm = "cmd";
	String		  prop = "";
	String	  	  mdir = "";
	String	  	  mfile = "";
	String		  altprop = "cmd.properties";
	String		  stop = "";
	String		  snd_prop = "";
	String		  snd_verbose = null;
	String		  snd_wait = null;
	/**
	 * The last list of short cmd entries written to snd_prop; setCmds compares against it so the
	 * file is rewritten only when the list changes.
	 */
	java.util.Vector snd_cmd = null;
	String		  aliasd = "";
	String		  alias_sub = "";
	String		  lshr_file = "";
	String 		  mtrans = "";
	String		  mqdir = "";
	String 		  ldir = "";
	String 		  lfile = "";
	Proc		  iProc = null;
	EdiSendListenC esl = null;
	Util		  iUtil = new Util();
	Txt		 	  tX = new Txt(true, 50);
	Io			  iO = new Io();
	Plock			   iP = new Plock();
	MailQue mQ = null;
	Log lG = null;
	public EdiSendMsg vMsg = null;
	EdiSendEMsg eMsg = null;
	Sv service = null;
	S snd = null;
	
	public Cmd() {
		
		ok = true;
		
	}
	
	/**
	 * Parses the arguments and runs the whole loop inside the constructor; ok stays false when
	 * setup fails.
	 */
	public Cmd(String args[], Mt m) {
		
		iMt = m;
		if(!setup(args))
			return;
		ok = true;
		run();
		
	}
	
	/**
	 * Also installs msg on the Mt before running, so its text output goes to the caller's message.
	 */
	public Cmd(String args[], Mt m, EdiSendMsg msg) {
		
		iMt = m;
		vMsg = msg;
		if(!setup(args))
			return;
		iMt.setMsg(vMsg);
		ok = true;
		run();
		
	}	
	
	/**
	 * Event ID 1 clears cont, waits two seconds and ends the JVM; every other ID is ignored.
	 */
	public void handleSCMEvent( SCMEvent event )
	{
		switch( event.getID())
		{
        case 1 : // service stop
			tX.text("Eforward Client service stopped",verbose,null);
			try {
				cont = false;
				Thread.sleep(2000);
				System.exit(0);
			}
			catch(Exception e) { }
            break;
		}
			
	}

	public static void main(String[] args) {

		Cmd cmd = new Cmd();
		if(!cmd.setup(args))
			return;
		cmd.run();

	}
	
	/**
	 * Drains every available line from msg, echoing each through tX; outtxt keeps only the last
	 * line.
	 */
	public void out(EdiSendMsg msg) {
		
		outtxt = "";
		while(msg.isTextAvailable()) {
			String msgText = msg.getMsgText();
			outtxt = msgText;
			tX.text(msgText,verbose,vMsg);
		}

	}
	
	public void run() {

		java.io.File tf = null;
		Sem sem = new Sem();
		IoCap ic = null;
		IoCap iec = null;
		// With -u, two IoCap captures write under iodir, the second named with an "e" suffix.
		if(sysout) {
			ic = new IoCap();
			iec = new IoCap();
			ic.startOutByteArray(iodir,ionm,false,false,null,iMt);
			iec.startOutByteArray(iodir,ionm+"e",true,false,null,iMt);
		}
		if(lshr)
			sem.startSem(lshr_file,iMt,semc);
		if(mail) {
			mQ = new MailQue(mqdir,iMt);
			mQ.startQue();
		}
		if(log) {
			lG = new Log(ldir,lfile,false,hrly,iMt);
			lG.addPoolLog("Cmd start");
			lG.setFmt("yyyyMMdd.HH:mm:ss");
		}
		try {
			boolean goon = true;
			// A one-element array, so setCmds can empty and refill the same Vector in place.
			Vector v[] = new Vector[1];
			v[0] = new Vector();
			String tlis[] = {"_ebcx","_err","_blck","_temp","_partnernotsetup","_idx","_vct"};
			boolean active = true;
			if(service != null) active = service.getActive();
			int runcnt = 0;
			// Without -c, goon is set to cont (false) in the first pass, so the loop runs a single
			// pass.
			while(goon && active) {
				try {
					// While the semaphore reports sleep, waits in 2-second steps, re-reading the
					// service state so a stop request is still seen.
					if(lshr && sem.isSleep()) {
						Thread.sleep(100);
						while(sem.isSleep() && active) {
							Thread.sleep(2000);
							if(service != null) active = service.getActive();
						}
					}
					boolean sm = true;
					if(lshr) {
						sm = sem.isSem();
						if(!sm && semc > 0) {
							goon = false;
							cont = false;
						}
					}
					if(active && sm) {
						if(debug && sysout)
							tX.text("Cmd run "+new java.util.Date(),true,vMsg);
						goon = cont;

						// With once, the command list is read only on the first pass and a Proc is
						// created for it; later passes reuse v.
						if(!once || runcnt == 0) {

							setCmds(v);
							if(once) iProc = new Proc(iMt);

						}

						// sir holds the host, resolved to an address, then the port; fields 3 and
						// 2 go to the constructor first. The listener is created at most once.
						if((call||cnt<10) && ir != null && esl == null) {

							String sir[] = iUtil.setArray(iUtil.getCsv(ir),4);
							java.net.InetAddress addr = java.net.InetAddress.getByName(sir[0]);
							int iport = iUtil.getInt(sir[1]);
							if(debug) tX.text("Cmd run EdiSendListenC esl "+sir[3]+" "+sir[2]);
							esl = new EdiSendListenC(sir[3],sir[2],addr,iport,null,iMt);

						}
						
						if(esl != null)
						 esl.data(true);

						boolean isEdiSend = false;
						boolean isStart = false;
						boolean isStartEmsg = false;
						int fs = 0;
						for(int i=0;i<v[0].size() && active;i++) {
							String s = (String)v[0].elementAt(i);
							String vA[] = new Copy().arrayCopy(iUtil.getCsv(s));
							if(debug) tX.text("Cmd run v"+vA+" "+iUtil.appnd(vA,"^"));

							// Entry fields after the first two become the program arguments.
							// Example: "x^eforward.client.EdiSend^-p..." gives arg = ["-p..."].
							String arg[] = new String[vA.length-2];
							for(int j=0;j<arg.length;j++)
								arg[j] = vA[j+2];
							String argA = iUtil.appnd(arg,"^");

							// EdiSend entries run on every pass, even with once; only Start
							// entries are limited to the first pass.
							isEdiSend = vA[1].equals("eforward.client.EdiSend");
							if(isEdiSend && active) {
								try {
									if(debug && sysout) tX.text("Cmd.run eforward.client.EdiSend",true,vMsg);
									EdiSend es = new EdiSend(false,iMt);
									es.msg.setAssured(true);
									es.msg.setCmdCli(true);
									if(esl != null && esl.isListen()) {
										es.msg.setListenAddr(esl.getListenAddr());
										es.msg.setListenPort(esl.getListenPort());
										es.msg.setSession(esl.getSession());
									}
									// A bare -a argument is widened to -a,,f before the send runs.
									for(int j=0;j<arg.length;j++)
										if(arg[j].equals("-a"))
											arg[j] = "-a,,f";
									String es_args[] = new Copy().arrayCopy(arg);
									es.runEdiSend(es_args);
									// Polls every 20 ms while the send runs, relaying its text,
									// then drains once more to catch lines left after it finished.
									while(es.msg.isRunning) {
										out(es.msg);
										Thread.sleep(20);
									}
									out(es.msg);
									// fs is overwritten by each EdiSend entry, so after the pass
									// it holds the count from the last one, which drives pol in
									// fast mode.
									fs = es.msg.getFilesSent();
									if(es.msg.getReturn_value() == 1) {
										if(verbose && sysout) tX.text("Cmd run negative return "+new java.util.Date(),true,vMsg);
										Thread.sleep(100);
									}
									if(debug && sysout) tX.text("Cmd.run eforward.client.EdiSend done",true,vMsg);
								}
								catch(Exception e) {
									tX.text("Cmd.run eforward.client.EdiSend "+e.toString(),true,vMsg);
									if(verbose) Thread.sleep(100);
								}
								if(service != null) active = service.getActive();
							}
							if(service != null) active = service.getActive();
							
							if(!once || runcnt == 0) {
								
							isStart = vA[1].equals("eforward.Start");
							isStartEmsg = vA[1].equals("eforward.StartEmsg");
							if((isStart||isStartEmsg) && active) {
								if(debug && sysout) tX.text("Cmd.run eforward.Start",true,vMsg);
								// With once, vA[2] is the member, vA[3] the method and vA[4]
								// onward the parameters handed to runMtMethod.
								if(once) {
									String method = vA[3];
									String members[] = {vA[2]};
									String parms[] = new String[vA.length-4];
									for(int j=0;j<parms.length;j++)
										parms[j] = vA[j+4];
									iProc.runMtMethod(method,members,parms,"run","end");
									if(debug && sysout) tX.text("Cmd.run runMtMethod "+method+" "+vA[2],true,vMsg);
								}
								else {					
									if(debug && sysout) tX.text("Cmd.run eforward.Start iMt "+iUtil.appnd(arg,"^"),true,vMsg);
									Start es = null;
									// One EdiSendEMsg is shared by all StartEmsg runs and wired to
									// the mail queue, which is null without -m.
									if(isStartEmsg) {
										if(eMsg == null) {
											eMsg = new EdiSendEMsg();
											eMsg.setMq(mQ);
										}
										es = new Start(eMsg,iMt);
									}
									else {
										es = new Start(iMt);
									}
									// When the first argument contains "split.jar" in any letter
									// case, it is replaced by a fixed value before Start runs.
									String targ = iUtil.textToLower(arg[0]);
									if(targ.indexOf("split.jar") > -1)
										arg[0] = "xxxxxx";
									es.run(new Copy().arrayCopy(arg));
									if(debug && sysout) tX.text("Cmd.run eforward.Start done",true,vMsg);
								}
							}

							}
							if(service != null) active = service.getActive();
						}
						runcnt = 1;
						
						// When the second value returned by getMax minus the first is below 20,
						// both are printed.
						int rt[] = new Copy().arrayCopy(iMt.getMax());
						if((rt[1]-rt[0]) < 20)
							tX.text("Mt max:"+Integer.toString(rt[0])+" thc:"+Integer.toString(rt[1]),true,vMsg);

						if(cont) {
							if(debug) tX.text("Cmd run wait");
							if(service != null) active = service.getActive();

							if(fast) {

								int fl = (fwait+1)/10;
								if(fl < 1) fl = 1;
								if(fs > 0 || pol > 0) pol++;
								if(pol > 4) pol = 0;
								// Each step sleeps 10 seconds and then looks for the stop file. If
								// found, the file is deleted, the sender is stopped and every loop
								// flag is cleared.
								for(int wc=0;wc<fl && active;wc++) {
									Thread.sleep(10000);
									if(stop.length() > 0) {
										tf = new java.io.File(stop);
										if(tf.isFile()) {
											iUtil.rmFile(tf);
											if(snd != null) snd.stop();
											Thread.sleep(5000);
											active = false;
											goon = false;
											cont = false;
										}
									}
									if(active) {
										if(service != null) active = service.getActive();
										// While pol is set, the wait ends after one step.
										// Otherwise any monitored directory holding a matching
										// file ends it.
										if(pol > 0) {
											wc = fl;
										}
										else {
											// mdir and mfile are parallel CSV lists from the
											// monitor property, read by the same index.
											String md[] = new Copy().arrayCopy(iUtil.getCsv(mdir));
											String mf[] = new Copy().arrayCopy(iUtil.getCsv(mfile));
											for(int m=0;m<md.length&&active;m++) {
												if(iUtil.getFiles(md[m],mf[m],tlis,0,true).size() > 0)
													wc = fl;
											}
										}
									}
								}

							}
							else {

								// The slow wait runs up to min*20 rounds and is also capped at
								// min*58000 ms. With min 15 that is 300 rounds or 870000 ms,
								// whichever ends first.
								long tpast = System.currentTimeMillis();
		
								long tld = 58000;
								int wc = 0;
								int wm = 0;
								while(wc < (min*20) && active) {

									if(stop.length() > 0 && iUtil.checkStop(stop,12,true)) {
										if(snd != null) snd.stop();
										Thread.sleep(5000);
										active = false;
										goon = false;
										cont = false;
									}
									else if(esl != null && esl.data(true)) {
										while(wc < 10) {
											wc++;
											Thread.sleep(3000);
										}
										wc = (min*20)+1;
									}
									else if(stop.length() == 0)
										Thread.sleep(1000);

									if(active) {
												
										if(service != null) active = service.getActive();
										wm++;
										// Monitored directories are scanned only every sixth
										// round.
										if(wm > 5) {
											wm = 0;
											String md[] = new Copy().arrayCopy(iUtil.getCsv(mdir));
											String mf[] = new Copy().arrayCopy(iUtil.getCsv(mfile));
											for(int m=0;m<md.length&&active;m++) {
												if(iUtil.getFiles(md[m],mf[m],tlis,0,true).size() > 0)
													wc = (min*20)+1;
											}
										}
										if((System.currentTimeMillis()-tpast) > (min*tld))
											wc = (min*20)+1;
										
									}
									wc++;
								}
							}
							if(debug) tX.text("Cmd run done wait");
						}
					}
				}
				catch(Exception e) {
					tX.text("Cmd loop:"+e.toString(),verbose,vMsg);
					try {
						if(goon && active)
							Thread.sleep(30000);
					}
					catch(Exception e1) { }
				}
			}

			// On shutdown the cmdx lock is released and the sender stopped first; the mail queue
			// is then flushed, with a five-step pause before it stops, followed by the semaphore,
			// listener, log and captures.
			if(lk)
				iP.rmNlock("cmdx");
			if(snd != null)
				snd.stop();
		}
		catch(Exception e) {
			tX.text("Cmd loop:"+e.toString(),verbose,vMsg);
		}
		if(mail) {
			mQ.setNow(true);
			iUtil.pause(5);
			mQ.stopQue();
		}
		if(lshr)
			sem.stopSem();
		if(esl != null)
			 try { esl.stopRun(); } catch(Exception e) { }
		if(log)
			lG.close();
		if(sysout) {
			ic.stopOut();
			iec.stopOut();
		}
		if(service != null) {
			service.setDone();
			service.setActive(false);
		}
		if(exit)
			tX.text("Done with Cmd... ...closing",true,vMsg);
		// Ends the Mt only when it was created here; with -e it is ended again and the JVM exits.
		if(runmt)
			iMt.end();
		if(exit) {
			try {
				Thread.sleep(1000);
				iMt.end();
				Thread.sleep(2000);
			}
			catch(Exception e) { }
			System.exit(0);
		}

	}
	
	/**
	 * Reopens the properties file on every call, so edits take effect between passes. If the file
	 * cannot be opened, v is left unchanged.
	 */
	public void setCmds(Vector v[]) {
		
		Properties iProp = new Properties();
		if (!iProp.openPropFile(prop, altprop)) {
			iProp.closePropFile();
			tX.text("Failed to open Cmd properties file",true,null);
			return;
		}
		// Removes the first element vc times, emptying v in place for the caller.
		int vc = v[0].size();
		for(int i=0;i<vc;i++)
			v[0].removeElementAt(0);
		Vector snd_err = new Vector();
		Vector pairs = null;
		try {
			pairs = (Vector)iProp.setPairs().clone();
		} catch (Exception e2) {
			tX.text("Cmd.setCmds setPairs:"+e2.toString(),true,null);
		}
		iProp.closePropFile();
		
		try {
			int pi = 0;
			while (pi < pairs.size()) {
				String pair[] = new Copy().arrayCopy((String[])pairs.elementAt(pi));
				pi++;
				
				// once is only ever set here, never cleared, so a later edit cannot turn it off.
				if(pair[0].equals("once")) {
					if(iUtil.stringToArray(pair[1],'^',1,true)[0].equalsIgnoreCase("true"))
						once = true;
				}

				// Each ^-separated path is split into a directory, which is created, and a file
				// name, kept as parallel CSV lists.
				if(pair[0].equals("monitor")) {
					String pvls1[] = iUtil.stringToArray(pair[1],'^',1,true);
					String pvls2[] = new String[pvls1.length];
					for(int i=0;i<pvls1.length;i++) {
						String f = iUtil.setPath(pvls1[i]);
						iUtil.separatePath(f);
						String fp = iUtil.filePath;
						String fn = iUtil.fileName;
						pvls1[i] = iUtil.mkdirs(fp);
						pvls2[i] = fn;
					}
					mdir = iUtil.setCsv(pvls1);
					mfile = iUtil.setCsv(pvls2);
				}
				
				// cnc makes the connector start only on the first setCmds call that sees it.
				// Fields 0 and 1 and the remaining fields, as CSV, go to Start.run.
				if(pair[0].equals("connector")) {
					if(!cnc) {
						cnc = true;
						try {
							String pvls[] = iUtil.stringToArray(pair[1],'^',3,true);
							Start x = new Start();
							String ppvls[] = new Copy().arrayCopy(pvls,2,pvls.length-2);
							x.run(pvls[0],pvls[1],iUtil.setCsv(new Copy().arrayCopy(ppvls)));
						}
						catch(Exception e) {
							tX.text("setCmds connector e:"+e.toString(),true,null);
						}
					}
				}

				// An entry needs at least three ^ fields; shorter ones are recorded as "cmd=<first
				// field>#" in snd_err instead of being run.
				if (pair[0].equals("cmd")) {
					String tA[] = iUtil.stringToArray(pair[1],'^',2,true);
					if(tA.length > 2) {
						if(debug) tX.text("cmd:"+iUtil.appnd(tA,"~"),true,null);
						if(tA[1].equals("eforward.client.EdiSend")) {
							cnt++;
							if(ir == null)
								setParmsCmd(new Copy().arrayCopy(tA));
							if(aliasd.length() > 0) {
								String ta[] = {"-A"+alias_sub+","+aliasd};
								tA = iUtil.append(tA,ta);
							}
						}
						v[0].addElement(iUtil.setCsv(new Copy().arrayCopy(tA)));
					}
					else
						snd_err.addElement("cmd="+tA[0]+"#");
				}

			}

		} catch (Exception e2) {
			tX.text("setCmds e:"+e2.toString(),true,null);
		}
		
			// Once a short-entry list has been seen, every later call compares snd_err with
			// snd_cmd and rewrites snd_prop when they differ, including when the list becomes
			// empty. S is added to the Mt only on the first such call.
			boolean isnew = false;
			boolean issame = true;
			if(snd_cmd == null && snd_err.size() > 0) {
				snd_cmd = new Vector();
				isnew = true;
			}
			if(snd_cmd != null) {
				if(snd_err.size() != snd_cmd.size()) issame = false;
				for(int i=0;i<snd_err.size()&&issame;i++)
					if(!((String)snd_err.elementAt(i)).equals((String)snd_cmd.elementAt(i)))
						issame = false;
				if(!issame)	{
					snd_cmd = new Vector();
					for(int i=0;i<snd_err.size();i++) {
						String s = (String)snd_err.elementAt(i);
						snd_cmd.addElement(s);
					}
					iO.writeInputFile(snd_prop,snd_cmd);
				}
				if(isnew) {
					snd = new S();
					String cmda[] = {""};
					iMt.add(snd,"run","end",cmda);
				}
			}

	}

	/**
	 * Returns true at once with defaults when getParms throws or returns null. An unknown flag
	 * prints the usage text and returns false. Otherwise the Mt is created if needed and, with a
	 * positive -w, the cmdx lock must be obtained.
	 */
	public boolean setParms(String[] args) {
		
		Parameters para = new Parameters(iUtil);
		java.util.Vector v = null;
		try {
			v = (Vector)para.getParms(args).clone();
		}
		catch (Exception e) {
		}		
		boolean ok = false;
		if (v == null)
			return true;
		alias_sub = "";
		aliasd = "";
		stop = "xxxx";

		// first pass: alias, shared lock and thread count
		int vi = 0;
		while (vi < v.size()) {

			char pf = ((Character) v.elementAt(vi)).charValue();
			vi++;
			String pr = (String) v.elementAt(vi);
			vi++;

			switch (pf) {
			case 'A':
					String aA[] = iUtil.stringToArray(pr,',',2,true);
					alias_sub = aA[0];
					aliasd = aA[1];
				break;
			// lshr is enabled only when the path has a directory part; the second field sets semc.
			case 'L':
					String tnA[] = iUtil.stringToArray(pr,',',2,true);
					tnA[0] = iUtil.setPath(tnA[0]);
					String ts = iUtil.setPath(tnA[0]);
					iUtil.separatePath(ts);
					String tph = iUtil.filePath;
					String tnm = iUtil.fileName;
					if(tph.length() > 0) {
						lshr_file = iUtil.mkdirs(tph)+tnm;
						lshr = true;
					}
					semc = iUtil.getInt(tnA[1]);
				break;
			// Thread counts below 300 are raised to 300.
			case 'T':
				thc = iUtil.getInt(pr);
				if(thc < 300) thc = 300;
				break;
			default:
				break;
			}

		}

		vi = 0;
		while (vi < v.size()) {

			char pf = ((Character) v.elementAt(vi)).charValue();
			vi++;
			String pr = (String) v.elementAt(vi);
			vi++;

			switch (pf) {
			case 'A':
			case 'L':
			case 'T':
				break;
			// An existing stop file is deleted at startup, so a leftover one does not end the
			// first wait.
			case 'q':
				stop = iUtil.setPath(pr);
				java.io.File tf = new java.io.File(stop);
				if(tf.isFile()) iUtil.rmFile(tf);
				break;
			// Registers this object for service events and starts Sv on its own thread, with an
			// optional port.
			case 'S':
					service = new Sv();
					SCMEventManager.getInstance().addSCMEventListener(this);
					if(pr.length() > 0)
						   service.setPort(pr);
					Thread svct = new Thread(service);
					svct.start();
				break;
			// A first field of "d" also turns on debug output.
			case 'v':
				verbose = true;
				snd_verbose = "-v";
				String tpa[] = iUtil.stringToArray(pr,',',1,true);
				if(tpa[0].equals("d"))
					debug = true;
				break;
			case 'l':
					String tA[] = iUtil.stringToArray(pr,',',2,true);
					iUtil.separatePath(iUtil.setPath(iUtil.setPath(tA[0])));
					ldir = iUtil.mkdirs(iUtil.filePath);
					lfile = iUtil.fileName;
					log = true;
					if(tA[1].length() > 0 && tA[1].equalsIgnoreCase("true"))
						hrly = true;
				break;
			// The mail queue is enabled only when the Trans lookup of mail/dir gives a non-empty
			// second element.
			case 'm':
					mtrans = iUtil.setPath(pr);
					Trans mTrans = new Trans(mtrans);
					String mA[] = new Copy().arrayCopy(mTrans.getTrans("mail","dir"));
					if(mA.length > 0 && mA[1].length() > 0) {
						iUtil.separatePath(iUtil.setPath(mA[1]));
						mqdir = iUtil.mkdirs(iUtil.filePath);
						mail = true;
					}
					mTrans.close();
				break;
			// Values below 10 are ignored, leaving fwait at 20.
			case 'f':
				   fast = true;
				   int inwait = iUtil.getInt(pr);
				   if(inwait > 9)
					   fwait = inwait;
				break;
			case 'o':
				once = true;
				break;
			case 'u':
				 sysout = true;
				 iodir = iUtil.setPath(pr);
				 iUtil.separatePath(iodir);
				 String tpath = iUtil.filePath;
				 String tname = iUtil.fileName;
				 iodir = iUtil.mkdirs(tpath);
				 if(tname.length() > 0)
					ionm = tname;
				break;
			// Any positive value makes setParms take the cmdx lock and run release it; the raw
			// text is passed on to Send as -w.
			case 'w':
				int inw = iUtil.getInt(pr);
				snd_wait = "-w"+pr;
				if(inw > 0)
					lk = true;
				break;
			// A non-numeric minute count falls back to 15, and values below 1 become 1; a second
			// field of "call" sets call.
			case 'c':
				cont = true;
				String tsa[] = iUtil.stringToArray(pr,',',3,true);
				try {
					min = new Integer(tsa[0]).intValue();
				}
				catch(NumberFormatException e) {
					min = 15;
				}
				if(min < 1)
					min = 1;
				if(tsa[1].equals("call"))
					call = true;
				break;
			// The name defaults to cmdtmp.properties; a one-line placeholder is written when the
			// file is missing, and snd_prop is derived from this path.
			case 'p':
					prop = iUtil.setPath(pr);
					iUtil.separatePath(prop);
					String tph = iUtil.filePath;
					String tnm = iUtil.fileName;
					if(tph.length() > 0) {
						if(tnm.length() == 0)
							tnm = "cmdtmp.properties";
						prop = iUtil.mkdirs(tph)+tnm;
						java.io.File pf2 = new java.io.File(prop);
						if(!pf2.isFile()) {
							java.util.Vector pv = new java.util.Vector();
							pv.addElement("# place holder for actual cmd properties file");
							iO.writeInputFile(prop,pv);
						}
					}
					snd_prop = prop+"_Send";
				break;
			case 'e':
				exit = true;
				break;
			default:
				tX.text("usage: "
				+ "[-c{loop minutes}]"+
				     "[-p{properties file}]"+
				"[-q{stop file}]"+
						 "[-w{lock port}]"
						, true, null);
				return ok;
			}

		}
		
		boolean good = true;
		
		if(iMt == null) {
			iMt = new Mt(thc);
			runmt = true;
			if(debug)
				iMt.setDebug(true);
		}
		
		if(good && lk)
			good = iP.getNlock("cmdx");
		
		return (good);

	}

	/**
	 * Skips the first two fields and reads only -t (its first three values), -h (host) and -r. ir
	 * is set, as host and the three -t values, only when -r is present.
	 */
	public boolean setParmsCmd(String[] args) {
		
		Parameters para = new Parameters(iUtil);
		args = new Copy().arrayCopy(args,2,args.length-2);
		java.util.Vector v = para.getParms(args);
		if (v == null)
			return true;
		boolean ir_add = false;
		String iA = "";
		String iB = "";
		String iC = "";
		String iD = "";

		int vi = 0;
		while (vi < v.size()) {

			char pf = ((Character) v.elementAt(vi)).charValue();
			vi++;
			String pr = (String) v.elementAt(vi);
			vi++;

			switch (pf) {
			case 't':
						String tA[] = iUtil.stringToArray(pr,',',9,true);
						if(tA[0].length() > 0)
							iA = tA[0];
						if(tA[1].length() > 0)
							iB = tA[1];
						if(tA[2].length() > 0)
							iC = tA[2];
			    break;
			case 'r':
				ir_add = true;
				break;
			case 'h':
						String oA[] = iUtil.stringToArray(pr,',',1,false);
						if(oA.length > 0)
							iD = oA[0];
			    break;
			default:
				break;
			}

		}

		if(ir_add) {
			String tA[] = new String[4];
			tA[0] = iD;
			tA[1] = iA;
			tA[2] = iB;
			tA[3] = iC;
			ir = iUtil.setCsv(tA);
		}

		return (true);

	}
				
	/**
	 * The properties file is opened once here only to confirm it can be read before run starts.
	 */
	public boolean setup(String[] args) {
		
		if (!setParms(args)) {
			tX.text("Failed to read Cmd command line",true,null);
			return false;
		}
		Properties iProp = null;
		iProp = new Properties();
		if (!iProp.openPropFile(prop, altprop)) {
			iProp.closePropFile();
			tX.text("Failed first open of Cmd properties file",true,null);
			return false;
		}
		iProp.closePropFile();
		
		return true;
		
	}
	
	/**
	 * Runs a Send over the short-entry file, with -p<snd_prop> plus any -w and -v values, for as
	 * long as its run lasts.
	 */
	public class S {

		Send sender = null;

		public void run() {
			
			try {
				
				String sa1 = "-p"+snd_prop;
				if(snd_wait != null) sa1 += ","+snd_wait;
				if(snd_verbose != null) sa1 += ","+snd_verbose;
				String sa[] = iUtil.stringToArray(sa1,',',1,false);
				// The sender is kept before its run starts, so stop() reaches it.
				sender = new Send();
				sender.iMt = iMt;
				if(sender.setup(sa)) sender.run();
				
			}
			catch(Exception e) {
				tX.text("Cmd send e:"+e.toString(),true,null);
			}
	
		}
		
		public void stop() {
				
			if(sender != null) sender.stoprun();
	
		}

		/**
		 * Ignores its argument and returns true after run finishes.
		 */
		public boolean run(String argin) {
			
			run();
			
			return true;
				
		}

		/**
		 * Stops the sender if one was created; returns true either way.
		 */
		public boolean end() {
			
			if(sender != null) sender.stoprun();
			
			return true;
		}
	
	}

}
