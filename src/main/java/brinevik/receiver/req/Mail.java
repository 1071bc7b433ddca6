/*
 * Mails a received file, or each part of a packed file, through a MailQue. The queue directory is
 * args[1] when that is not an option, and otherwise the input's directory. Options set the subject
 * (-s), a copy directory (-c), terms (-t), header (-h), segment breaking (-i) and removal of sent
 * parts (-r). The queue is started before sending and stopped after the input is deleted.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Io;
import eforward.util.MailQue;
import eforward.util.Util;

import java.io.File;
import java.util.Vector;

/**
requester for processing of the file --> send by e-mail.
*/
public class Mail{
	Util iUtil = new Util();
	Io iO = new Io();
	public Mail(){
	}
	private String baseName(String name){
		if(name == null){
			return name;
		}
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(pos + 1);
	}
	public Mail(String []arg, EdiSendEMsg msg){
		String in = arg[0];
		boolean copy = false;
		boolean segBreak = false;
		boolean remove = false;
		String dest = "";
		String head = "";
		String terms = "";
		String file = "";
		String path = "";
		// The default subject is SeIM followed by destination, origin and queue name, separated by
		// spaces.
		String subject = "SeIM " + msg.getDestination() + " " + msg.getOrigin() + " " + msg.getQname();
		iUtil.separatePath(in);
		file = iUtil.fileName;
		path = iUtil.filePath;
		String qpath = iUtil.filePath;
		if(arg.length > 1 && arg[1].charAt(0) != '-'){
			arg[1] = iUtil.setPath(arg[1]);
			String p1 = iUtil.mkpath(arg[1]);
			qpath = iUtil.mkdirs(p1);
		}
		MailQue mailQue = new MailQue(qpath);
		mailQue.startQue();
		for(int i = 1; i < arg.length; i++){
			if(arg[i].length() > 1 && arg[i].charAt(0) == '-'){
				char []c = arg[i].toCharArray();
				char op = c[1];
				String value = arg[i].substring(2, arg[i].length());
				switch(op){
					case 's':{
						subject = value;
						break;
					}
					case 'c':{
						copy = true;
						dest = iUtil.setPath(value);
						dest = iUtil.mkpath(dest);
						break;
					}
					case 't':{
						terms = value;
						break;
					}
					case 'r':{
						remove = true;
						break;
					}
					case 'h':{
						head = value;
						break;
					}
					case 'i':{
						segBreak = true;
						break;
					}
				}
			}
		}
		boolean pack = iO.isPack(in);
		Vector pfiles = new Vector();
		String originalFilename = baseName(msg.getOriginalFilename());
		String prefix = "";
		if(!pack){
			// A single file is copied under its original base name next to the input, so the mail
			// carries that name; without -r that copy stays.
			iUtil.copyFile(in, path + originalFilename);
			pfiles.addElement(originalFilename);
		}
		else{
			prefix = msg.getQname();
			pfiles = iO.getPack(path, file, path + prefix, msg.getOriginalFilename(), msg.getLog());
		}
		for(int index = 0; index < pfiles.size(); index++){
			String f = (String)pfiles.elementAt(index);
			String fn = path + prefix + f;
			if(pack){
				originalFilename = baseName(f);
			}
			if(copy){
				iUtil.separatePath(dest);
				// Copies go to the -c directory as qname_name.
				iUtil.copyFile(fn, iUtil.filePath + msg.getQname() + "_" + originalFilename);
			}
			mailQue.sendMail(fn, terms, head, subject, new String[0], originalFilename, segBreak);
			if(remove){
				iUtil.rmFile(new File(fn));
			}
			if(pack){
				// For packed input the original is deleted on every pass; the final delete below
				// covers single files.
				iUtil.rmFile(new File(in));
			}
		}
		iUtil.rmFile(new File(in));
		mailQue.stopQue();
		try{
			// Short pause after stopping the queue; an interrupt is ignored.
			Thread.sleep(100L);
		}
		catch(Exception e){
		}
	}
}
