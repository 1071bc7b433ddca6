/*
 * Opens a received file in a desktop editor. The file is first renamed, within its directory, to
 * the last component of the message's original filename. On a "/" separator gedit is used;
 * otherwise a probe runs the Windows ver command and picks e.exe or notepad from its output. The
 * chosen command array is copied and started through Proc.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Base64;
import eforward.util.Copy;
import eforward.util.Proc;
import eforward.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/*********************************************************
* ed (edit a file using gedit, notepad or e.exe)
* <BR>
*********************************************************/
public class Ed
{	
	Util    iUtil = new Util();

	public Ed(String parms[], EdiSendEMsg msgIn)
	{
		boolean winOS2Ver = false;
		String unixcmd[]  = {"",""};
		String osvercmd[] = {"","",""};
		String e_cmd[] = {"",""};
		String notepad[]  = {"",""};
		String infile = parms[0];
		String iMver = msgIn.getOriginalFilename();

        iUtil.separatePath(infile);
        String fpat = iUtil.filePath;
        // E.g. directory /in/ and original filename a/b/report.txt give /in/report.txt.
        String ofnam = fpat+new File(iMver).getName();

		iUtil.renameFile(new File(parms[0]),ofnam);
		String dparms = msgIn.getDProcessParameters();

    
		String runparms[] = iUtil.stringToArray(dparms,' ','"',0,false);

      // on unix use gedit; on windows use e.exe if "ver" reports
      // "System/2", otherwise notepad
		boolean unix = false;
		if(File.separator.equals("/"))
		{
			unix = true;
		}
    
		unixcmd[0] = "gedit";
		unixcmd[1] = ofnam;

		notepad[0] = "notepad";
		notepad[1] = ofnam;

		e_cmd[0] = "e.exe";
		e_cmd[1] = ofnam;

		String scmd[];

		if(unix)
		{
			scmd = unixcmd;
		}
		else
		{
	         // check the windows version
			byte ta[] = "ver".getBytes();
			// The probe script goes into the input file's directory and is removed afterwards,
			// whether or not the check succeeded.
			String vcmdfile  = fpat+"osver.cmd";
			File vf = new File(vcmdfile);

			Base64.writeBytes(vf,ta);

			try
			{
				osvercmd[0] = "cmd";
				osvercmd[1] = "/C";
				osvercmd[2] = vcmdfile;
				Process p = Runtime.getRuntime().exec(osvercmd);
				InputStream is = p.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch=0;
				// Output is read to end of stream before waitFor, so the child cannot stall on a
				// full pipe.
				while((ch=is.read()) > -1)
				{
					baos.write(ch);
				}
				byte buf[] = baos.toByteArray();
				baos.close();
	
				if(buf.length > 0)
				{
					String verinfo = new String(buf); 

					// A match at index 0 is not counted, and any probe failure leaves winOS2Ver
					// false, so notepad is chosen.
					if(verinfo.indexOf("System/2") > 0)
					{
						winOS2Ver = true;
					}
				}
				p.waitFor();
				is.close();
				p.getErrorStream().close();
				p.getOutputStream().close();
			}
			catch(Exception ex)
			{
			}
	
			iUtil.rmFile(new File(vcmdfile));

			if(winOS2Ver)
			{
				scmd = e_cmd;
			}
			else
			{
				scmd = notepad;
			}
		}

		String runcmd[] = new Copy().arrayCopy(scmd);
		Proc lProc = new Proc(msgIn.getMt());
		lProc.runRproc(runcmd, false);
	}
}
