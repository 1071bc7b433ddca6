/*
 * Appends an incoming file onto the target named in parms[1]. When Io reports the input as a pack,
 * each file obtained from it is appended instead. Once every entry has been appended, a pack input
 * is deleted.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Io;
import eforward.util.Util;

import java.io.File;
import java.util.Vector;

/*********************************************************
* append (to a file)
* <BR>
*********************************************************/
public class Append
{	
	public Append(String parms[], EdiSendEMsg msgIn)
	{	
		Util lUtil = new Util();
		Io lIo = new Io();

		String infile = parms[0];
        lUtil.separatePath(infile);
        String iFname = lUtil.fileName;
        String iFpath = lUtil.filePath;
		boolean dpck = lIo.isPack(infile);
		Vector d = new Vector();
        // Stays empty for a plain file, so the loop rebuilds the original path as iFpath+iFname.
        String ddpath = "";
		if(!dpck)
		{
			d.addElement(iFname);
		}
		else
		{
			ddpath = msgIn.getQname();
            d = lIo.getPack(iFpath,iFname,iFpath+ddpath,msgIn.getOriginalFilename(),msgIn.getLog());
		}
	
		for(int i=0; i < d.size(); i++)
		{
			String infl = (String)d.elementAt(i);
			String iftmp = iFpath+ddpath+infl;
            infile = lUtil.setPath(iftmp);
			
	        // The resolved target is written back into the caller's parms array on every pass.
	        parms[1] = lUtil.setPath(parms[1]);
            String fname2 = lUtil.mkpath(parms[1]);
			lUtil.appendFile(infile,fname2);
		}

		if(dpck) lUtil.rmFile(new File(parms[0]));
	}
}
