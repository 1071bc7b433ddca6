/*
 * Accepts a request's parameters and message but takes no action on them.
 */
package brinevik.receiver.req;

import eforward.client.EdiSendEMsg;

/*********************************************************
* do
* <BR>
*********************************************************/
public class Do
{	
	public Do(String parms[], EdiSendEMsg msgIn)
	{
      }
}
