/*
 * Hands the whole request to Mv with a third argument of true, also passing the caller's Mt when
 * the three-argument constructor is used.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Mt;

/*********************************************************
* ebc
* <BR>
*********************************************************/
public class Ebc
{	
	Mt    iMt     = null;

	public Ebc(String parms[], EdiSendEMsg msgIn)
	{	
		Mv mv = new Mv(parms, msgIn, true);
	}

	public Ebc(String parms[], EdiSendEMsg msgIn, Mt mt)
	{	
		Mv mv = new Mv(parms, msgIn, true, mt);
	}
}
