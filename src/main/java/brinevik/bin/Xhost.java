/*
 * Prints the local host address and the default route, or "not found" when no local address is
 * returned, all from the constructor that main calls.
 */
package brinevik.bin;

import eforward.util.Io;

import java.net.InetAddress;

public class Xhost
{
	public Xhost() 
    	{
		InetAddress inet1 = null;
		Io iO = new Io();
        	inet1 = iO.getLocalHost();
		if (inet1 != null)
		{
                    	String host1 = inet1.getHostAddress();
			System.out.println ("local        : "+host1);
                    	String host2 = iO.getDefaultRoute();
			System.out.println ("default route: "+host2);
		}
		else
			System.out.println ("not found");
    	}
	public static void main (String[] args)
	{
		new Xhost();
	}
}
