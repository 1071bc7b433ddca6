package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Copy;
import eforward.util.Io;
import eforward.util.Mt;
import eforward.util.Trans;
import eforward.util.Util;

/**
 * <b>Mv program override</b>
 */

public class Mvbin
{

  Util iUtil = null;
  Io iO = new Io();
  Trans iTrans = null;

public Mvbin(Util iUtil)
{
	this.iUtil = iUtil;
}

/**
* <b>Mvbin constructor that rewrites the -m option and calls Mv</b>
*/
public Mvbin(String argv[], EdiSendEMsg msg)
{
	iUtil = new Util();
	// argv[0] is skipped, so only the options after the first argument are rewritten.
	for(int i=1;i<argv.length;i++) {
		// A lone "-" or a non-dash argument is left as it is; charAt(1) needs at least two
		// characters.
		if(argv[i].length()>1 && argv[i].charAt(0)=='-') {
			char option = argv[i].charAt(1);
			String val = argv[i].substring(2,argv[i].length());
			switch(option) {
				case 'm':
					// Any -m value other than "v" becomes -mv,<value>
					String[] values = new Copy().arrayCopy(iUtil.stringToArray(val,',',1,true));
					// "-mv" and "-mv,..." pass through unchanged; "-mx,y" becomes "-mv,x" and
					// drops y.
					if(!values[0].equals("v")) {
						argv[i] = "-mv," + values[0];
					}
				break;
			}
		}
	}
	// Mv receives the same array, with the rewritten -m entries.
	new Mv(argv,msg);
}

/**
* <b>Mvbin constructor that rewrites the -m option and calls Mv with the given Mt</b>
*/
public Mvbin(String argv[], EdiSendEMsg msg, Mt mt)
{
	iUtil = new Util();
	// Same rewrite as the two-argument constructor; only the Mt handed to Mv differs.
	for(int i=1;i<argv.length;i++) {
		if(argv[i].length()>1 && argv[i].charAt(0)=='-') {
			char option = argv[i].charAt(1);
			String val = argv[i].substring(2,argv[i].length());
			switch(option) {
				case 'm':
					// Any -m value other than "v" becomes -mv,<value>
					String[] values = new Copy().arrayCopy(iUtil.stringToArray(val,',',1,true));
					if(!values[0].equals("v")) {
						argv[i] = "-mv," + values[0];
					}
				break;
			}
		}
	}
	new Mv(argv,msg,mt);
}

}
