/*
 * Turns a per-destination response file into an EdiSend run. It reads filresp.<destination> from
 * the working directory and keeps the lines whose first field begins with "-" as options. It then
 * adds "-a" and, unless some option begins with "-d", a -d option for the message's destination.
 * Nothing is sent when the file is absent, unreadable or yields no options.
 */
package brinevik.receiver.req;

import eforward.client.EdiSend;
import eforward.client.EdiSendEMsg;
import eforward.util.Copy;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

/*********************************************************
* run a filresp file
* <BR>
*********************************************************/
public class Filresp
{
	Txt tX = new Txt();

	public Filresp(String parms[], EdiSendEMsg msgIn)
	{
		boolean dpar = false;
		
		String filresp = "filresp."+msgIn.getDestination();
		Util u = new Util();
		Vector args = new Vector();
		BufferedReader in = null;

		try
		{
			File frespf = new File(filresp);

			if(!frespf.isFile())
			{
				return;
			}

			in = new BufferedReader(new FileReader(filresp));
			String data = null;
			while((data = in.readLine()) != null)
			{
				// Only the first field returned when splitting on '#' is used, and blank ones are
				// skipped.
				String d[] = u.stringToArray(data,'#',1,true);
				if( ! d[0].trim().equals(""))
				{
					String cmd[] = new String[1];
					cmd[0] = d[0].trim();
					if(!cmd[0].equals(""))
					{
						String[] opt = new String[1];
						opt[0] = cmd[0];
						if(cmd[0].substring(0,1).equals("-"))
						{
							args.addElement(new Copy().arrayCopy(opt));
							if(cmd[0].startsWith("-d"))
							{
								dpar = true;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// A read error is reported through Txt and abandons the request.
			tX.text("Filresp e:"+ex.toString(),true, null);
			return;
		}
		finally
		{
			try { if(in != null) in.close(); } catch(Exception ex) {}
		}

		if(args.size() > 0)
		{
			String[] aOpt = new String[1];
			aOpt[0] = "-a";
			args.addElement(new Copy().arrayCopy(aOpt));

			if(!dpar)
			{
				String[] dOpt = new String[1];
				dOpt[0] = "-d"+msgIn.getDestination();
				args.addElement(new Copy().arrayCopy(dOpt));
			}

			// Each option is a one-element array whose single entry is taken; e.g. -x and -y for
			// destination ABC give -x -y -a -dABC.
			String p[] = new String[args.size()];
			for(int i=0;i < args.size();i++)
			{
				String[] mc = new Copy().arrayCopy((String[])args.elementAt(i));
				p[i] = mc[0];
			}
			EdiSend edisend = new EdiSend(true, msgIn.getMt());
			edisend.runEdiSend(p);
		}
	}
}
