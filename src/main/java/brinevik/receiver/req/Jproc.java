/*
 * Handles one received file: it reads a properties file, then either stores or returns an update
 * file for the sender, or processes the file. Processing may first move the input, splits packed
 * input into parts, rewrites segment terminators, copies each part to configured directories, and
 * then either moves the part to a matched directory or passes it to the configured class or jar
 * through Proc. Both constructors run the whole job at once, and reply sends a file back with
 * EdiSend. A Mt created by run, rather than passed in, is ended when run finishes.
 */
package brinevik.receiver.req;

import eforward.client.EdiSend;
import eforward.client.EdiSendEMsg;
import eforward.client.EdiSendMsg;
import eforward.util.Copy;
import eforward.util.CtrlM;
import eforward.util.EdiMbg;
import eforward.util.Io;
import eforward.util.Log;
import eforward.util.Mt;
import eforward.util.NameFilter;
import eforward.util.Proc;
import eforward.util.Properties;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
requester for processing of a file by jar-file or brinevik processor.
*/
public class Jproc{
	Mt iMt = null;
	/**
	 * Set only when run creates its own Mt, so that run ends that Mt on exit; it is never reset.
	 */
	boolean runmt = false;
	EdiMbg eMbg = new EdiMbg();
	Util iUtil = new Util();

	/**
	 * Passes the null iMt, so run creates and later ends its own Mt and skips the
	 * process-parameter and alias setup that needs a caller's Mt.
	 */
	public Jproc(String []args, EdiSendEMsg msg){
		run(args, msg, iMt);
	}
	public Jproc(String []args, EdiSendEMsg msg, Mt mt){
		run(args, msg, mt);
	}

	/**
	 * Only the exact lowercase text true yields true: TRUE passes the ignore-case test but then
	 * fails equals, so it returns false. A null argument throws.
	 */
	public boolean isTrue(String str){
		if(!str.equalsIgnoreCase("true")){
			str = "false";
		}
		return str.equals("true");
	}

	private String baseName(String name){
		if(name == null){
			return name;
		}
		// With no separator pos is -1, so the whole name is returned; for a/b\c.txt it returns
		// c.txt.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(pos + 1);
	}

	/**
	reply Action
	*/
	public void reply(String dest, String orig, String pas, String host, String file, EdiSendEMsg msg){
		// Any exception, including an interrupt during the sleeps, is reported on the console.
		try{
			String []st = new String[6];
			st[0] = "-h" + dest;
			st[1] = "-p";
			st[2] = "-f" + file;
			st[3] = "-o" + orig;
			st[4] = "-w" + pas;
			st[5] = "-d" + host;
			boolean retry = true;
			int err = 0;
			// At most two attempts: a nonzero return value waits 500 ms and counts an error, and
			// the loop stops after the first success or the second failure.
			while(retry && err < 2){
				EdiSend eisend = new EdiSend(false, msg.getMt());
				EdiSendMsg ems = eisend.getMsg();
				eisend.runEdiSend(new Copy().arrayCopy(st));
				// Polls the running flag every 300 ms until the send ends, so the return value
				// read below is final.
				while(ems.isRunning){
					Thread.sleep(300L);
				}
				// drain the pending message text
				while(ems.isTextAvailable()){
					ems.getMsgText();
				}
				eisend = null;
				if(ems.getReturn_value() == 0){
					retry = false;
				}
				else{
					Thread.sleep(500L);
					err++;
				}
			}
		}
		catch(Exception e){
			new Txt().text("Jproc reply e:" + e.toString(), true, null);
		}
	}

	/**
	run Jproc
	*/
	public void run(String []arg, EdiSendEMsg msg, Mt mt){
		String inFile = "";
		Io obj = new Io();
		Properties Pro = new Properties();
		String []args = new Copy().arrayCopy(arg);
		String logFi = null;
		Log log = null;
		String dest = msg.getDestination();
		String wdest = "";
		String edest = "";
		String ddest = "";
		String qname = msg.getQname();
		String [][]aDir = new String[1][];
		aDir[0] = new String[0];
		String dProcessParameter = msg.getDProcessParameters();
		String []dPParameters = null;
		String []cdir = new String[0];
		boolean s = false;
		// Process parameters and aliases are read only when the caller supplied a Mt; a Mt made
		// here leaves dPParameters null, which later skips the move step.
		if(mt == null){
			mt = new Mt();
			runmt = true;
		}
		else if(dProcessParameter.length() > 0){
			dPParameters = new Copy().arrayCopy(iUtil.stringToArray(dProcessParameter, ',', 4, true));
			// Si for destination CORVEDIA runs the Si class from si.jar with its own properties
			// and returns at once, so neither the input file nor the cleanup at the end of run is
			// touched.
			if(dPParameters[0].equals("Si") && dest.equals("CORVEDIA")){
				String class1 = "brinevik.bin.si.Si";
				String []jarfile = {"si.jar"};
				String []aval = new String[3];
				aval[0] = "-w" + "si.properties";
				aval[1] = "-l";
				aval[1] += "false";
				aval[2] = "-j" + "si.jar";
				Proc p = new Proc(mt);
				p.runMtMethod(class1, jarfile, aval, "run", "end");
				p.closeAll();
				return;
			}
		}
		if(!runmt){
			String alias = msg.getAliasD();
			aDir[0] = new Copy().arrayCopy(iUtil.setClistc(alias));
		}
		if(aDir != null && aDir[0] == null){
			aDir[0] = new String[0];
		}
		try{
			String wPro = "";
			boolean unpack = true;
			boolean cp = false;
			int par = 0;
			// args[0] is the received file and the optional args[1] is the properties file;
			// options start at args[2].
			inFile = args[par++];
			if(args.length > 1){
				wPro = iUtil.setPath(args[par++]);
			}
			if(wPro.length() == 0){
				s = false;
			}
			else{
				// An existing file at args[1] is used as is, and its directory also holds
				// recv.seq.
				s = new File(wPro).isFile();
				iUtil.separatePath(wPro);
				obj.initSeq(iUtil.filePath, "recv.seq", "");
				eMbg.initSeq(obj);
			}
			// Without a usable properties file, the location comes from initVars, falling back to
			// the working directory plus properties/, and recv.properties there is used.
			if(!s){
				String []aval = obj.initVars();
				if(aval[0].length() == 0 && aval[1].length() == 0){
					aval[0] = obj.pwd();
					aval[1] = "properties" + File.separator;
				}
				obj.initBase(aval[0] + aval[1], "recv.properties", "");
				obj.initSeq(aval[0] + aval[1], "recv.seq", "");
				eMbg.initSeq(obj);
				wPro = iUtil.mkpath(aval[0] + aval[1]) + "recv.properties";
				File cFile = new File(wPro);
				// A missing recv.properties, or one under 10 bytes, is regenerated by CtrlM with
				// CORVEDIA allowed for list and jar updates; wPro then takes the path CtrlM
				// reports.
				if(!cFile.isFile() || cFile.length() < 10){
					CtrlM ctrlM = new CtrlM(wPro);
					wPro = ctrlM.properties;
					ctrlM.upd_list = "CORVEDIA";
					ctrlM.upd_jar = "CORVEDIA";
					ctrlM.writeCtrl(wPro);
				}
			}
			String p = iUtil.setPath(wPro);
			iUtil.separatePath(p);
			String path = iUtil.filePath;
			String file = iUtil.fileName;
			if(path.length() > 0){
				p = iUtil.mkdirs(path)+file;
			}
			String class1 = "";
			String efdest = "";
			String idest = "";
			String pwd = "";
			String jarfile = "";
			String aflu = "";
			String afju = "";
			boolean jarupd = false;
			boolean subst = false;
			String opsubst = "";
			String opsuble = "";
			String opsubsd = "";
			String dProcess = msg.getDProcess();
			String dDestination = msg.getDestination();
			if(Pro.openPropFile(p, "")){
				boolean put = false;
				String sub = "";
				String subMat = "";
				// The first letter of the process code selects store (u) or return; the rest names
				// the property key to update. Example: Ujar gives put true and sub jar, while
				// xorders gives put false and sub orders.
				if(dProcess.length() > 0){
					dProcess = iUtil.textToLower(dProcess);
					put = dProcess.substring(0, 1).equals("u");
					sub = dProcess.substring(1, dProcess.length());
				}
				Vector pairs = Pro.setPairs();
				int index = 0;
				// Keys are compared in lowercase; a key equal to sub is only reached when it is
				// none of the fixed keys above it, and its value is taken as a path.
				while(index < pairs.size()){
					String []st = new Copy().arrayCopy((String [])pairs.elementAt(index++));
					String op = iUtil.textToLower(st[0]);
					if(op.equals("class")){
						class1 = st[1];
					}
					else if(op.equals("jar_file")){
						jarfile = iUtil.setPath(st[1]);
						iUtil.separatePath(jarfile);
						path = iUtil.filePath;
						file = iUtil.fileName;
						if(path.length() > 0){
							jarfile = iUtil.mkdirs(path)+file;
						}
					}
					else if(op.equals("jar_upd")){
						if(st[1].length() > 0){
							jarupd = isTrue(st[1]);
						}
					}
					else if(op.equals("allow_update_list_ibox")){
						aflu = st[1];
					}
					else if(op.equals("allow_update_jar_ibox")){
						afju = st[1];
					}
					else if(op.equals("eforward")){
						efdest = st[1];
					}
					else if(op.equals("ibox")){
						idest = st[1];
					}
					else if(op.equals("pwd")){
						pwd = st[1];
					}
					else if(op.equals("unpack")){
						if(st[1].length() > 0){
							unpack = isTrue(st[1]);
						}
					}
					else if(sub.equals(op) && st[1].length() > 0){
						subMat = iUtil.setPath(st[1]);
						iUtil.separatePath(subMat);
						path = iUtil.filePath;
						file = iUtil.fileName;
						if(path.length() > 0){
							subMat = iUtil.mkdirs(path)+file;
						}
					}
					if(st != null){
						for(int i = 0; i < st.length; i++){
							st[i] = null;
						}
						st = null;
					}
				}
				for(int i = 0; i < pairs.size(); i++){
					pairs.removeElementAt(i);
				}
				pairs = null;
				Pro.closePropFile();
				File file1;
				boolean done = false;
				// Sub jar is allowed only when the destination equals allow_update_jar_ibox, and
				// it targets jar_file plus _upd or _new according to jar_upd; any other sub needs
				// allow_update_list_ibox and targets that key's path. An empty target falls
				// through to normal processing.
				if(sub.length() > 0){
					String cfile = "";
					if(afju.equals(dDestination) && sub.equals("jar")){
						if(jarupd){
							cfile = jarfile + "_upd";
						}
						else{
							cfile = jarfile + "_new";
						}
					}
					else if(aflu.equals(dDestination) && !sub.equals("jar")){
						cfile = subMat;
					}
					if(cfile.length() > 0){
						done = true;
						// Store mode copies the received file over the target, then deletes the
						// received file.
						if(put){
							iUtil.copyFile(inFile, cfile);
							file1 = new File(inFile);
							iUtil.rmFile(file1);
						}
						else{
							/**
							update the client
							*/
							file1 = new File(inFile);
							iUtil.rmFile(file1);
							try{
								// Return mode discards the received file and sends the target back
								// through reply, using the ibox and pwd properties, or the message
								// origin and password when either is empty.
								if(idest.length() == 0 || pwd.length() == 0){
									idest = msg.getOrig();
									pwd = msg.getPas();
								}
								reply(efdest, idest, pwd, dDestination, cfile, msg);
							}
							catch(Exception e){
							}
						}
					}
				}
				if(!done){
					// With jproc as args[2], the file goes to Mv with args[0] and args[3] onward:
					// in, props, jproc, -a, -b becomes in, -a, -b. The options below are then not
					// parsed, so the processing after them runs with its defaults.
					if(args.length > 2 && args[2].equalsIgnoreCase("jproc")){
						String []aval = new String[args.length - 2];
						System.arraycopy(args, 0, aval, 0, 1);
						System.arraycopy(args, 3, aval, 1, args.length - 3);
						Mv mv = new Mv(aval, msg, mt);
					}
					else{
					if(args.length > 2){
					for(int i = 2; i < args.length; i++){
						if(args[i].length() > 1 && args[i].charAt(0) == '-'){
							char []c = args[i].toCharArray();
							char op = c[1];
							String val = args[i].substring(2, args[i].length());
							switch(op){
								case 'l':{
									if(val.length() > 0){
										logFi = iUtil.setPath(val);
										iUtil.separatePath(logFi);
										path = iUtil.filePath;
										file = iUtil.fileName;
										if(path.length() > 0){
											logFi = iUtil.mkdirs(path)+file;
										}
									}
									break;
								}
								case 's':{
									subst = true;
									opsubst = val;
									// Text before the first d goes to opsubst and text after it to
									// opsubsd, both trimmed; with no d, or d first, opsubst keeps
									// the whole value. Example: -sAdB gives A and B.
									int ipos = val.indexOf("d");
									if(ipos > 0){
										opsubst = val.substring(0, ipos).trim();
										opsubsd = val.substring(ipos + 1, val.length()).trim();
									}
									break;
								}
								case 'e':{
									String [] st = iUtil.stringToArray(val, ',', 5, true);
									// A first element other than e sets opsuble and turns on
									// substitution; e with a second element names, through the
									// aliases, the directory used for matching. Example: -ee,IN
									// sets edest from IN.
									if(!st[0].equals("e")){
										subst = true;
										opsuble = st[0];
									}
									else if(st[1].length() > 0){
										String dir = iUtil.tranDir(st[1], aDir);
										val = iUtil.setPath(dir);
										edest = iUtil.mkdirs(val);
									}
									break;
								}
								case 'w':{
									wdest = val;
									break;
								}
								case 'c':{
									String [] st = iUtil.stringToArray(val, ',', 0, false);
									cp = true;
									// Each entry is an alias-translated directory, optionally
									// ending in a file-name filter that is used when copying
									// below.
									cdir = new String[st.length];
									for(index = 0; index < st.length; index++){
										if(st[index].length() > 0){
											String dir = iUtil.tranDir(st[index], aDir);
											val = iUtil.setPath(dir);
											cdir[index] = iUtil.mkdirs(val);
										}
									}
									break;
								}
							}
						}
					}
					}
					boolean proc = true;
					// The input counts as for this site when dest is CORVEDIA, when the
					// destination equals allow_update_jar_ibox, or when dest equals the -w value.
					boolean thisDest = dest.equals("CORVEDIA");
					if(afju.length() > 0){
						thisDest = (dDestination.equals(afju)) || thisDest;
					}
					boolean thisDestW = wdest.length() > 0 && dest.equals(wdest);
					if(dPParameters != null){
						boolean preUnzip = dPParameters[0].equals("uz");
						if(thisDest || thisDestW || preUnzip){
							// moveInFile runs only for this site, and its result decides whether
							// the file is processed; uz on its own does not call it.
							boolean preProc = thisDest || thisDestW;
							String orgInFile = msg.getOriginalFilename();
							if(preProc){
								proc = obj.moveInFile(inFile, orgInFile, qname, msg.getOrigin(), dPParameters, unpack, preUnzip, msg.getLog(), mt);
							}
						}
					}
					
					if(proc){
					if(logFi != null && logFi.length() > 0){
						iUtil.separatePath(logFi);
						log = new Log(iUtil.filePath, iUtil.fileName + "_jproc");
					}
					if(log != null){
						log.writeLog(("infile:" + msg.getOriginalFilename() + " size:" + (new File(inFile)).length() + ":" + msg.getQname()));
					}
					iUtil.separatePath(inFile);
					file = iUtil.fileName;
					path = iUtil.filePath;
					// unpack false in the properties forces a packed file to be handled as one
					// file.
					boolean pack = obj.isPack(inFile);
					if(!unpack){
						pack = false;
					}
					Vector pFiles = new Vector();
					String prefix = "";
					if(!pack){
						pFiles.addElement(file);
					}
					else{
						prefix = msg.getQname();
						// Parts are extracted next to the input with the queue name as prefix, so
						// part x.edi becomes path + qname + x.edi.
						pFiles = obj.getPack(path, file, path + prefix, msg.getOriginalFilename(), msg.getLog());
					}
					for(int i = 0; i < pFiles.size(); i++){
						String f = (String)pFiles.elementAt(i);
						String fn = path + prefix + f;
						if(subst){
							byte []dsubst = eMbg.setSegTerm(opsubst);
							byte []duble = eMbg.setSegTerm(opsuble);
							byte []dsubsd = eMbg.setSegTerm(opsubsd);
							String tempIntP = fn + "_temp";
							String []p1 = {fn, tempIntP, "", null, null};
							byte [][]pterm = {dsubst, duble, dsubsd};
							boolean x12only = false;
							// Writes the rewritten part to fn_temp. Only a non-empty result
							// replaces the part, with a pause between the delete and the rename;
							// an empty result is deleted and the part is kept.
							eMbg.setFileSt(p1, pterm, x12only, null);
							File tempFile = new File(tempIntP);
							if (tempFile.exists() && tempFile.length() > 0){
								File fs = new File(fn);
								if(fs.isFile()){
									iUtil.rmFile(new File(fn));
									iUtil.pause(1);
								}
								iUtil.renameFile(tempFile, fn);
							}
							else{
								iUtil.rmFile(tempFile);
							}
						}
						if(cp){
							String cfile = baseName(msg.getOriginalFilename());
							if(pack){
								cfile = baseName(f);
							}
							for(int id = 0; id < cdir.length; id++){
								iUtil.separatePath(cdir[id]);
								String cpath = iUtil.filePath;
								String filter = iUtil.fileName;
								// A matching filter copies the part under its plain name; no
								// filter or no match copies it as qname_name, adding _i when that
								// name already exists. Example: qname Q1, a.edi and part 2 give
								// Q1_a.edi_2.
								boolean fall = true;
								if(filter.length() > 0){
									NameFilter nf = new NameFilter();
									if(nf.match(cfile, filter, false)){
										fall = false;
										iUtil.copyFile(fn, cpath + cfile, true, false, 0, 0);
									}
								}
								if(fall){
									String cname = cpath + qname + "_" + cfile;
									String suffix = "";
									if((new File(cname)).isFile()){
										suffix = "_" + Integer.toString(i);
									}
									iUtil.copyFile(fn, cname + suffix);
								}
							}
						}

						String afile = f;
						// Pack parts are renamed to put an underscore after the prefix: Q1x.edi
						// becomes Q1_x.edi.
						if(prefix.length() > 0){
							afile = prefix + "_" + f;
							fn = path + afile;
							iUtil.renameFile(new File(path + prefix + f), fn);
						}
						if(log != null){
							log.writeLog(("split file:" + afile + " size:" + (new File(fn)).length() + " " + msg.getQname()));
						}
						String destination = "";
						boolean isSend = false;
						if(edest.length() > 0){
							// When the third element of the match result is non-empty, it is a
							// directory. The part is moved there as its name plus _ plus the
							// original base name and is not passed to the processor.
							String []st = eMbg.getMatch(fn, fn, edest, "mvedi", "mvxml", msg.getOrigin(), mt);
							st = new Copy().arrayCopy(st);
							if(st != null && st.length > 2){
								destination = st[2];
								if(destination.length() > 0){
									destination = iUtil.tranDir(destination, aDir);
									String d = iUtil.setPath(destination);
									destination = iUtil.mkdirs(d);
								}
							}
						}
						if(destination.length() > 0){
							iUtil.separatePath(iUtil.mkpath(fn));
							file = iUtil.fileName;
							iUtil.separatePath(iUtil.mkpath(destination));
							iUtil.renameFile(new File(fn), iUtil.filePath + file + "_" + baseName(msg.getOriginalFilename()));
						}
						else{
							Proc p1 = new Proc(mt);
							if(pack){
								msg.setOriginalFilename(f);
							}
							if(jarfile.length() > 0){
								// A jar_new left by a jar update replaces the jar before this run.
								File nfile = new File(jarfile + "_new");
								if(nfile.isFile()){
									iUtil.renameFile(nfile, jarfile);
								}
								String []sua = new String[1];
								sua[0] = jarfile;
								isSend = p1.runJarEfcBin(class1, new Copy().arrayCopy(sua), fn, p, msg, false);
							}
							else{
								isSend = p1.runEfcBin(class1, fn, p, msg, false);
							}
							p1.closeAll();
							p1 = null;
							// When the processor reports no send, a single file is moved to the
							// inbound filename rather than being lost; a pack part keeps its own name.
							if(!isSend && !pack){
								iUtil.renameFile(new File(fn), msg.getInboundFilename());
							}
						}
					}
					// The extracted parts stand in for the packed input, so the packed input is
					// deleted here.
					if(pack){
						iUtil.rmFile(new File(inFile));
					}
					obj = null;
					}
					}
				}
			}
		}
		catch(Exception e){
			// Errors go to the jproc log once it is open, and otherwise to the console with the
			// time.
			String err = e.toString();
			if(log != null){
				log.writeLog(("Jproc:" + inFile + ":" + msg.getQname() + ":" + err));
			}
			else{
				new Txt().text((("Jproc:" + inFile + ":" + msg.getQname() + ":" + err + ":" + new Date().toString())), true, null);
			}
		}
		aDir[0] = null;
		aDir = null;
		if(dPParameters != null){
			for(int i = 0; i < dPParameters.length; i++){
				dPParameters[i] = null;
			}
			dPParameters = null;
		}
		if(args != null){
			for(int i = 0; i < args.length; i++){
				args[i] = null;
			}
			args = null;
		}
		if(cdir != null){
			for(int i = 0; i < cdir.length; i++){
				cdir[i] = null;
			}
			cdir = null;
		}
		if(log != null){
			log.close();
		}
		// Only a Mt created by this run is ended here.
		if(runmt){
			mt.end();
		}
	}
}
