/*
 * Finds a control number and a second name for the value passed in by matching it against an
 * xml.lst list through EdiMbg. getCtrl and getCtrlName answer callers of the Ctrl interface, while
 * main and the array constructor go through run, which takes the value and an optional list path
 * and prints both results joined by "^". The list path comes from the constructor, from run's
 * second argument, or otherwise from a fixed location chosen by the platform's path separator.
 */
package brinevik.bin;

import eforward.util.Copy;
import eforward.util.Ctrl;
import eforward.util.EdiMbg;
import eforward.util.Mt;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;

/**
* Get the control number from an XML guide record
*/
 
public class XmlCtrl implements Ctrl
{
	// ------------------------------------------------------------
	// Private data.
	String prop ="";
	// ------------------------------------------------------------
	// objects
	Util iUtil = new Util();
	Txt tX = new Txt();
	// ------------------------------------------------------------
	// constructors
	public XmlCtrl ()
	{
	}
	public XmlCtrl (String prop)
	{
		this.prop = prop;
	}
	// ------------------------------------------------------------
	/**
	* Construct and run with parameters.
	*/
	public XmlCtrl (String[] iArg,
			 Mt iMt1)
	{
		run (iArg);
	}
	// ------------------------------------------------------------
	// interface function
	public String getCtrl (String buf)
	{
		String[] names = getCtrlName (buf);
		// Returns only the first name, which is "" when nothing matched.
		return names[0];
	}
	// ------------------------------------------------------------
	// interface function
	public String[] getCtrlName (String buf)
	{
		String[] names = new String[2];
		names[0] = "";
		names[1] = "";
		// --------------------------------------------------
		// set the property file - xml.lst
		if (prop.length() == 0)
		{
			// The default is stored in prop, so it is chosen once and reused on later calls.
			if (File.separator.equals("/"))
				prop = "/usr/local/Eforward/properties/xml.lst";
			else
				prop = "\\Eforward\\properties\\xml.lst";
		}
		// --------------------------------------------------
		// get the control number
		try
		{
			EdiMbg eM = new EdiMbg();
			String[] match =  new Copy().arrayCopy (eM.getMatch (buf, prop, "edi", "ctrl", ""));
			// getMsgCtrlXml is called only when the match has more than three entries and the
			// fourth is non-empty; otherwise, or on any exception, both names stay "".
			if (match != null && match.length > 3 && match[3].length() > 0)
			{
				names = eM.getMsgCtrlXml (match);
			}
		}
		catch (Exception e)
		{
		}
		return new Copy().arrayCopy (names);
	}
	// ------------------------------------------------------------
	public static void main (String[] iArg)
	{
		XmlCtrl gC = new XmlCtrl();
		gC.run (iArg);
	}
	// ------------------------------------------------------------
	public void run (String[] iArg)
	{
		if (iArg.length < 1)
		{
			tX.text ("XmlCtrl filename [xml.lst file]", true, null);
			return;
		}
		// An optional second argument replaces the list path, run through setPath.
		if (iArg.length > 1)
		{
			prop = iArg[1];
			prop = iUtil.setPath (prop);
		}
		String[] names = getCtrlName (iArg[0]);
		tX.text ("ctrl:" + iUtil.appnd (names, "^"), true, null);
	}
	// ------------------------------------------------------------
}
