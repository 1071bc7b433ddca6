/*
 * Opens a received message file in a desktop text editor. The file named by the first argument is
 * renamed to the base name of the message's original filename in the same directory. An editor is
 * then chosen by platform: gedit when the path separator is a slash, e.exe when a "ver" probe
 * reports OS/2, and notepad otherwise. The editor is launched with the renamed path as its only
 * argument.
 */
package brinevik.sender.req;

import eforward.client.EdiSendEMsg;
import eforward.util.Base64;
import eforward.util.Copy;
import eforward.util.Proc;
import eforward.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Allows running gedit on Unix, notepad on Windows, e.exe on OS/2
 *
 * @see eforward.client.EdiSendEMsg
 */

public class Ed
{
	Util iUtil = new Util();
	Proc iProc = new Proc();

	public Ed(String[] args, EdiSendEMsg aEMsg)
	{
		// args must hold at least one element, or this throws ArrayIndexOutOfBoundsException.
		String file = args[0];
		String origName = aEMsg.getOriginalFilename();
		iUtil.separatePath(file);
		String lFilePath = iUtil.filePath;
		// Only the last name part of the original filename is kept, so "in/a.txt" becomes
		// lFilePath + "a.txt".
		file = lFilePath + new File(origName).getName();
		iUtil.renameFile(new File(args[0]), file);
		String params = aEMsg.getDProcessParameters();
		String pA[] = iUtil.stringToArray(params, ' ', '"', 0, false);
		boolean lIsUnix = false;
		boolean lIsOs2 = false;
		// A slash separator is taken to mean Unix, and every other system goes through the ver
		// probe.
		if (File.separator.equals("/"))
			lIsUnix = true;
		pA = new String[0];
		// The file name is passed as its own argument so no shell parses it
		String lShellStringLinux[] = new String[2];
		lShellStringLinux[0] = "gedit";
		lShellStringLinux[1] = file;

		String lShellStringWin2000[] = new String[2];
		lShellStringWin2000[0] = "notepad";
		lShellStringWin2000[1] = file;

		String lShellStringOs2[] = new String[2];
		lShellStringOs2[0] = "e.exe";
		lShellStringOs2[1] = file;

		String lShellString[];
		if (lIsUnix) {
			lShellString = lShellStringLinux;
		} else {
			// Run "ver" through a temporary command file to detect OS/2
			byte lVerBytes[] = "ver".getBytes();
			String lVerCmd = lFilePath + "osver.cmd";
			Base64.writeBytes(new File(lVerCmd), lVerBytes);
			try {
				String lShellVer[] = new String[3];
				lShellVer[0] = "cmd";
				lShellVer[1] = "/C";
				lShellVer[2] = lVerCmd;
				Runtime lRuntime = Runtime.getRuntime();
				Process lProc = lRuntime.exec(lShellVer);
				InputStream lStdout = lProc.getInputStream();
				ByteArrayOutputStream lByOut = new ByteArrayOutputStream();
				int i;
				// Stdout is read to its end before waitFor, so the child cannot block on a full
				// output pipe.
				while ((i = lStdout.read()) > -1)
					lByOut.write(i);
				byte lByAll[] = lByOut.toByteArray();
				lByOut.close();
				if (lByAll.length > 0) {
					String lVer = new String(lByAll);
					// The match counts only when "System/2" starts after the first character of
					// the output.
					if (lVer.indexOf("System/2") > 0)
						lIsOs2 = true;
				}
				lProc.waitFor();
				lStdout.close();
				lProc.getErrorStream().close();
				lProc.getOutputStream().close();
			} catch (Exception e) {
			}
			// A failed probe leaves lIsOs2 false, so notepad is chosen, and the temporary command
			// file is removed in either case.
			iUtil.rmFile(new File(lVerCmd));
			if (lIsOs2) {
				lShellString = lShellStringOs2;
			} else {
				lShellString = lShellStringWin2000;
			}
		}
		iProc.runRproc(new Copy().arrayCopy(lShellString), false);
	}
}
