/*
 * Answers a request that needs a file back by writing a short greeting return file beside the
 * incoming one, and flags the message as having returned a file.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Rfile;
import eforward.util.Util;

import java.io.RandomAccessFile;

/*********************************************************
* call
* <BR>
*********************************************************/
public class Call
{	
	public Call(String parms[], EdiSendEMsg msgIn)
	{	
		Util lUtil = new Util();
		RandomAccessFile iRf = null;
		String infile = parms[0];
        msgIn.isCallback();
		lUtil.separatePath(infile);
        String iFpath = lUtil.filePath;
		String iMver = msgIn.getOriginalFilename();

		if(msgIn.isFileRequired())
		{
			// The return name is the original filename plus "_ret", in the incoming file's
			// directory; e.g. /in/ and MSG1 give /in/MSG1_ret.
			msgIn.setReturnFilename(iFpath +iMver+"_ret");
			Rfile lRfile = new Rfile();
	
			String retName = msgIn.getReturnFilename();
			iRf = lRfile.openRfile(retName);
			// If the file cannot be opened, the message is not flagged.
			if(iRf != null)
			{
				lRfile.writeRfile(iRf,"hello "+msgIn.getOrigin());
				lRfile.closeRfile(iRf, retName);
			
				msgIn.setFileReturned(true);
			}
		}
	}
}
