/*
 * Runs a long-lived batch engine that reads "cmd" entries from a properties file into three
 * on-disk Sdat stores and keeps worker threads that act on them. The stores are dcr for receive
 * EdiSend commands, dcs for send EdiSend commands, and dcc for eforward.Start and
 * iProc.runMtMethod commands. main calls setParms, then run; run calls setCmds once to build the
 * stores, then starts a listener and the inner workers H, R (one per receive session), S (one per
 * send session) and M on the shared Mt pool. run reloads the commands when a "_new" copy of the
 * properties file appears or 15 minutes pass. All threads share the fields cont, active, runp, rh
 * and the stores, and each store access is wrapped in a named lock taken from iP.
 */
package brinevik.bin;

import brinevik.bin.nt.Sv;

import eforward.Start;
import eforward.client.EdiSend;
import eforward.client.EdiSendListenC;
import eforward.client.EdiSendMsg;
import eforward.util.Base64;
import eforward.util.Copy;
import eforward.util.EdiSecure;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.Log;
import eforward.util.MailQue;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Plock;
import eforward.util.Proc;
import eforward.util.ProcX;
import eforward.util.Properties;
import eforward.util.Sdat;
import eforward.util.Sem;
import eforward.util.Trans;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Bulk{
	Mt iMt=null;
	boolean runmt=false;
	boolean verbose=false;
	boolean debug=false;
	/**
	 * Every worker loop and the main loop in run keep going only while this is true; clearing it
	 * shuts everything down.
	 */
	boolean cont=true;
	boolean sysout=false;
	/**
	 * Mirrors the optional service's active flag; a false value ends the main loop and cuts worker
	 * waits short.
	 */
	boolean active=true;
	boolean lshr=false;
	/**
	 * Cleared while setCmds rewrites the stores, so the workers skip or stop their passes until it
	 * is set again.
	 */
	boolean runp=false;
	/**
	 * setCmds sets all three to true when it finishes, which ends the idle waits in R, S and M
	 * early so they pick up the new commands.
	 */
	boolean rfast=false;
	boolean sfast=false;
	boolean ufast=false;
	boolean mail=false;
	boolean log=false;
	boolean hrly=false;
	/**
	 * Count read from the second field of -L and handed to the semaphore; a positive count makes
	 * run stop when the semaphore is not granted.
	 */
	int semc=0;
	int thc=400;
	/**
	 * Minutes between receive passes and the length of one main-loop wait; -c keeps it at 1 or
	 * more.
	 */
	int min=15;
	/**
	 * Seconds M waits between command passes; -c replaces it only with values over 20.
	 */
	int secs=90;
	String dbn="";
	String dbnd="";
	String prop="";
	String propnew="";
	String propd="";
	String stopf="";
	String iodir="";
	String ionm="blk";
	String lshr_file="";
	/**
	 * Created in run and handed to the listener; H drains its entries, which have the "addr+o+id"
	 * form that R.msg sets as the session.
	 */
	Vector sesv=null;
	/**
	 * Maps a runMtMethod command id to the ProcX started for it, so M starts each id only once and
	 * can stop it later.
	 */
	Hashtable cmdr=new Hashtable();
	/**
	 * Listener host, port and two more values taken from the first receive command that
	 * setParmsCmd sees; stays null if no command has -r.
	 */
	String mir[]=null;
	String ehost="";
	String eport="";
	String maddr="";
	String mport="";
	String wait="0";
	String mtrans="";
	String mqdir="";
	String ldir="";
	String lfile="";
	Util iUtil=new Util();
	Txt tX=new Txt(true,50);
	Io iO=new Io();
	MailQue mQ=null;
	Log lG=null;
	Plock iP=null;
	EdiSecure eSec=new EdiSecure();
	Proc iProc=null;
	Sv service=null;
	/**
	 * Each store keeps "0^" as the last slot number, "1^ses" as a session marker, "2^key" to
	 * "ses^slot", "3^ses^slot" to the parsed fields, "4^ses^slot" to the full command and
	 * "5^ses^slot" back to the key; dcc instead keeps "4^id" and "5^id".
	 */
	Sdat dcc=null;
	Sdat dcr=null;
	Sdat dcs=null;
	/**
	 * Pending receive work filled by H: the key is "ses^key" and the value is the "ses^slot" that
	 * R.msg needs.
	 */
	Hashtable rh=new Hashtable();
	/**
	 * Sessions that already have an R (nrh) or S (nsh) worker, kept across reloads so a reload
	 * adds only workers for new sessions.
	 */
	Hashtable nrh=new Hashtable();
	Hashtable nsh=new Hashtable();
	EdiSendListenC ges[]=null;
	public Bulk(){
	}
	public Bulk(String args[],Mt iMt){
		this.iMt=iMt;
	}
	/**
	 * Builds a command id from the SHA-1 of the arguments joined with '^', in Base64. '+' and '^'
	 * are swapped out because both are used as separators in store keys and session strings.
	 */
	public String getId(String args[]){
		char hashc[]=Base64.encode(
 eSec.getHash(iUtil.appnd(args,"^").getBytes(),"SHA-1"));
		return(new String(hashc).replace('+','|').replace('^','!'));
	}
	/**
	 * A false return from setParms means usage or file errors were already printed, so nothing is
	 * started.
	 */
	public static void main(String[] args){
		Bulk bulk=new Bulk();
		if(!bulk.setParms(args))return;
		bulk.run();
	}
	/**
	 * Copies every queued text line of a running EdiSend message to the output, so it is called
	 * both during the run and once after it ends.
	 */
	public void out(EdiSendMsg msg){
		while(msg.isTextAvailable()){
			String s=msg.getMsgText();
			tX.text(s,verbose,null);
		}
	}
	/**
	 * Starts the optional services in the order output capture, semaphore, mail queue, log and
	 * Proc, then runs the worker threads. It always stops the same services at the end, whether or
	 * not the workers ran.
	 */
	public void run(){
		Sem sem=new Sem();
		IoCap isc=null;
		IoCap ise=null;
		// With -u, standard output and error are captured to files named after ionm, the error
		// file getting an "e" suffix.
		if(sysout){
			isc=new IoCap();
			ise= new IoCap();
			isc.startOutByteArray(
			iodir,ionm,false,false,null,iMt);
			ise.startOutByteArray(
			iodir,ionm+"e",true,false,null,iMt);
		}
		if(lshr)sem.startSem(lshr_file,iMt,semc);
		if(mail){
			mQ=new MailQue(mqdir,iMt);
			mQ.startQue();
		}
		if(log){
			lG=new Log(ldir,lfile,false,hrly,iMt);
			lG.addPoolLog("Bulk start");
			lG.setFmt("yyyyMMdd.HH:mm:ss");
		}
		iProc=new Proc(iMt);
		boolean stopit=false;
		if(stopf.length()>0)stopit=true;
		// Without a service the engine counts as always active.
		active=(service!=null)?service.getActive():true; 
		sesv=new Vector();
		Vector rcvr=new Vector();
		Vector sndr=new Vector();
		try{
			// While the shared semaphore says to sleep, polls every 2 seconds and gives up early
			// if the service turns inactive.
			if(lshr&&sem.isSleep()){
			Thread.sleep(100L);
				while(
				sem.isSleep()&&active){
					Thread.sleep(2000L);
active=(service!=null)?service.getActive():true; 
				}
			}
		}catch(Exception e){
		}
		boolean sem2=true;
		// When the semaphore is not granted and a count was given, cont is cleared so the later
		// shutdown runs without starting any worker.
		if(lshr){
			sem2=sem.isSem();
			if(!sem2&&semc>0)
				cont=false;
		}
		if(active&&sem2){
			runp=false;
			// The first call creates empty stores, loads the properties file and fills rcvr and
			// sndr with the session numbers that need workers.
			setCmds(rcvr,sndr);
			runp=true;
			EdiSendListenC listenM=null;
			// The listener is built from mir; if no receive command set mir, the exception is
			// swallowed and listenM stays null.
			try{
				InetAddress addM=
InetAddress.getByName(mir[0]);
				int porM=iUtil.getInt(mir[1]);
				listenM=
new EdiSendListenC(mir[3],mir[2],addM,porM,sesv,iMt);
			}catch(Exception e){
			}
			H hi=new H();
			String s[]={""};
			iMt.add(hi,"run","end",s);
			// One R per receive session number; the number is passed so each R handles only its
			// own slots.
			for(int m=0;m<rcvr.size();m++){
				String rn=(String)rcvr.elementAt(m);
				R ri=new R(iUtil.getInt(rn));
				String sr[]={""};
				iMt.add(ri,"run","end",sr);
			}
			for(int m=0;m<sndr.size();m++){
				String sc=(String)sndr.elementAt(m);
				S si=new S(iUtil.getInt(sc));
				String sr[]={""};
				iMt.add(si,"run","end",sr);
			}
			// M runs the eforward.Start and iProc.runMtMethod entries held in dcc.
			M mi=new M();
			String sm[]={""};
			iMt.add(mi,"run","end",sm);
			long ml=System.currentTimeMillis();
			while(cont&&active){
				try{
					// Pauses the workers through runp while the shared semaphore asks for sleep.
					if(lshr&&sem.isSleep()){
						runp=false;
						Thread.sleep(100L);
						while(
						sem.isSleep()&&active){
							Thread.sleep(2000L);
active=(service!=null)?service.getActive():true; 
						}
					}
					runp=true;
					long ml2=
					System.currentTimeMillis();
					// The reload period is a fixed 15 minutes, not min; for example, with ml set
					// at time T, the first reload happens on the first check after T plus 900000
					// milliseconds.
					if(
					ml2>(ml+15L*60L*1000L)){
						ml=ml2;
						rcvr=new Vector();
						sndr=new Vector();
						// setCmds appends only sessions with no worker yet, so these loops start
						// workers just for new sessions.
						setCmds(rcvr,sndr);
						for(int m=0;
						m<rcvr.size();m++){
						  String rn=
						    (String)rcvr
						    .elementAt(m);
						  R ri=
						    new R(
						    iUtil.getInt(rn));
						  String sr[]={""};
						  iMt.add(ri,"run","end",sr);
						}
						for(int m=0;
						  m<sndr.size();m++){
						  String sc=
						  (String)sndr
							.elementAt(m);
							S si=
							  new S(iUtil
							  .getInt(sc));
						  String sr[]={""};
						  iMt.add(si,"run","end",sr);
						}
					}
active=service!=null?service.getActive():true; 
					if(!active)cont=false;
					// Waits min*10 rounds of 6 seconds, that is min minutes; with min 15 this is
					// 150 rounds, or 15 minutes. With a stop file each round is 3 seconds and
					// checks the file.
					if(cont)
					for(int m=0;
					m<(min*10)&&active&&cont;m++){
						if(stopit){
							Thread.sleep(3000L);
						  if(iUtil.checkStop
						   (stopf,3,true)){
							cont=false;
							active=false;
						  }
						}else{
							Thread.sleep(6000L);
						}
						if(active){
							// A "_new" properties file sets ml to 0 so the next pass reloads at
							// once, and m is set past the bound to end the wait.
							File f=new File(propnew);
							if(f.isFile()){
								ml=0L;
								m=min*20;
							}	
active=service!=null?service.getActive():true; 
						}
						if(!active)cont=false;
					}
				}catch(Exception e){
tX.text(new StringBuffer("Bulk.run loop ").append(e.toString()).toString(),verbose,null);
				}
			}
			try{if(listenM!=null)listenM.stopRun();}catch(Exception e){}
		}
		// The stores are cleared and the listener stopped only after the main loop has ended.
		try{if(dcc!=null)dcc.clear();}catch(Exception e){}
		try{if(dcr!=null)dcr.clear();}catch(Exception e){}
		try{if(dcs!=null)dcs.clear();}catch(Exception e){}
		if(mail)mQ.stopQue();
		if(lshr)sem.stopSem();
		if(log)lG.close();
		if(sysout){
			isc.stopOut();
			ise.stopOut();
		}
		if(service!=null){
			service.setDone();
			service.setActive(false);
		}
		// The Mt pool is ended only when setParms created it.
		if(runmt)iMt.end();
	}
	/**
	 * Rebuilds the stores from the properties file by mark and sweep. A first pass removes the
	 * "5^" marker of every EdiSend command still listed. A sweep then deletes every slot still
	 * marked, so commands missing from the file are dropped. A second pass rewrites, stores and
	 * re-marks the commands still listed, and records new sessions in rcvr and sndr.
	 */
	public void setCmds(Vector rcvr,Vector sndr){
		Properties p=new Properties();
		boolean pc=true;int pc2=0;
		// The first call deletes the store files and creates new stores, but only when all three
		// named locks are obtained; otherwise it returns with dcr still null.
		if(dcr==null){
			// first call: start with empty stores
			pc=false;
			if(iP.getNlock("dcr")){
			  if(iP.getNlock("dcs")){
			    if(iP.getNlock("dcc")){
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_c.sdh").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_c.sdx").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_c.sdd").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_r.sdh").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_r.sdx").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_r.sdd").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_s.sdh").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_s.sdx").toString()));
			iUtil.rmFile(new File(new StringBuffer(dbnd).append(dbn).append("_s.sdd").toString()));
			                dcc=new Sdat
			(new StringBuffer(dbnd).append(dbn).append("_c").toString(),true);
			                dcr=new Sdat
			(new StringBuffer(dbnd).append(dbn).append("_r").toString(),true);
			                dcs=new Sdat
			(new StringBuffer(dbnd).append(dbn).append("_s").toString(),true);
					pc2=1;
			    }
			    iP.rmNlock("dcc");
			  }
			  iP.rmNlock("dcs");
			}
			iP.rmNlock("dcr");
		}
		// pc2 is 0 only when a first call failed to get its locks.
		if(pc2==0&&!pc)return;
		String propp=prop;
		// Later calls read only the "_new" file and do nothing when it is absent.
		if(pc){
			propp=propnew;
		}
		File pf=new File(propp);
		if(!pf.isFile())return;
		if(!p.openPropFile(propp,"")){
  tX.text(new StringBuffer("Failed to open Cmd properties file ").append(propp).toString(),verbose,null);
			return;
		}
		if(pc)
  tX.text(new StringBuffer("Update with properties file ").append(propp).toString(),verbose,null);
		Vector pv=new Vector();
		try{
			pv=p.setPairs();
		}catch(Exception e){
  tX.text(new StringBuffer("Bulk.setCmds setPairs:").append(e.toString()).toString(),verbose,null);
		}
		p.closePropFile();
		// After reading, the "_new" file replaces the main file, so the same update is not applied
		// twice and the main file holds the latest commands.
		if(pc)
		  iUtil.renameFile(new File(propnew),prop);
		boolean ddr=false,dds=false,ddc=false;
		runp=false;
		// R holds "update" and S holds "update2" around their passes, so holding both here keeps
		// both kinds of workers out while the stores change.
		if(iP.getNlock("update")){
			if(iP.getNlock("update2")){
			try{
			// This local rh shadows the rh field; in this method it only records the receive
			// sessions seen during the call.
			Hashtable rh=new Hashtable();
			Hashtable sh=new Hashtable();
			Hashtable sh2=new Hashtable();
			Hashtable sh3=new Hashtable();
			Hashtable sh4=new Hashtable();
			int sv=0;
			// First pass: for each EdiSend command still listed, drops the "5^" marker of its
			// existing slot so the sweep below keeps that slot.
			while(sv<pv.size()){
				String sa[]=new Copy().arrayCopy(
					(String[])pv.elementAt(sv++));
				if(sa[0].equals("cmd")){
				  String sb[]=
				   iUtil.stringToArray(sa[1],'^',2,true);
				  if(sb[1].
				    equals("eforward.client.EdiSend")){
					// An empty session number defaults to session 1 in both passes, so the ids
					// computed here and in the second pass match.
					if(sb[0].length()==0)sb[0]="1";
					String id=getId(sb);
					String ses=sb[0];
					boolean boo=true;
				  	for(int b=2;b<sb.length&&boo;b++){
					 if(sb[b].length()>1&&sb[b].substring(0,2).equals("-f"))
						boo=false;
				  	}
					ses=Integer.toString(iUtil.getInt(ses));
					String sldd=iUtil.setCsv(sb);
					String sl[]=iUtil.initStr(9);
					boolean isRcv=setParmsCmd
					 (sb,sl);
					sl[8]=id;
					sldd=iUtil.setCsv(sl);
					// The lookup key is the -o value plus "+" plus the id, the same form H
					// rebuilds from listener sessions.
					String key=sl[4];
					key=new StringBuffer(key)
					   .append("+").append(id)
					   .toString();
					if(isRcv){
					  if(iP.getNlock("dcr")){
					    try{
						String s=
						dcr.get(new StringBuffer("2^")
						  .append(key).toString());		
						if(s!=null){
						  String s2=
	   					    dcr.get(new StringBuffer("5^")
	   					    .append(s).toString());	
						  if(s!=null){
	 					    dcr.delete(
						    new StringBuffer("5^")
						    .append(s).toString());	
	 					  }
						}
					    }catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds dcr:").append(e.toString()).toString(),verbose,null);
					    }
					  }
					  iP.rmNlock("dcr");
					}else{
					  if(iP.getNlock("dcs")){
					    try{
						String s=
						dcs.get(new StringBuffer("2^")
						   .append(key).toString());		
						if(s!=null){
						  String s2=
	   					    dcs.get(new StringBuffer("5^")
	   					    .append(s).toString());	
						  if(s!=null){
	 					    dcs.delete(
						    new StringBuffer("5^")
						    .append(s).toString());	
	 					  }
						}
					    }catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds dcs:").append(e.toString()).toString(),verbose,null);
					    }
					  }
					  iP.rmNlock("dcs");
					}
				  }
				  // The eforward.Start id hashes the arguments after the session and class fields.
				  if(sb[1].equals("eforward.Start")){
					String s[]=
					new Copy().arrayCopy(sb,2,sb.length-2);
					String s2=getId(s);
					sh3.put(s2,"");
				  }
				  // The runMtMethod id skips the session, class and two type fields, so the start
				  // and stop entries of the same method and arguments share one id.
				  if(sb[1].equals("iProc.runMtMethod")){
					String s[]=
					new Copy().arrayCopy(sb,4,sb.length-4);
					String s2=getId(s);
					sh4.put(s2,"");
				  }
				  sa=null;		
				}
			}
			// Sweep: every receive slot that still has a "5^" marker was not listed in the file,
			// so all four of its entries are deleted.
			if(iP.getNlock("dcr")){
				Vector dv=new Vector();
				try{
					dcr.getKeys
					  ("5^",dv);
				}catch(Exception e){
				}
			 	for(int i=0;i<dv.
				   size();i++){
					String s=
					 (String)dv.elementAt(i);
		     			String s2=
		     			 dcr.get(s);
		     			if(s2!=null){
		    		// A key such as "5^2^7" splits into "5", session "2" and slot "7", giving
		    		// "2^7" for the other entries of that slot.
		    		String sa[]=iUtil
		    		 .stringToArray(s,'^',3,true);
		    		s=new StringBuffer(sa[1]).append("^").append(sa[2]).toString();
		    dcr.delete(new StringBuffer("3^").append(s).toString());
		    dcr.delete(new StringBuffer("4^").append(s).toString());
		    dcr.delete(new StringBuffer("2^").append(s2).toString());
		    dcr.delete(new StringBuffer("5^").append(s).toString());
		       ddr=true;
		     			}
		    		}
			}
			iP.rmNlock("dcr");
			if(iP.getNlock("dcs")){
				Vector dv=new Vector();
				try{
				    dcs.getKeys
				   ("5^",dv);
				}catch(Exception e){
				}
			   for(int i=0;i<dv.
			     size();i++){
				String s=(String)dv.elementAt(i);
					String s2=
				    dcs.get(s);
				if(s2!=null){
					String sa[]=iUtil
					  .stringToArray(s,'^',3,true);
					s=new StringBuffer(sa[1]).append("^").append(sa[2]).toString();
					String s3=
					 dcs.get(new StringBuffer("3^").append(s).toString());
					if(s3!=null){
						String sa3i[]=
						 iUtil.getCsv(s3);
						String sa3s=sa3i[6];
					}
					dcs.delete(new StringBuffer("3^").append(s).toString());
					dcs.delete(new StringBuffer("4^").append(s).toString());
					dcs.delete(new StringBuffer("2^").append(s2).toString());
					dcs.delete(new StringBuffer("5^").append(s).toString());
					dds=true;
				}
			   }
			}
			iP.rmNlock("dcs");
			// Removes dcc entries whose id is no longer listed as an eforward.Start ("4^") or
			// runMtMethod ("5^") command.
			if(iP.getNlock("dcc")){
			  Vector dv=new Vector();
			  try{
				dcc.getKeys("4^",dv);
			  }catch(Exception e){
			  }
			  for(int i=0;i<dv.size();i++){
				String s=(String)dv.elementAt(i);
				String a[]=
				  iUtil.stringToArray(s,'^',2,true);
				String val=
				  (String)sh3.get(a[1]);
				if(val==null){
				  dcc.delete(s);
				  ddc=true;
				}
			  }
			  Vector dv2=new Vector();
			  try{
				dcc.getKeys("5^",dv2);
			  }catch(Exception e){
			  }
			  for(int i=0;i<dv2.size();i++){
				String s=(String)dv2.elementAt(i);
				String a[]=
				   iUtil.stringToArray(s,'^',2,true);
				String val=
				   (String)sh4.get(a[1]);
				if(val==null){
				  dcc.delete(s);
				  ddc=true;
				}
			  }
			}
			iP.rmNlock("dcc");
			// Second pass: stores each listed command again, setting the "5^" markers that the
			// first pass removed.
			sv=0;
			while(sv<pv.size()){
				String sa[]=new Copy().arrayCopy(
					(String[])pv.elementAt(sv++));
				if(sa[0].equals("cmd")){
				  String sb[]=
				   iUtil.stringToArray(sa[1],'^',2,true);
				  if(sb[1].
				    equals("eforward.client.EdiSend")){
					if(sb[0].length()==0)sb[0]="1";
					String id=getId(sb);
					String ses=iUtil.appnd(sb,"^");
					String s=
					(String)sh.get(id);
					// Two different commands with the same id are only reported; the first one
					// stays in sh.
					if(s==null)
						sh.put(id,ses);
					else{
		tX.text("COLISSION =============",true,null);	
		tX.text(s,true,null);
		tX.text(ses,true,null);
		tX.text(id,true,null);
		tX.text("=======================",true,null);	
					}
					boolean boo=true;
					boolean notFile=true;
					boolean addA=true;
				  	// A -f argument marks the command as working on files, which changes the wait
				  	// value written into -t below.
				  	for(int b=2;b<sb.length&&boo;b++){
					 if(sb[b].length()>1&&sb[b].substring(0,2).equals("-f")){
						notFile=false;
						boo=false;
					 }
				  	}
					boolean addT=true;
				  	// Forces -h to ehost when one was given and rewrites -t, so the engine-wide -t
				  	// settings override those of each command.
				  	for(int b=2;b<sb.length;b++){
					 if(sb[b].length()>1){
					  String a4=sb[b].substring(0,2);
					  if(a4.equals("-a"))	
					   addA=false;
					  if(a4.equals("-h")&&ehost.length()>0)
				sb[b]=new StringBuffer("-h").append(ehost).toString();
					  // Fields 0 to 2 take eport, mport and maddr when these are set, field 3
					  // becomes "10" without -f and the -t wait with it, and field 6 becomes "f".
					  if(a4.equals("-t")){
					    a4=sb[b].substring(2,sb[b].length());
				         String sa3[]=
					 iUtil.stringToArray(a4,',',7,true);
					 if(eport.length()>0)sa3[0]=eport;
					 if(mport.length()>0)sa3[1]=mport;
					 if(maddr.length()>0)sa3[2]=maddr;
					 sa3[3]=(notFile)?"10":wait;	
					 sa3[6]="f";
					 sb[b]=new StringBuffer("-t")
					   .append(iUtil.appnd(sa3,","))
					   .toString();
					 addT=false;
					}
					 }
					}
				  	if(addA){
					String sm[]={"-a"};
					sb=iUtil.append(sb,sm);
					}
				  	// For example, with eport "5000", empty mport and maddr, and no -f, the
				  	// appended argument is "-t5000,,,10,,,f".
				  	if(addT){
					String wait2=(notFile)?"10":wait;
					String sm[]={new StringBuffer("-t")
					     .append(eport).append(",")
					     .append(mport).append(",")
					     .append(maddr).append(",")
					     .append(wait2)
					     .append(",,,f").toString()};
					sb=iUtil.append(sb,sm);
					}
					ses=sb[0];
					ses=Integer.toString(iUtil.getInt(ses));
					String sldd=iUtil.setCsv(sb);
					// sl is filled from the rewritten arguments: 0 host, 1 to 3 the -t host, port
					// and address, 4 the -o value, 5 the -d value, 6 the -j directory, 7 the -f
					// value, 8 the id.
					String sl[]=iUtil.initStr(9);
					boolean isRcv=setParmsCmd
					 (sb,sl);
					sl[8]=id;
					String slp=iUtil.setCsv(sl);
					String key=sl[4];
					key=new StringBuffer(key)
					   .append("+").append(id)
					   .toString();
					if(isRcv){
					  if(iP.getNlock("dcr")){
					    try{
						// The first command of a session in this call makes sure a "1^ses" marker
						// exists. If the field nrh has not seen the session, the session is queued
						// in rcvr for a new R.
						s=
						(String)rh.get(ses);
						if(s==null){
							String sh2v=
					       (String)nrh.get(ses);
							if(sh2v==null){
							 nrh.put
							 (ses,ses);
					  rcvr.addElement(ses);
							}
						String s2=
						 dcr.get(new StringBuffer("1^").append(ses).toString());
						if(s2==null)dcr.update
						 (new StringBuffer("1^").append(ses).toString(),"");
							rh.put(ses,"");
						}
					      // A known key keeps its slot, and its parameters, command and marker are
					      // overwritten.
					      String s2=dcr.get(new StringBuffer("2^").append(key).toString());		
					      if(s2!=null){
						dcr.update(
						  new StringBuffer("3^").append(s2).toString(),slp);
						dcr.update
						  (new StringBuffer("4^").append(s2).toString(),sldd);
						dcr.update(
						  new StringBuffer("5^").append(s2).toString(),key);
						ddr=true;
					      }else{
						// New slots count up from "0^": with no "0^" the slot is 0, and if "0^"
						// holds "4" the slot is 5; "0^" then stores the slot just used.
						String slot="0";
						s2=dcr.get("0^");
						if(s2==null){slot="0";}
						else{
						   int s2i=iUtil.getInt(s2)+1;
						   slot=Integer.toString(s2i);
						}
						dcr.update("0^",slot);
						dcr.update
						  (new StringBuffer("3^").append(ses).append("^").append(slot).toString(),slp);
						dcr.update
						  (new StringBuffer("4^").append(ses).append("^").append(slot).toString(),sldd);
						dcr.update
						  (new StringBuffer("2^").append(key).toString(),
						    new StringBuffer(ses).append("^").append(slot)
						    .toString());
						dcr.update
						  (new StringBuffer("5^").append(ses).append("^").append(slot).toString(),key);
					      }
					    }catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds dcr:").append(e.toString()).toString(),verbose,null);
					    }
					  }
					  iP.rmNlock("dcr");
					}else{
					  if(iP.getNlock("dcs")){
					    try{
						s=
						(String)sh2.get(ses);
						if(s==null){
							String sh2v=
						    (String)nsh.get(ses);
					           if(sh2v==null){
							nsh.put
							(ses,ses);
					  sndr.addElement(ses);
							}
						String s2=
						 dcs.get(new StringBuffer("1^").append(ses).toString());
						if(s2==null)dcs.update
						 (new StringBuffer("1^").append(ses).toString(),"");
						 sh2.put(ses,"");
						}
					   String s2=dcs.get(new StringBuffer("2^").append(key).toString());		
					   if(s2!=null){
						dcs.update
						  (new StringBuffer("3^").append(s2).toString(),slp);
						dcs.update
						  (new StringBuffer("4^").append(s2).toString(),sldd);
						dcs.update
						  (new StringBuffer("5^").append(s2).toString(),key);
						dds=true;
					   }else{
						String slot="0";
						s2=dcs.get("0^");
						if(s2==null){slot="0";}
						else{
						  int s2i=iUtil.getInt(s2)+1;
						  slot=Integer.toString(s2i);
						}
						dcs.update("0^",slot);
						dcs.update
						 (new StringBuffer("3^").append(ses).append("^").append(slot).toString(),slp);
						dcs.update
						 (new StringBuffer("4^").append(ses).append("^").append(slot).toString(),sldd);
						dcs.update
						 (new StringBuffer("2^").append(key).toString(),
						   new StringBuffer(ses).append("^").append(slot)
						   .toString());
						dcs.update
						 (new StringBuffer("5^").append(ses).append("^").append(slot).toString(),key);
					   }
					    }catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds dcs:").append(e.toString()).toString(),verbose,null);
					    }
					  }
					  iP.rmNlock("dcs");
					}
				  }
				  // sb[0] becomes the entry's position in the file, so the stored row records its
				  // order; it is not part of the id.
				  if(sb[1].equals("eforward.Start")){
					sb[0]=Integer.toString(sv);
					String s[]=
					new Copy().arrayCopy(sb,2,sb.length-2);
					String id=getId(s);
					String sh5=id;
					String ses=iUtil.appnd(s,"^");
					String s2=
					(String)sh.get(id);
					if(s2==null)
						sh.put(id,ses);
					else{
		tX.text("COLISSION =============",true,null);	
		tX.text(s2,true,null);
		tX.text(ses,true,null);
		tX.text(id,true,null);
		tX.text("=======================",true,null);	
					}
					String sldd=iUtil.setCsv(sb);
					// Stores the command under its id; only a replacement counts as a change that
					// calls for compressing the store.
					if(iP.getNlock("dcc")){
				     try{
				      s2=
				       dcc.get(new StringBuffer("4^").append(sh5).toString());
				      if(s2!=null){
				       dcc.update(
				         new StringBuffer("4^").append(sh5).toString(),sldd);
				     ddc=true;
				      }else{
		dcc.update(new StringBuffer("4^").append(sh5).toString(),sldd);
				      }
				     }catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds dcc:").append(e.toString()).toString(),verbose,null);
				     }
				    }
				    iP.rmNlock("dcc");
				  }
				  if(sb[1].equals("iProc.runMtMethod")){
					String s2;
					String s[]=
					new Copy().arrayCopy(sb,4,sb.length-4);
					String s2x=getId(s);
					String sh5=s2x;
					String ses=iUtil.appnd(s,"^");
					s2=(String)sh.get(sh5);
					if(s2==null)
						sh.put
						   (sh5,ses);
					else{
		tX.text("COLISSION =============",true,null);	
		tX.text(s2,true,null);
		tX.text(ses,true,null);
		tX.text(sh5,true,null);
		tX.text("=======================",true,null);	
					}
					String sldd=iUtil.setCsv(sb);
					if(iP.getNlock("dcc")){
				     try{
				      String sc=sb[2];
				      boolean stp=true;
				      // A stop entry is stored only while a process with that id is running in
				      // cmdr; otherwise it is left out.
				      if(sc.equals("stop")){
				       ProcX pr=(ProcX)cmdr.get(sh5);
				       if(pr==null)stp=false;
				      }
				      if(stp){
				     s2=
				    dcc.get(new StringBuffer("5^").append(sh5).toString());
				     if(s2!=null){
				    dcc.update(
					new StringBuffer("5^").append(sh5).toString(),sldd);
					ddc=true;
				   }else{
				     dcc.update(new StringBuffer("5^").append(sh5).toString(),sldd);
				   }
				      }
				     }catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds dcc:").append(e.toString()).toString(),verbose,null);
				     }
				    }
				    iP.rmNlock("dcc");
			     	    }
				  sa=null;
				}
			}
			}catch(Exception e){
tX.text(new StringBuffer("Bulk.setCmds e:").append(e.toString()).toString(),verbose,null);
			}
			// Stores are compressed only after a delete or replacement in them.
			if(ddr){
				if(iP.getNlock("dcr")){
					dcr.compress();
					iP.rmNlock("dcr");
				}
			}
			if(dds){
				if(iP.getNlock("dcs")){
					dcs.compress();
					iP.rmNlock("dcs");
				}
			}
			if(ddc){
	 			if(iP.getNlock("dcc")){
					dcc.compress();
					iP.rmNlock("dcc");
				}
			}
			try{
				String st1=Integer.toString(dcr.size("2^"));
				String st2=Integer.toString(dcs.size("2^"));
				String st3=Integer.toString(dcc.size("4^"));
				String st4=Integer.toString(dcc.size("5^"));
				tX.text
   				 (new StringBuffer("Bulk.setCmds dcr sz:").append(st1)
     				  .append(" dcs sz:").append(st2).append(" dcc sz:").append(st3).append(" cm:")
     				  .append(st4).toString(),verbose,null);
			}catch(Exception e){
tX.text
  (new StringBuffer("Bulk.setCmds get sz:").append(e.toString()).toString(),verbose,null);
			}
			iP.rmNlock("update2");
			}		
			iP.rmNlock("update");
		}
		// Sets the fast flags so the waiting workers take up the new stores at once.
		rfast=true;
		sfast=true;
		ufast=true;
		runp=true;
	}
	/**
	 * Reads the options in two passes. The first pass takes -T (threads) and -L (shared lock file,
	 * count), because they must be known first. The second pass takes the rest and rejects unknown
	 * letters with the usage text. It then creates the Mt pool when none was given, and fails
	 * without -p and -g or when the properties file is missing.
	 */
	public boolean setParms(String[] args){
		Parameters p=new Parameters(iUtil);
		Vector v=p.getParms(args);
		boolean b=false;
		int m=0;
		String err="usage: -p{properties file} -g{group name} "+
			"[-c(minutes{send/recv},seconds{commands})]";
		if(v==null){
			tX.text(err,true,null);
			return(b);
		}else{
			// thread count and shared lock file are read before the other options
			for(m=0;m<v.size();m++){
				// The vector holds option letters and values in turn, so m is stepped twice per
				// option.
				char c=((Character)v.elementAt(m++)).charValue();
				String s=(String)v.elementAt(m);
				switch(c){
					case 'T':
					// Fewer than 300 threads is raised to 300.
					thc=iUtil.getInt(s);
					if(thc<300)thc=300;
					break;
					case 'L':
					   // -L takes "path,count"; the lock is used only when the path has a
					   // directory part, which is created if needed.
					   String sa[]=iUtil.stringToArray
						(s,',',2,true);
					  sa[0]=iUtil.setPath(sa[0]);
					  String ff=iUtil.setPath(sa[0]);
					  iUtil.separatePath(ff);
					  String ff2=iUtil.filePath;
					  String ff3=iUtil.fileName;
					  if(ff2.length()>0){
					    lshr_file=new StringBuffer(iUtil.mkdirs(ff2)).append(ff3).toString();
					    lshr=true;
					  }
					  semc=iUtil.getInt(sa[1]);
					  break;
					default:
					break;
				}
			}
			for(m=0;m<v.size();m++){
				char c=((Character)v.elementAt(m++)).charValue();
				String s=(String)v.elementAt(m);
				switch(c){
					case 'A':
					case 'L':
					case 'T':
					break;
					// -g sets the store base name; a directory part goes to dbnd, which is
					// created, leaving only the file name in dbn.
					case 'g':
					dbn=iUtil.setPath(s);
					iUtil.separatePath(dbn);
					String ff=iUtil.filePath;
					String fff=iUtil.fileName;
					if(ff.length()>0){
						dbnd=iUtil.mkdirs(ff);
						dbn=fff;
					}
					break;
					// -t gives the engine-wide port, listener port, listener address and wait; an
					// empty wait keeps "0".
					case 't':
					String sa3[]=
					 iUtil.stringToArray(s,',',9,true);
					eport=sa3[0];
					mport=sa3[1];
					maddr=sa3[2];
					if(sa3[3].length()>0)
					 wait=sa3[3];
					break;
					case 'h': //server
					ehost=s;
					break;
					// -c takes "minutes,seconds": minutes at least 1, seconds used only above 20.
					case 'c':
					cont=true;
					String sa[]=
					iUtil.stringToArray(s,',',2,true);
					min=iUtil.getInt(sa[0]);
					if(min<1)min=1;
					int sec=iUtil.getInt(sa[1]);
					if(sec>20)
						secs=sec;
					break;
					// When the path has a directory, the directory is created and, if the file is
					// missing, a one-line placeholder is written, so the later file check passes.
					case 'p':
					prop=iUtil.setPath(s);
					iUtil.separatePath(prop);
					ff=iUtil.filePath;
					fff=iUtil.fileName;
					if(ff.length()>0){
						propd=iUtil.mkdirs(ff);
						prop=new StringBuffer(propd).append
						  (fff).toString();
						File f=new File(prop);
						if(!f.isFile()){
						 Vector vv=new Vector();
						 vv.addElement("# place holder for actual cmd properties file");
						 iO.writeInputFile(prop,vv);
						}
					}
					// Command updates are picked up from this sibling file.
					propnew=prop+"_new";
					break;
					// -l takes "path,hourly": logging is turned on, and "true" in the second field
					// makes the log hourly.
					case 'l':
					sa=iUtil.stringToArray
						(s,',',2,true);
					sa[0]=iUtil.setPath(sa[0]);
					ff=iUtil.setPath(sa[0]);
					iUtil.separatePath(ff);
					String ff2=iUtil.filePath;
					String ff3=iUtil.fileName;
				    ldir=iUtil.mkdirs(ff2);
				    lfile=ff3;
				    log=true;
					if(sa[1].length()>0){
						if(sa[1].equalsIgnoreCase("true"))
				             hrly=true;
					}
					break;
					// -m reads the mail directory from a translation file; mail is turned on only
					// when that entry is non-empty.
					case 'm':
					mtrans=iUtil.setPath(s);
				    Trans trans=new Trans(mtrans);
					String sa2[]=trans.getTrans("mail","dir");
					if(sa2.length>0){
					 if(sa2[1].length()>0){
					  ff=iUtil.setPath(sa2[1]);
					  iUtil.separatePath(ff);
					  ff2=iUtil.filePath;
					  ff3=iUtil.fileName;
					  mqdir=iUtil.mkdirs(ff2);
					  mail=true;
					 }
					}
					break;
					// -S starts the service on its own thread, with an optional port.
					case 'S':
					service=new Sv();
					if(s.length()>0)service.setPort(s);
					(new Thread(service)).start();
					break;
	// -u turns on output capture; the file name part, when given, replaces the default base name
	// "blk".
	case 'u': //sysout
					sysout=true;
					iodir=iUtil.setPath(s);
					iUtil.separatePath(iodir);
					ff=iUtil.filePath;
					fff=iUtil.fileName;
					iodir=iUtil.mkdirs(ff);
					if(fff.length()>0){
						ionm=fff;
					}
					break;
			// An old stop file is removed at startup so it cannot stop the new run at once.
			case 'q':
					stopf=iUtil.setPath(s);
				File ffff=new File(stopf);
				if(ffff.isFile()){
				 iUtil.rmFile(ffff);
				}
				break;
			// -v turns on verbose output; a value of "d" also turns on debug.
			case 'v':
					verbose=true;
					sa2=iUtil.stringToArray
					  (s,',',1,true);
					if(sa2[0].equals("d"))
					 debug=true;
					break;
				case 'w':
					int wi=iUtil.getInt(s);
					break;
				default:
					tX.text(err,true,null);
					return(b);
				}
			}
		}
		b=true;
		if(iMt==null){
			iMt=new Mt(thc);
			runmt=true;
			if(debug)iMt.setDebug(true);	
		}
		iP=iMt.getPlock();
		// Missing -p or -g, or a missing properties file, makes the call return false after the
		// usage or error text.
		if(prop.length()==0||dbn.length()==0){
			b=false;	
			tX.text
			 (err,true,null);
		}
		File f=new File(prop);
		if(!f.isFile()){
			b=false;	
			tX.text
			  (new StringBuffer("Properties file not found ")
			   .append(prop).toString(),true,null);
		}
		iO.setFw(2181,"tcp","");
		return(b);
	}
	/**
	 * Extracts the fields of one EdiSend command (the arguments after session and class) into sl
	 * and returns true when the command has -r, that is, when it receives. The first receive
	 * command also fills mir.
	 */
	public boolean setParmsCmd(String args[],String[] sl){
		Parameters p=new Parameters(iUtil);
		Vector v=p.getParms
		  (new Copy().arrayCopy(args,2,args.length-2));
		boolean b=false;
		int m=0;
		if(v==null){
			return(b);
		}else{
		  String h="",m2="",p2="",h2="";
		  String l="",l2="",l3="",ff="";
		  String fff="";
		  for(m=0;m<v.size();m++){
			char c=((Character)v.elementAt(m++)).charValue();
			String s=(String)v.elementAt(m);
			switch(c){
			  default:
			  break;
			  // -h keeps only the first comma field as the host.
			  case 'h':
			  String sa3[]=
			  iUtil.stringToArray
			  (s,',',1,false);
			  if(sa3.length>0)h=sa3[0];
			  break;
			  // -j gets a trailing separator, and its directory is created; sl[6] holds the
			  // result.
			  case 'j':
				ff=iUtil.stringToArray(s,',',3,true)[0];
				if(ff.length()>0){
				   if(ff.charAt(ff.length()-1)!=File.separatorChar)
					ff=new StringBuffer(ff).append(File.separator).toString();
				   iUtil.separatePath(ff);
				   fff=iUtil.mkdirs(iUtil.filePath);
				   ff=fff;
				}
			  break;
			  // Only non-empty -t fields replace the defaults.
			  case 't':
			  String sa3t[]=
			  iUtil.stringToArray
			  (s,',',9,true);
			  if(sa3t[0].length()>0)h2=sa3t[0];
			  if(sa3t[1].length()>0)p2=sa3t[1];
			  if(sa3t[2].length()>0)m2=sa3t[2];
			  break;
			  case 'r':
			  b=true;	
			  break;
			  case 'o':
			  l=s;
			  break;
			  // A -d value such as "x,..." (more than two characters with a comma second) is
			  // ignored.
			  case 'd':
			  if(!(s.length()>2&&s.charAt(1)==','))
			         l2=s;
			  break;
			  case 'f':
			  l3=s;
			  break;	
		        }
		  }
		  // Defaults flow both ways: a command without port or address gets the engine-wide
		  // values, and empty engine-wide values take this command's.
		  if(p2.length()==0)p2=mport;
		  if(m2.length()==0)m2=maddr;
		  if(mport.length()==0)mport=p2;
		  if(maddr.length()==0)maddr=m2;
		  sl[0]=h;
		  sl[1]=h2;
		  sl[2]=p2;
		  sl[3]=m2;
		  sl[4]=l;
		  sl[5]=l2;
		  sl[6]=ff;
		  sl[7]=l3;
		  if(b){
			// Only the first receive command sets the listener values.
			if(mir==null){
				mir=new String[4];
				mir[0]=h;
				mir[1]=h2;
				mir[2]=p2;
				mir[3]=m2;
			}
			return(true);
		  }else{
			return(false);
		  }
		}
	}
	/**
	 * Drains the sessions reported to the listener every 10 seconds, maps each to its receive slot
	 * and queues it in rh for the R of that session.
	 */
	public class H{
		public void run(){
			while(cont){
				try{
				  // m is stepped back after each removal so no element is skipped.
				  for(int m=0;m<sesv.size()&&cont;m++){
				String s=(String)sesv.elementAt(m);
				sesv.removeElementAt(m--);
				// "addr+o+id" gives the key "o+id", the same key setCmds stores under "2^".
				String a[]=
				   iUtil.stringToArray(s,'+',3,true);
				String s1=new StringBuffer(a[1]).append("+").append(a[2]).toString();
				s=null;
				boolean b1=iP.getNlock("dcr");
		    			if(b1){
					try{
	 				   s=dcr.get(new StringBuffer("2^").append(s1).toString());
					}catch(Exception e){
					}
				}
				iP.rmNlock("dcr");
				if(s!=null){
					String thn=
					  s.substring(0,s.indexOf("^"));
					// Nothing is queued while setCmds rewrites the stores.
					if(runp)
					 rh.put(new StringBuffer(thn).
					   append("^").append(s1)
					   .toString(),s); 
				}
				}
				for(int m=0;m<10&&cont;m++){
					Thread.sleep(1000L);
				}
				}catch(Exception e){
tX.text(new StringBuffer("H e:").append(e.toString()).toString(),true,null);
				}
			}
		}
		/**
		 * Entry point named in the iMt.add call; it runs the worker loop until cont is cleared.
		 */
		public boolean run(String s){
			run();
			return(true);
		}
		public boolean end(){
			return(true);
		}
	}
	/**
	 * Worker for one receive session. Each round runs every slot of the session, then waits up to
	 * min minutes while serving the slots H queues in rh.
	 */
	public class R{
		int c=0;
		public R(int p){
			c=p;
		}
		public void run(){
			while(cont){
				try{
				 // Holding "update" keeps setCmds from rewriting the stores during the pass.
				 if(runp){
				  rfast=false;
				  if(iP.getNlock("update")){
					rcv(c);
					iP.rmNlock("update");	
				  }
				 }
				 // min*30 rounds of 2 seconds make min minutes; with min 15 that is 450 rounds. A
				 // reload ends the wait early through rfast.
				 for(int h=0;h<(min*30)&&active&&cont&&!rfast;h++){
					Thread.sleep(2000L);
					Enumeration e=rh.keys();		
					while(e.hasMoreElements()&&
						runp){
						String s=(String)e.nextElement();
						// Only rh entries whose session prefix equals this worker's session are
						// taken; others stay for their own R.
						String s2=s.substring(0,s.indexOf("^"));
						int m=iUtil.getInt(s2);
						if(m==c&&runp){
						    	s2=(String)rh.remove(s);
						  	boolean b2=iP.getNlock
							   ("msg",1);
						  	if(b2){
						   		msg(s2,c);
						  	}
						  	iP.rmNlock("msg",1);
						}
					}
				 }
				}catch(Exception e){
tX.text(new StringBuffer("R e:").append(e.toString()).toString(),true,null);
				}
			}
		}
		public boolean run(String s){
			run();
			return(true);
		}
		public boolean end(){
			return(true);
		}
		/**
		 * Runs EdiSend for every slot of session p, listing "3^p^" keys and turning each, for
		 * example "3^2^7", into "2^7".
		 */
		public void rcv(int p){
			try{
			   String s2=Integer.toString(p);
			   Vector kc=new Vector();
			   boolean a2=true;
			   boolean b1=iP.getNlock("dcr");
			   if(b1){
				try{
					if(runp)dcr.getKeys
    					("3^"+s2+"^",kc);
				}catch(Exception e){
				  a2=false;
				}
			  }	
			  iP.rmNlock("dcr");
				if(a2){
				for(int m=0;m<kc.size()&&cont&&runp;m++){
				String s=
				(String)kc.elementAt(m);
				Thread.sleep(30L);
				String s4=
				  s.substring(s.indexOf("^")+1
				   ,s.length());
				boolean b2=iP.getNlock("msg",1);
				if(b2){
				  msg(s4,p);
				}
				iP.rmNlock("msg",1);
			}
			}
			}catch(Exception e){
tX.text(new StringBuffer("rcv e:").append(e.toString()).append(" ").append(new Date()).toString(),true,null);
			}
		}
		/**
		 * Runs one receive EdiSend for slot s from its stored fields and command, with the
		 * listener address, port and an "addr+o+id" session, the form H later parses.
		 */
		public void msg(String s,int p){
			try{
				String s2=null;
				String s3=null;
				if(runp&&iP.getNlock("dcr")){
					try{
						s2=dcr.get(new StringBuffer("3^").append(s).toString());
						s3=dcr.get(new StringBuffer("4^").append(s).toString());
					}catch(Exception e){
					}
				}
				iP.rmNlock("dcr");
			if(s2!=null&&s3!=null&&runp){
				String a2[]=iUtil.getCsv(s2);
				String a3[]=iUtil.getCsv(s3);
				// The first two stored fields are the session and class, so only the EdiSend
				// arguments are passed.
				String a[]=
			    	  new Copy().arrayCopy(a3,2,a3.length-2);
				try{
				  EdiSend edis=
				  new EdiSend(false,iMt);
				  edis.msg.setAssured(true);
				      edis.msg.setListenAddr(a2[3]);	
				      edis.msg.setListenPort(a2[2]);	
				      edis.msg.setSession
				      (new StringBuffer(a2[3])
					  .append("+")
					  .append(a2[4])
					  .append("+")
					  .append(a2[8])
					  .toString());
					// A bare -a is expanded to "-a,,f" before the run.
					for(int m=0;m<a.length;m++)
					if(a[m].equals("-a"))
					 a[m]="-a,,f";
					if(debug&&sysout)
					tX.text
					 (new StringBuffer("Bulk$R.msg cmd:")
					     .append(iUtil.appnd(a,"^")).toString(),
					 true,null);
				      edis.runEdiSend
					   (new Copy().arrayCopy(a));
					// Polls every 100 ms, passing on output until the message stops running.
					while(edis.msg.isRunning){
     					out(edis.msg);
					Thread.sleep(100L);
					}
					out(edis.msg);
					int re=edis.msg.
					 getReturn_value();
					if(re==1&&verbose&&sysout)
					tX.text
					 (new StringBuffer("Cmd R.msg negative return ").append(new Date()).toString(),
					 true,null);
					if(debug&&sysout)
					tX.text("Cmd R.msg eforward.client.EdiSend done",true,null);
				return;
				}catch(Exception e){
tX.text(new StringBuffer("Cmd R.msg eforward.client.EdiSend ").append(e.toString()).toString(),
true,null);
				}
			}
			}catch(Exception e){
tX.text(new StringBuffer("R msg:").append(e.toString()).toString(),
true,null);
			}
		}
	}
	/**
	 * Worker for one send session; every 20 seconds at most it checks each slot and sends only
	 * when its directory holds files.
	 */
	public class S{
		int c=0;
		public S(int p){
			c=p;
		}
		public void run(){
			while(cont){
				try{
				 if(runp){
				  sfast=false;
				  if(iP.getNlock("update2")){
					snd(c);
					iP.rmNlock("update2");	
				  }
				 }
				 // A reload cuts the 20-second wait short through sfast.
				 for(int h=0;h<(20)&&active&&cont&&!sfast;h++){
					Thread.sleep(1000L);
				 }
				}catch(Exception e){
tX.text(new StringBuffer("S e:").append(e.toString())
 .toString(),true,null);
				}
			}
		}
		public boolean run(String s){
			run();
			return(true);
		}
		public boolean end(){
			return(true);
		}
		/**
		 * For each slot of session p, reads the stored fields and command and runs the send only
		 * when getFiles finds something.
		 */
		public void snd(int p){
			try{
			   String sa[]={"_ebcx","_encx","_extm",
			      	"_idx","_vct","_detail"};	
			   String ps=Integer.toString(p);
			   Vector kc=new Vector();
			   boolean a2=true;
			   boolean b1=false;
			   if(runp)b1=iP.getNlock("dcs");
			   if(b1){
				try{
				    dcs.getKeys
				     ("3^"+ps+"^",kc);
				}catch(Exception e){
				  a2=false;
				}
			   }	
			   iP.rmNlock("dcs");
				if(a2){
 			for(int m=0;m<kc.size()&&cont&&runp;m++){
				String s=
				(String)kc.elementAt(m);
				Thread.sleep(30L);
				String s2i=
				  s.substring(s.indexOf("^")+1
				  ,s.length());
				 String s2=null;
				String s3=null;
				boolean b2=iP.getNlock("dcs");
				if(b2){
				  try{
					s2=dcs.get
					  (new StringBuffer("3^")
					   .append(s2i)
					   .toString());
					s3=dcs.get
					  (new StringBuffer("4^")
					   .append(s2i)
					   .toString());
				  }catch(Exception e){
				  }
				}
				iP.rmNlock("dcs");
				if(s2!=null&&s3!=null){
				  String a2i[]=iUtil.getCsv(s2);
				  Vector v;
				  v=new Vector();
			// Fields 6 and 7 are the -j directory and -f value saved by setParmsCmd; the fixed
			// suffix list is also passed.
			iUtil.getFiles
			   (a2i[6],a2i[7],sa,10,true,v);
				  if(v.size()>0){
					msg(a2i,iUtil.getCsv(s3),p);
				  }
				}
				}
				}
			}catch(Exception e){
tX.text(new StringBuffer("snd e:").append(e.toString()).append(" ").append(new Date()).toString(),true,null);
			}
		}
		/**
		 * Same run as R.msg but without listener address, port or session.
		 */
		public void msg(String[] a2,String[] a3,int p){
			try{
				String a[]=
			new Copy().arrayCopy(a3,2,a3.length-2);
				try{
				EdiSend edis=
				new EdiSend(false,iMt);
				edis.msg.setAssured(true);
				for(int m=0;m<a.length;m++)
				if(a[m].equals("-a"))
			         a[m]="-a,,f";
				if(debug&&sysout)
				 tX.text
				  (new StringBuffer("Bulk$S.msg cmd:").append
				   (iUtil.appnd(a,"^")).toString(),
				  true,null);
				edis.runEdiSend
				  (new Copy().arrayCopy(a));
				while(edis.msg.
				   isRunning){
     					out(edis.msg);
					Thread.sleep(100L);
				}
				out(edis.msg);
				int re=
				 edis.msg.
				   getReturn_value();
				if(re==1&&verbose&&sysout)
				 tX.text
				  ("Cmd S.msg negative return "+new Date(),
				  true,null);
				if(debug&&sysout)
				 tX.text
				  ("Cmd S.msg eforward.client.EdiSend done",
				  true,null);
				return;
				}catch(Exception e){
tX.text(new StringBuffer("Cmd S.msg eforward.client.EdiSend ").append(e.toString()).toString(),
true,null);
			}
			}catch(Exception e){
tX.text(new StringBuffer("snd msg e:").append(e.toString()).append(" ").append(new Date()).toString(),true,null);
			}
		}
	}
	/**
	 * Every secs seconds, runs the eforward.Start entries and starts or stops the runMtMethod
	 * entries held in dcc.
	 */
	public class M{
		public void run(){
			try{
			   // Waits up to 10 seconds before the first pass, so the initial setCmds can finish.
			   for(int h=0;h<(10)&&active&&
			   cont&&!ufast;h++){
					Thread.sleep(1000L);
			   }
			}catch(Exception e){
			}
			while(cont){
				try{
				  ufast=false;
				  if(runp)cmds();
				  for(int m=0;m<(secs)&&
				   active&&cont&&!ufast;m++){
					Thread.sleep(1000L);
				  }
				}catch(Exception e){
tX.text
 (new StringBuffer("M e:").append(e.toString()).toString(),true,null);
				}
			}
		}
		public boolean run(String s){
			run();
			return(true);
		}
		public boolean end(){
			return(true);
		}
		/**
		 * Reads the keys of one kind while holding the dcc lock, sorts them, then looks up and
		 * runs each entry under a fresh lock; a failed read leaves b1 false and skips that kind.
		 */
		public void cmds(){
			// 4: eforward.Start entries, 5: iProc.runMtMethod entries
			for(int m=4;m<6;m++){
			try{
				Vector kc=new Vector();
				boolean b1=false;
				if(runp)b1=iP.getNlock("dcc");
				if(b1){
					try{
					String mm;
					mm=Integer.toString(m);
				dcc.getKeys(new StringBuffer(mm)
				    .append("^").toString(),kc);
					Vector vk=new Vector();
				for(int mmm=0;mmm<kc.size()&&runp;
				 mmm++){
					String s=(String)kc.elementAt(mmm);
					String s2=dcc.get(s);
					String a[]=iUtil.stringToArray
					  (s,'^',2,true);
					s=new StringBuffer(a[0]).append("^")
					    .append(a[1])
					    .append("^").append(s2).toString();
					String a2[]=iUtil.
					  stringToArray
					   (s,'^',4,true);
					vk.addElement
					 (new Copy().arrayCopy
					  (a2));
				}
					// Sorts the rows on column 2, the stored value, and rebuilds the key list in
					// that order; if sorting yields nothing, the unsorted keys are used.
					int ss[]={2};
					Vector vk2[]=new Vector[1];
					vk2[0]=new Vector();
					new Sdat().sortArray(vk,ss,vk2);
					if(vk2[0].size()>0){
					 kc=new Vector();
					 for(int mmm=0;mmm<vk2[0].size()&&
					  runp;mmm++){
					 String a[]=
					  new Copy().arrayCopy(
					     (String[])vk2[0]
						   .elementAt
						   (mmm));
					 kc.addElement
					  (new StringBuffer(a[0])
					   .append("^").append(a[1])
					   .toString());
					}
					}
					}catch(Exception e){
						b1=false;
					}
				}	
				iP.rmNlock("dcc");
				if(b1){
				for(int mm=0;mm
				    <kc.size()&&cont&&runp;
				    mm++){
				   String s=
				   (String)kc.elementAt(mm);
				   Thread.sleep(30L);
				   String s2=null;
	      			   boolean b2=iP.getNlock("dcc");
	      			   if(b2){
	        			try{
	         				s2=
	 				dcc.get(s);
	        			}catch(Exception e){
	        			}
	     			   }
	    			   iP.rmNlock("dcc");
				   if(s2!=null&&runp){
				  String a[]=iUtil.
				    getCsv(s2);
				  // Kind 4 runs a Start command and kind 5 a runMtMethod command; the key goes
				  // along so ecmd can take the id from it.
				  if(m==4){
					ex(a);
				  }else{
				    ecmd(a,s);
				  }
				  }
				}
				}
			}catch(Exception e){
tX.text
 (new StringBuffer("M cmds e:").append(e.toString()).toString(),true,null);
			}
			}
		}
		/**
		 * Runs one eforward.Start command synchronously in this thread, so M waits for it before
		 * the next entry.
		 */
		public void ex(String a[]){
			try{
		  		// Drops the position and class fields; rows with fewer than four fields are
		  		// skipped.
		  		if(a.length<4)return;
		  		a=new Copy().arrayCopy(a,2,a.length-2);
				Start st=new Start(iMt);
				String a2=iUtil.textToLower(a[0]);
				// A first argument whose name contains "split.jar", in any case, is replaced by a
				// fixed string before the run.
				if(a2.indexOf("split.jar")>-1)a[0]="xxxxxx";
				if(verbose&&sysout){
					tX.text
  					  (new StringBuffer("run ").append(a[1]).toString(), true,null);
				}else if(debug&&sysout){
					tX.text
  					  (new StringBuffer("Bulk$M.ex ").append(iUtil.appnd(a,"^")).toString(),true,null);
				}
				st.run(new Copy().arrayCopy(a));
				if(verbose||debug){
				  if(sysout)
				   tX.text
				    (new StringBuffer("end ").append(a[1]).toString(),true,null);
				}
			}catch(Exception e){
tX.text(new StringBuffer("M ex e:").append(e.toString()).toString(),true,null);
			}
		}
		/**
		 * Starts or stops one runMtMethod command. The row holds type, type2, class, method, then
		 * the arguments, and the id comes from the key such as "5^id".
		 */
		public void ecmd(String a[],String kk){
			try{
		  		// Rows of fewer than six fields cannot name a method and are skipped.
		  		if(a.length<6)return;
		  		String str=iUtil.stringToArray
		  		 (kk,'^',2,true)[1];
		  		String type=a[2];
		  		String type2=a[3];
		  		String cla[]={a[4]};
		  		String m=a[5];
		  		String a2[]=new Copy().arrayCopy
		  		 (a,6,a.length-6);
		  		Object pr=cmdr.get(str);
				// An id not yet running is started unless the entry is a stop, and it is then
				// recorded in cmdr. A running id that is not a stop is left alone, so repeated
				// passes start it only once.
				if(pr==null){
				    if(type.equals("stop"))return;
				    try{
				 if(verbose&&sysout){
					tX.text
  					  (new StringBuffer("run ").append(m).toString(), true,null);
				 }else if(debug&&sysout){
					tX.text
					 (new StringBuffer("Bulk$M.ecmd run ")
					 .append(m).append(" ").append
					   (iUtil.appnd(a2,"^"))
					   .toString(),true,null);
				 }
				       pr=iProc.runMtMethod(m,cla,a2,
					type,type2);
				       cmdr.put(str,pr);
				    }catch(Exception e){
				    }
				}else{
				    // A stop notifies the running process, forgets it and deletes its dcc entry,
				    // so the stop does not repeat.
				    if(type.equals("stop")){
					try{
					if(verbose&&sysout){
					tX.text
  					  (new StringBuffer("ending ").append(m).toString(), true,null);
					}else if(debug&&sysout){
					tX.text
					 (new StringBuffer("Bulk$M.ecmd ending ")
					 .append(m).append(" ")
					   .append
					    (iUtil.appnd(a2,"^"))
					    .toString(),true,null);
					}
					   ((ProcX)pr).notice();
					}catch(Exception e){
					}
					cmdr.remove(str);
					if(iP.getNlock("dcc")){
						try{
					   dcc.delete(
					    new StringBuffer("5^").append
					    (str).toString());
						}catch(Exception e){
						}
					}
					iP.rmNlock("dcc");
				    }
				}
			}catch(Exception e){
tX.text(new StringBuffer("M ecmd e:").append(e.toString()).toString(),true,null);
			}
		}
	}
}
