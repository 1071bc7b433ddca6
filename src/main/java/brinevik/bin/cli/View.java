/*
 * Builds a Swing viewer that shows a chosen file as lines, one page at a time. It has a small main
 * frame with File and About menus, a dialog with a search field and the line list, a page-number
 * list, a font chooser and a version box. Events reach IvjEventHandler, which calls the connEto
 * wrappers. Most wrappers pass a Ts work item with a numeric code to iMt, and Ts calls vWindow.
 * vWindow either does file work directly or hands UI work to the event thread as a Tw through
 * invokeAndWait. setFile converts the file into lines in the ListVect fv, and setFile2 copies one
 * page of psz lines into resultList. The position and page fields, act, fvopen and wrap are shared
 * by these paths, and iP.getVlock/rmVlock with id 1 surround most of the file work.
 */
package brinevik.bin.cli;

import eforward.util.Array;
import eforward.util.Copy;
import eforward.util.EdiMbg;
import eforward.util.FileTypes;
import eforward.util.FileVect;
import eforward.util.Io;
import eforward.util.ListVect;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Plock;
import eforward.util.Rfile;
import eforward.util.Txt;
import eforward.util.Util;
import eforward.util.Xml;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class View {
/**
 * Created in initialize when still null. Every Ts and Rf work item goes through its add method,
 * and both close paths call its end before exiting.
 */
public Mt iMt = null;
/**
 * Set by the -v option; passed to tX.text when setParms reports an unknown option.
 */
boolean		verbose = false;
/**
 * Busy flag checked only by setFile2, printLines, vSaveOffline and vSavePageOffline; while it is
 * set, a second call to any of them returns at once. Each of them clears it at its end, after its
 * catch-all.
 */
boolean		act = false;
/**
 * Set to true by setFile when a line is split at len columns. Nothing in this class sets it back
 * to false. While true, print and save build a fresh ListVect instead of reusing fv, and printing
 * skips setFile's reuse shortcut.
 */
boolean		wrap = false;
/**
 * True while fv, or the ListVect handed to setFile, holds an open list; each path that closes or
 * clears that list sets it back to false.
 */
boolean		fvopen = false;
/**
 * Loop condition of Rf; cleared by Rf.end and by both shutdown paths.
 */
boolean		running = false;
/**
 * Time in milliseconds of the last repaint request that wRefresh accepted.
 */
long		wtime = 0;
/**
 * Print font size as text, set by Tw code 1 from the font radio buttons to 8, 10 or 12.
 */
String		prfont = "10";
/**
 * Column width that setFile2 and vSearchOffline pass to setFile; longer lines are split into
 * pieces. Reset to 500 for each new file.
 */
int			lin = 500;
/**
 * Index of the current line in the whole converted file, not within the page; Up, Down and Search
 * read and move it.
 */
int			pos = 0;
/**
 * Set by the -m option. setFile2 passes it to setFile as ipos, which reaches xMl.getElemRefsArray
 * for XML input. A new file resets it to 0.
 */
int 		max = 0;
/**
 * Lines per page. For example, 12001 lines with 5000 per page give 3 pages.
 */
int         psz = 5000;
/**
 * Zero-based index of the page shown in the line dialog.
 */
int         pg = 0;
/**
 * Page count computed by setFile2 from flen and psz.
 */
int         pgc = 0;
/**
 * Number of lines in fv, recorded by the last setFile2.
 */
int 		flen = 0;
/**
 * Counter added to print file names so that successive prints get distinct names; each name taken
 * increments it.
 */
int 		pct = 0;
/**
 * Source path whose converted lines currently sit in the list file; when it matches, setFile
 * reopens that list instead of rebuilding it.
 */
String		wkf = "";
/**
 * Output directory, set by -w or by the last save dialog; printLines and vSetFile prefer it to the
 * source directory.
 */
String      wkdir = "";
/**
 * File name chosen in the save dialog; empty means no save target, and the save methods then only
 * show a message.
 */
String      wkfile = "";
/**
 * Directory reported by iO.pwd() at start. When it is non-empty, setFile writes all of its
 * temporary files there and records the source folder in view.dat.
 */
String      pwd = "";
/**
 * Dialog title base; setFile2 replaces it with the source path that setFile returns.
 */
String		view = "View File";
/**
 * Name of the chosen file, without its directory.
 */
String		ffile = "";
/**
 * Directory of the chosen file; it is empty until a file is picked, and the print and page loads
 * test this.
 */
String		fpath = "";
byte[]		bnl = {'^'};
String		nl = new String(bnl);
/**
 * Converted lines of the current file, one line per record in column 0.
 */
ListVect    fv = new ListVect();
Util        iUtil = new Util();
Txt         tX = new Txt();
Array       iAr = new Array();
EdiMbg      eMbg = new EdiMbg();
Io          iO = new Io();
Xml			xMl = new Xml();
Plock	    iP = new Plock();
/**
 * Keeps the three font radio buttons mutually exclusive.
 */
ButtonGroup bgroup = new ButtonGroup();
/**
 * Lines of the current page, shown by JList1.
 */
DefaultListModel resultList = new DefaultListModel(); 
/**
 * Page numbers 1 to pgc as text, shown by JList2.
 */
DefaultListModel resultList2 = new DefaultListModel(); 
ButtonGroup fontGroup = new ButtonGroup();
int lastln = 1;
/**
 * A single handler instance is registered on every component in initConnections.
 */
IvjEventHandler ivjEventHandler = new IvjEventHandler();


/**
 * Routes each event by comparing its source with the cached components. The getters return the
 * same object after the first build, so the == tests hold. Each branch calls a connEto wrapper
 * that catches every Throwable.
 */
class IvjEventHandler implements ActionListener, KeyListener, MouseListener, WindowListener {
	public void actionPerformed(ActionEvent e) {
		// Menu items 7, 6, 2, 3, 4 and 5 are Version, Close, View File, Print, Save and Save Page.
		// Buttons 1 to 4 are Search, Up, Down and Done, and menu item 1 is Font.
		if (e.getSource() == View.this.getJMenuItem7()) 
			connEtoM5(e);
		if (e.getSource() == View.this.getJMenuItem6()) 
			connEtoM7(e);
		if (e.getSource() == View.this.getJMenuItem2()) 
			connEtoM8(e);
		if (e.getSource() == View.this.getJMenuItem3()) 
			connEtoM9(e);
		if (e.getSource() == View.this.getJMenuItem4()) 
			connEtoM10(e);
		if (e.getSource() == View.this.getJMenuItem5()) 
			connEtoM11(e);
		if (e.getSource() == View.this.getJButton1()) 
			connEtoM12(e);
		if (e.getSource() == View.this.getJButton2()) 
			connEtoM13(e);
		if (e.getSource() == View.this.getJButton3()) 
			connEtoM14(e);
		if (e.getSource() == View.this.getJButton4()) 
			connEtoM17(e);
		if (e.getSource() == View.this.getJMenuItem1()) 
			connEtoM18(e);
	};
	public void keyPressed(KeyEvent e) {
        // A key pressed in the line list does the same queued work as a mouse press on it: the
        // selected line is copied into the search field.
        if (e.getSource() == View.this.getJList1()) 
			connEtoC10(e);
    };
    public void keyReleased(KeyEvent e) {
    };
    public void keyTyped(KeyEvent e) {
    };
	public void mouseClicked(MouseEvent e) {
		// A click on a page number loads that page.
		if (e.getSource() == View.this.getJList2()) 
			connEtoM15(e);
	};
	public void mouseEntered(java.awt.event.MouseEvent e) {};
	public void mouseExited(java.awt.event.MouseEvent e) {
		// The mouse leaving any window only asks for a throttled repaint through wRefresh.
		if (e.getSource() == View.this.getJFrame1()) 
			connEtoC1(e);
		if (e.getSource() == View.this.getJDialog1()) 
			connEtoC2(e);
		if (e.getSource() == View.this.getJDialog4()) 
			connEtoC4(e);
		if (e.getSource() == View.this.getJDialog2()) 
			connEtoC6(e);
		if (e.getSource() == View.this.getJDialog3()) 
			connEtoC8(e);
	};
	public void mousePressed(MouseEvent e) {
		// A press in the line list copies that line into the search field.
		if (e.getSource() == View.this.getJList1()) 
			connEtoM16(e);
	};
	public void mouseReleased(java.awt.event.MouseEvent e) {};
	public void windowActivated(WindowEvent e) {};
	public void windowClosed(WindowEvent e) {
		// Closing any dialog leads to a repaint request.
		if (e.getSource() == View.this.getJDialog1()) 
			connEtoC3(e);
		if (e.getSource() == View.this.getJDialog4()) 
			connEtoC5(e);
		if (e.getSource() == View.this.getJDialog2()) 
			connEtoC7(e);
		if (e.getSource() == View.this.getJDialog3()) 
			connEtoC9(e);
	};
	public void windowClosing(WindowEvent e) {
		// Closing the main frame ends the whole program; closing the file dialog also hides the
		// page dialog; the other dialogs are only hidden.
		if (e.getSource() == View.this.getJFrame1()) 
			connEtoM1(e);
		if (e.getSource() == View.this.getJDialog1()) 
			connEtoM3(e);
		if (e.getSource() == View.this.getJDialog2()) 
			connEtoM4(e);
		if (e.getSource() == View.this.getJDialog3()) 
			connEtoM6(e);
		if (e.getSource() == View.this.getJDialog4()) 
			connEtoM19(e);
	};
	public void windowDeactivated(WindowEvent e) {};
	public void windowDeiconified(WindowEvent e) {};
	public void windowIconified(WindowEvent e) {};
	public void windowOpened(WindowEvent e) {};
};
private JDialog ivjJDialog1 = null;
private JDialog ivjJDialog2 = null;
private JPanel ivjJDialogContentPane = null;
private JPanel ivjJDialogContentPane1 = null;
private JFrame ivjJFrame1 = null;
private JMenuBar ivjJFrame1JMenuBar = null;
private JPanel ivjJFrameContentPane = null;
private JLabel ivjJLabel1 = null;
private JList ivjJList1 = null;
private JList ivjJList2 = null;
private JMenu ivjJMenu1 = null;
private JMenu ivjJMenu2 = null;
private JMenuItem ivjJMenuItem1 = null;
private JMenuItem ivjJMenuItem2 = null;
private JMenuItem ivjJMenuItem3 = null;
private JMenuItem ivjJMenuItem4 = null;
private JMenuItem ivjJMenuItem5 = null;
private JMenuItem ivjJMenuItem6 = null;
private JMenuItem ivjJMenuItem7 = null;
private JScrollPane ivjJScrollPane1 = null;
private JScrollPane ivjJScrollPane2 = null;
private JScrollPane ivjJScrollPane3 = null;
private JTextArea ivjJTextArea1 = null;
private JButton ivjJButton1 = null;
private JButton ivjJButton2 = null;
private JButton ivjJButton3 = null;
private JTextField ivjJTextField1 = null;

private JButton ivjJButton4 = null;
private JDialog ivjJDialog3 = null;
private JPanel ivjJDialogContentPane2 = null;
private JRadioButton ivjJRadioButton1 = null;
private JRadioButton ivjJRadioButton2 = null;
private JRadioButton ivjJRadioButton3 = null;
private JDialog ivjJDialog4 = null;
private JPanel ivjJDialogContentPane3 = null;

/**
 * Builds and shows the frame and starts the repaint loop without reading any options.
 */
public View () {
	super();
	initialize();
}
/**
 * Same as the no-argument constructor, then applies the options; an unknown option ends the
 * process with status 1 after the window has already appeared.
 */
public View(String[] args) {
	super();
	initialize();
	if (!setParms (args)) {
		System.exit(1);
	}
}
/**
 * Each connEtoC wrapper forwards to one handler and passes any Throwable to handleException, so no
 * exception leaves the listener.
 */
private void connEtoC1(java.awt.event.MouseEvent arg1) {
	try {
		this.jFrame1_MouseExited(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC10(KeyEvent arg1) {
	try {
		this.jList1_KeyPressed(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC2(java.awt.event.MouseEvent arg1) {
	try {
		this.jDialog1_MouseExited(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC3(java.awt.event.WindowEvent arg1) {
	try {
		this.jDialog1_WindowClosed(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC4(java.awt.event.MouseEvent arg1) {
	try {
		this.jDialog4_MouseExited(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC5(java.awt.event.WindowEvent arg1) {
	try {
		this.jDialog4_WindowClosed(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC6(java.awt.event.MouseEvent arg1) {
	try {
		this.jDialog2_MouseExited(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC7(java.awt.event.WindowEvent arg1) {
	try {
		this.jDialog2_WindowClosed(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC8(java.awt.event.MouseEvent arg1) {
	try {
		this.jDialog3_MouseExited(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC9(java.awt.event.WindowEvent arg1) {
	try {
		this.jDialog3_WindowClosed(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Shutdown order: stop the Rf loop, hide the frame, close or clear the line list, delete the two
 * list files, dispose every window, end iMt, then exit.
 */
private void connEtoM1(java.awt.event.WindowEvent arg1) {
	try {
		running = false;
		this.getJFrame1().setVisible(false);
		// With a false print flag, setFile reopens the existing list when wkf still names the
		// current file; otherwise it rebuilds the list. fv is cleared afterwards only if it ended
		// up open.
		setFile (fv, 0, 0, false);
		if (fvopen) {
			try {
				fv.clear ();
			}
			catch (Exception e1) {
			}
			fvopen = false;
		}
		// These names are resolved against the JVM working directory, not against pwd.
		iUtil.rmFile (new File ("view_idx0"));
		iUtil.rmFile (new File ("view_vct0"));
		this.getJDialog1().dispose();
		this.getJDialog2().dispose();
		this.getJDialog3().dispose();
		this.getJDialog4().dispose();
		this.getJFrame1().dispose();
		try {
			// iMt.end and the 200 ms pause sit in their own try, so a failure there still reaches
			// System.exit.
			iMt.end();
			Thread.sleep (200);
		}
		catch (Exception e1) {
		}
		System.exit (0);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM10(java.awt.event.ActionEvent arg1) {
	try {
		vSave ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM11(java.awt.event.ActionEvent arg1) {
	try {
		vSavePage ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * vSearchOffline reads the field again itself and trims it, so the value passed here does not
 * decide the search.
 */
private void connEtoM12(java.awt.event.ActionEvent arg1) {
	try {
		vSearch (this.getJTextField1().getText());
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM13(java.awt.event.ActionEvent arg1) {
	try {
		vUp ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM14(java.awt.event.ActionEvent arg1) {
	try {
		vDown ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM15(java.awt.event.MouseEvent arg1) {
	try {
		vSelectPage ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM16(java.awt.event.MouseEvent arg1) {
	try {
		vSelectItem ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Done only hides the font dialog; setFile2 applies the chosen size the next time it loads a page.
 */
private void connEtoM17(java.awt.event.ActionEvent arg1) {
	try {
		this.getJDialog3().setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM18(java.awt.event.ActionEvent arg1) {
	try {
		this.getJDialog3().setVisible(true);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM19(java.awt.event.WindowEvent arg1) {
	try {
		this.getJDialog4().setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoM2:  (JFrame1.initialize() --> JFrame1.setVisible(Z)V)
 */
private void connEtoM2() {
	try {
		this.getJFrame1().setVisible(true);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Closing the file dialog also hides the page selector.
 */
private void connEtoM3(java.awt.event.WindowEvent arg1) {
	try {
		this.getJDialog1().setVisible(false);
		this.getJDialog4().setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM4(java.awt.event.WindowEvent arg1) {
	try {
		this.getJDialog2().setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM5(java.awt.event.ActionEvent arg1) {
	try {
		this.getJDialog2().setVisible(true);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM6(java.awt.event.WindowEvent arg1) {
	try {
		this.getJDialog3().setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Expose the Font menu item as a component and, below, its x and y within its parent.
 */
public java.awt.Component connEtoM6_Invoker () {
	return this.getJMenuItem1().getComponent();
}
public int connEtoM6_X () {
	return this.getJMenuItem1().getX();
}
public int connEtoM6_Y () {
	return this.getJMenuItem1().getY();
}
/**
 * connEtoM7:  (JMenuItem6.actionPerformed(java.awt.event.ActionEvent) --> close the viewer and exit)
 */
private void connEtoM7(java.awt.event.ActionEvent arg1) {
	try {
		// Same shutdown sequence as closing the main frame in connEtoM1; a change to one belongs
		// in the other too.
		running = false;
		this.getJFrame1().setVisible(false);
		setFile (fv, 0, 0, false);
		if (fvopen) {
			try {
				fv.clear ();
			}
			catch (Exception e) {
			}
			fvopen = false;
		}
		iUtil.rmFile (new File ("view_idx0"));
		iUtil.rmFile (new File ("view_vct0"));
		this.getJDialog1().dispose();
		this.getJDialog2().dispose();
		this.getJDialog3().dispose();
		this.getJDialog4().dispose();
		this.getJFrame1().dispose();
		try {
			iMt.end();
			Thread.sleep (200);
		}
		catch (Exception e1) {
		}
		System.exit (0);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM8(java.awt.event.ActionEvent arg1) {
	try {
		vGetFile ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoM9(java.awt.event.ActionEvent arg1) {
	try {
		print ();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Each getJ method builds its component on the first call and returns the same object afterwards;
 * the event handler's identity tests depend on this.
 */
private JButton getJButton1() {
	if (ivjJButton1 == null) {
		try {
			ivjJButton1 = new JButton();
			ivjJButton1.setName("JButton1");
			ivjJButton1.setText("Search");
			fontGroup.add(ivjJButton1); 
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJButton1;
}
private JButton getJButton2() {
	if (ivjJButton2 == null) {
		try {
			ivjJButton2 = new JButton();
			ivjJButton2.setName("JButton2");
			ivjJButton2.setText("Up");
			fontGroup.add(ivjJButton1); 
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJButton2;
}
private JButton getJButton3() {
	if (ivjJButton3 == null) {
		try {
			ivjJButton3 = new JButton();
			ivjJButton3.setName("JButton3");
			ivjJButton3.setText("Down");
			fontGroup.add(ivjJButton1); 
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJButton3;
}
private JButton getJButton4() {
	if (ivjJButton4 == null) {
		try {
			ivjJButton4 = new JButton();
			ivjJButton4.setName("JButton4");
			ivjJButton4.setText("Done");
			// Needs explicit bounds because the font dialog's panel has no layout manager.
			ivjJButton4.setBounds(69, 130, 93, 27);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJButton4;
}
private JDialog getJDialog1() {
	if (ivjJDialog1 == null) {
		try {
			ivjJDialog1 = new JDialog();
			ivjJDialog1.setName("JDialog1");
			// Disposing on close fires windowClosed, which the handler turns into a repaint. The
			// field keeps the disposed dialog, and a later setVisible(true) shows it again.
			ivjJDialog1.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			ivjJDialog1.setBounds(72, 66, 634, 485);
			ivjJDialog1.setTitle("View File");
			// The call to getJDialog1 inside its own builder returns at once, because the field
			// was assigned above.
			getJDialog1().setContentPane(getJDialogContentPane());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialog1;
}
private JDialog getJDialog2() {
	if (ivjJDialog2 == null) {
		try {
			ivjJDialog2 = new JDialog();
			ivjJDialog2.setName("JDialog2");
			ivjJDialog2.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			ivjJDialog2.setBounds(110, 113, 281, 176);
			ivjJDialog2.setTitle("Version");
			getJDialog2().setContentPane(getJDialogContentPane1());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialog2;
}
private JDialog getJDialog3() {
	if (ivjJDialog3 == null) {
		try {
			ivjJDialog3 = new JDialog();
			ivjJDialog3.setName("JDialog3");
			ivjJDialog3.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			ivjJDialog3.setBounds(196, 84, 262, 222);
			ivjJDialog3.setTitle("Select Font");
			getJDialog3().setContentPane(getJDialogContentPane2());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialog3;
}
private JDialog getJDialog4() {
	if (ivjJDialog4 == null) {
		try {
			ivjJDialog4 = new JDialog();
			ivjJDialog4.setName("JDialog4");
			ivjJDialog4.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			ivjJDialog4.setBounds(465, 72, 189, 126);
			ivjJDialog4.setTitle("Select Page");
			getJDialog4().setContentPane(getJDialogContentPane3());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialog4;
}
private JPanel getJDialogContentPane() {
	if (ivjJDialogContentPane == null) {
		try {
			ivjJDialogContentPane = new JPanel();
			ivjJDialogContentPane.setName("JDialogContentPane");
			ivjJDialogContentPane.setLayout(new GridBagLayout());

			// Row 1 holds the search field in column 1 and the three buttons in columns 2 to 4.
			// Row 2 holds the list across all four columns and takes all extra space in both
			// directions.
			java.awt.GridBagConstraints constraintsJScrollPane1 = new java.awt.GridBagConstraints();
			constraintsJScrollPane1.gridx = 1; constraintsJScrollPane1.gridy = 2;
			constraintsJScrollPane1.gridwidth = 4;
			constraintsJScrollPane1.fill = java.awt.GridBagConstraints.BOTH;
			constraintsJScrollPane1.weightx = 1.0;
			constraintsJScrollPane1.weighty = 1.0;
			constraintsJScrollPane1.ipadx = 318;
			constraintsJScrollPane1.ipady = 248;
			constraintsJScrollPane1.insets = new java.awt.Insets(7, 22, 35, 20);
			getJDialogContentPane().add(getJScrollPane1(), constraintsJScrollPane1);

			java.awt.GridBagConstraints constraintsJTextField1 = new java.awt.GridBagConstraints();
			constraintsJTextField1.gridx = 1; constraintsJTextField1.gridy = 1;
			constraintsJTextField1.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsJTextField1.weightx = 1.0;
			constraintsJTextField1.ipadx = 308;
			constraintsJTextField1.ipady = 6;
			constraintsJTextField1.insets = new java.awt.Insets(15, 22, 8, 11);
			getJDialogContentPane().add(getJTextField1(), constraintsJTextField1);

			java.awt.GridBagConstraints constraintsJButton1 = new java.awt.GridBagConstraints();
			constraintsJButton1.gridx = 2; constraintsJButton1.gridy = 1;
			constraintsJButton1.insets = new java.awt.Insets(15, 11, 7, 11);
			getJDialogContentPane().add(getJButton1(), constraintsJButton1);

			java.awt.GridBagConstraints constraintsJButton2 = new java.awt.GridBagConstraints();
			constraintsJButton2.gridx = 3; constraintsJButton2.gridy = 1;
			constraintsJButton2.insets = new java.awt.Insets(15, 11, 7, 11);
			getJDialogContentPane().add(getJButton2(), constraintsJButton2);

			java.awt.GridBagConstraints constraintsJButton3 = new java.awt.GridBagConstraints();
			constraintsJButton3.gridx = 4; constraintsJButton3.gridy = 1;
			constraintsJButton3.insets = new java.awt.Insets(15, 11, 7, 23);
			getJDialogContentPane().add(getJButton3(), constraintsJButton3);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialogContentPane;
}
private JPanel getJDialogContentPane1() {
	if (ivjJDialogContentPane1 == null) {
		try {
			ivjJDialogContentPane1 = new JPanel();
			ivjJDialogContentPane1.setName("JDialogContentPane1");
			ivjJDialogContentPane1.setLayout(new GridBagLayout());

			java.awt.GridBagConstraints constraintsJScrollPane3 = new java.awt.GridBagConstraints();
			constraintsJScrollPane3.gridx = 1; constraintsJScrollPane3.gridy = 1;
			constraintsJScrollPane3.fill = java.awt.GridBagConstraints.BOTH;
			constraintsJScrollPane3.weightx = 1.0;
			constraintsJScrollPane3.weighty = 1.0;
			constraintsJScrollPane3.ipadx = 211;
			constraintsJScrollPane3.ipady = 110;
			constraintsJScrollPane3.insets = new java.awt.Insets(9, 16, 19, 21);
			getJDialogContentPane1().add(getJScrollPane3(), constraintsJScrollPane3);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialogContentPane1;
}
private JPanel getJDialogContentPane2() {
	if (ivjJDialogContentPane2 == null) {
		try {
			ivjJDialogContentPane2 = new JPanel();
			ivjJDialogContentPane2.setName("JDialogContentPane2");
			// No layout manager, so the radio buttons and Done are placed by their own setBounds;
			// the name passed to add is not used for placement.
			ivjJDialogContentPane2.setLayout(null);
			getJDialogContentPane2().add(getJRadioButton1(), getJRadioButton1().getName());
			getJDialogContentPane2().add(getJRadioButton2(), getJRadioButton2().getName());
			getJDialogContentPane2().add(getJRadioButton3(), getJRadioButton3().getName());
			getJDialogContentPane2().add(getJButton4(), getJButton4().getName());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialogContentPane2;
}
private JPanel getJDialogContentPane3() {
	if (ivjJDialogContentPane3 == null) {
		try {
			ivjJDialogContentPane3 = new JPanel();
			ivjJDialogContentPane3.setName("JDialogContentPane3");
			ivjJDialogContentPane3.setLayout(new GridBagLayout());

			java.awt.GridBagConstraints constraintsJScrollPane2 = new java.awt.GridBagConstraints();
			constraintsJScrollPane2.gridx = 1; constraintsJScrollPane2.gridy = 1;
			constraintsJScrollPane2.fill = java.awt.GridBagConstraints.BOTH;
			constraintsJScrollPane2.weightx = 1.0;
			constraintsJScrollPane2.weighty = 1.0;
			// Negative internal padding makes the page list's minimum size smaller than its
			// preferred size, so the small dialog can still hold it.
			constraintsJScrollPane2.ipadx = -100;
			constraintsJScrollPane2.ipady = -31;
			constraintsJScrollPane2.insets = new java.awt.Insets(12, 16, 13, 14);
			getJDialogContentPane3().add(getJScrollPane2(), constraintsJScrollPane2);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJDialogContentPane3;
}
private JFrame getJFrame1() {
	if (ivjJFrame1 == null) {
		try {
			ivjJFrame1 = new JFrame();
			ivjJFrame1.setName("JFrame1");
			ivjJFrame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			ivjJFrame1.setJMenuBar(getJFrame1JMenuBar());
			// The main frame holds only the menu bar and a status label.
			ivjJFrame1.setBounds(77, 89, 257, 114);
			ivjJFrame1.setTitle("View");
			getJFrame1().setContentPane(getJFrameContentPane());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJFrame1;
}
private JMenuBar getJFrame1JMenuBar() {
	if (ivjJFrame1JMenuBar == null) {
		try {
			ivjJFrame1JMenuBar = new JMenuBar();
			ivjJFrame1JMenuBar.setName("JFrame1JMenuBar");
			ivjJFrame1JMenuBar.add(getJMenu1());
			ivjJFrame1JMenuBar.add(getJMenu2());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJFrame1JMenuBar;
}
private JPanel getJFrameContentPane() {
	if (ivjJFrameContentPane == null) {
		try {
			ivjJFrameContentPane = new JPanel();
			ivjJFrameContentPane.setName("JFrameContentPane");
			ivjJFrameContentPane.setLayout(new GridBagLayout());

			java.awt.GridBagConstraints constraintsJLabel1 = new java.awt.GridBagConstraints();
			constraintsJLabel1.gridx = 1; constraintsJLabel1.gridy = 1;
			constraintsJLabel1.ipadx = 150;
			constraintsJLabel1.ipady = 19;
			constraintsJLabel1.insets = new java.awt.Insets(26, 27, 30, 25);
			getJFrameContentPane().add(getJLabel1(), constraintsJLabel1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJFrameContentPane;
}
private JLabel getJLabel1() {
	if (ivjJLabel1 == null) {
		try {
			ivjJLabel1 = new JLabel();
			ivjJLabel1.setName("JLabel1");
			// Status text: "Please Wait...", "Select EDI File." or blanks set by the file paths.
			ivjJLabel1.setText("");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel1;
}

private JList getJList1() {
	if (ivjJList1 == null) {
		try {
			ivjJList1 = new JList();
			ivjJList1.setName("JList1");
			ivjJList1.setBounds(0, 0, 573, 391);
			// The list shows resultList directly, so clearing or adding to the model updates the
			// view.
			ivjJList1.setModel(resultList);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJList1;
}

private JList getJList2() {
	if (ivjJList2 == null) {
		try {
			ivjJList2 = new JList();
			ivjJList2.setName("JList2");
			ivjJList2.setBounds(0, 0, 160, 120);
			ivjJList2.setModel(resultList2);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJList2;
}
private JMenu getJMenu1() {
	if (ivjJMenu1 == null) {
		try {
			ivjJMenu1 = new JMenu();
			ivjJMenu1.setName("JMenu1");
			ivjJMenu1.setText("File");
			ivjJMenu1.add(getJMenuItem1());
			ivjJMenu1.add(getJMenuItem2());
			ivjJMenu1.add(getJMenuItem3());
			ivjJMenu1.add(getJMenuItem4());
			ivjJMenu1.add(getJMenuItem5());
			ivjJMenu1.add(getJMenuItem6());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenu1;
}
private JMenu getJMenu2() {
	if (ivjJMenu2 == null) {
		try {
			ivjJMenu2 = new JMenu();
			ivjJMenu2.setName("JMenu2");
			ivjJMenu2.setText("About");
			ivjJMenu2.add(getJMenuItem7());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenu2;
}
private JMenuItem getJMenuItem1() {
	if (ivjJMenuItem1 == null) {
		try {
			ivjJMenuItem1 = new JMenuItem();
			ivjJMenuItem1.setName("JMenuItem1");
			ivjJMenuItem1.setText("Font");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem1;
}
private JMenuItem getJMenuItem2() {
	if (ivjJMenuItem2 == null) {
		try {
			ivjJMenuItem2 = new JMenuItem();
			ivjJMenuItem2.setName("JMenuItem2");
			ivjJMenuItem2.setText("View File");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem2;
}
private JMenuItem getJMenuItem3() {
	if (ivjJMenuItem3 == null) {
		try {
			ivjJMenuItem3 = new JMenuItem();
			ivjJMenuItem3.setName("JMenuItem3");
			ivjJMenuItem3.setText("Print");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem3;
}
private JMenuItem getJMenuItem4() {
	if (ivjJMenuItem4 == null) {
		try {
			ivjJMenuItem4 = new JMenuItem();
			ivjJMenuItem4.setName("JMenuItem4");
			ivjJMenuItem4.setText("Save");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem4;
}
private JMenuItem getJMenuItem5() {
	if (ivjJMenuItem5 == null) {
		try {
			ivjJMenuItem5 = new JMenuItem();
			ivjJMenuItem5.setName("JMenuItem5");
			ivjJMenuItem5.setText("Save Page");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem5;
}
private JMenuItem getJMenuItem6() {
	if (ivjJMenuItem6 == null) {
		try {
			ivjJMenuItem6 = new JMenuItem();
			ivjJMenuItem6.setName("JMenuItem6");
			ivjJMenuItem6.setText("Close");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem6;
}
private JMenuItem getJMenuItem7() {
	if (ivjJMenuItem7 == null) {
		try {
			ivjJMenuItem7 = new JMenuItem();
			ivjJMenuItem7.setName("JMenuItem7");
			ivjJMenuItem7.setText("Version");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJMenuItem7;
}
private JRadioButton getJRadioButton1() {
	if (ivjJRadioButton1 == null) {
		try {
			ivjJRadioButton1 = new JRadioButton();
			ivjJRadioButton1.setName("JRadioButton1");
			ivjJRadioButton1.setText("Small Font");
			ivjJRadioButton1.setBounds(59, 13, 128, 26);
			bgroup.add(ivjJRadioButton1); 
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJRadioButton1;
}
private JRadioButton getJRadioButton2() {
	if (ivjJRadioButton2 == null) {
		try {
			ivjJRadioButton2 = new JRadioButton();
			ivjJRadioButton2.setName("JRadioButton2");
			ivjJRadioButton2.setText("Medium Font");
			ivjJRadioButton2.setBounds(59, 52, 128, 26);
			bgroup.add(ivjJRadioButton2); 
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJRadioButton2;
}
private JRadioButton getJRadioButton3() {
	if (ivjJRadioButton3 == null) {
		try {
			ivjJRadioButton3 = new JRadioButton();
			ivjJRadioButton3.setName("JRadioButton3");
			ivjJRadioButton3.setText("Large Font");
			ivjJRadioButton3.setBounds(59, 91, 128, 26);
			bgroup.add(ivjJRadioButton3); 
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJRadioButton3;
}
private JScrollPane getJScrollPane1() {
	if (ivjJScrollPane1 == null) {
		try {
			ivjJScrollPane1 = new JScrollPane();
			ivjJScrollPane1.setName("JScrollPane1");
			getJScrollPane1().setViewportView(getJList1());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJScrollPane1;
}
private JScrollPane getJScrollPane2() {
	if (ivjJScrollPane2 == null) {
		try {
			ivjJScrollPane2 = new JScrollPane();
			ivjJScrollPane2.setName("JScrollPane2");
			getJScrollPane2().setViewportView(getJList2());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJScrollPane2;
}
private JScrollPane getJScrollPane3() {
	if (ivjJScrollPane3 == null) {
		try {
			ivjJScrollPane3 = new JScrollPane();
			ivjJScrollPane3.setName("JScrollPane3");
			getJScrollPane3().setViewportView(getJTextArea1());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJScrollPane3;
}
private JTextArea getJTextArea1() {
	if (ivjJTextArea1 == null) {
		try {
			ivjJTextArea1 = new JTextArea();
			ivjJTextArea1.setName("JTextArea1");
			ivjJTextArea1.setBounds(0, 0, 15, 20);
			// Reads iMt, so this must run after initialize has set iMt. That is the case here,
			// because initConnections builds this area through the version dialog.
			ivjJTextArea1.append("ViewEdi\n"+iMt.gver+"\n"+iMt.cpyrght+"\nGAP\n");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJTextArea1;
}
private JTextField getJTextField1() {
	if (ivjJTextField1 == null) {
		try {
			ivjJTextField1 = new JTextField();
			ivjJTextField1.setName("JTextField1");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJTextField1;
}
/**
 * Exceptions from handlers and builders are shown here and go no further. A failed component
 * build leaves its field null, and the getter builds it again on the next call.
 */
private void handleException(java.lang.Throwable exception) {
	System.out.println("View " + exception);
}
/**
 * Registering listeners also builds every component through its getter, so after this call all
 * windows, the menus and the version text exist.
 */
private void initConnections() throws java.lang.Exception {
	getJFrame1().addWindowListener(ivjEventHandler);
	getJDialog1().addWindowListener(ivjEventHandler);
	getJDialog2().addWindowListener(ivjEventHandler);
	getJMenuItem7().addActionListener(ivjEventHandler);
	getJMenuItem6().addActionListener(ivjEventHandler);
	getJMenuItem2().addActionListener(ivjEventHandler);
	getJMenuItem3().addActionListener(ivjEventHandler);
	getJMenuItem4().addActionListener(ivjEventHandler);
	getJMenuItem5().addActionListener(ivjEventHandler);
	getJButton1().addActionListener(ivjEventHandler);
	getJButton2().addActionListener(ivjEventHandler);
	getJButton3().addActionListener(ivjEventHandler);
	getJList1().addMouseListener(ivjEventHandler);
	getJDialog3().addWindowListener(ivjEventHandler);
	getJButton4().addActionListener(ivjEventHandler);
	getJMenuItem1().addActionListener(ivjEventHandler);
	getJDialog4().addWindowListener(ivjEventHandler);
	getJList2().addMouseListener(ivjEventHandler);
	// Mouse listeners on the windows only serve mouseExited, which asks for a repaint.
	getJFrame1().addMouseListener(ivjEventHandler);
	getJDialog1().addMouseListener(ivjEventHandler);
	getJDialog4().addMouseListener(ivjEventHandler);
	getJDialog2().addMouseListener(ivjEventHandler);
	getJDialog3().addMouseListener(ivjEventHandler);
	getJList1().addKeyListener(ivjEventHandler);
}
/**
 * initialize:  (JFrame1.initialize() --> View.connEtoM2()V)
 */
private void initialize() {
	try {
		// An iMt that is already set is kept.
		if (iMt == null) {
			iMt = new Mt ();
		}
		running = true;
		// pwd must be known before setFile or vGetFileOffline runs, because both decide on its
		// length.
		pwd = iO.pwd();
		initConnections();
		connEtoM2();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
	// The repaint loop is added outside the try, so it starts even if building the UI failed.
	Rf rf = new Rf ();
	String args[] = {""};
	iMt.add(rf, "run", "end", args);
}

/**
 * All of these window and mouse handlers only request a repaint; wRefresh drops requests that come
 * too close together.
 */
public void jDialog1_MouseExited(java.awt.event.MouseEvent arg1) {
	wRefresh();
}
public void jDialog1_WindowClosed(java.awt.event.WindowEvent arg1) {
	wRefresh();
}
public void jDialog2_MouseExited(java.awt.event.MouseEvent arg1) {
	wRefresh();
}
public void jDialog2_WindowClosed(java.awt.event.WindowEvent arg1) {
	wRefresh();
}
public void jDialog3_MouseExited(java.awt.event.MouseEvent arg1) {
	wRefresh();
}
public void jDialog3_WindowClosed(java.awt.event.WindowEvent arg1) {
	wRefresh();
}
public void jDialog4_MouseExited(java.awt.event.MouseEvent arg1) {
	wRefresh();
}
public void jDialog4_WindowClosed(java.awt.event.WindowEvent arg1) {
	wRefresh();
}
public void jFrame1_MouseExited(java.awt.event.MouseEvent arg1) {
	wRefresh();
}
public void jList1_KeyPressed(KeyEvent arg1) {
    // Queues code 8, the same work that a mouse press on the list queues.
    Ts task = new Ts(8);
    String progArgs[] = {""};
    iMt.add(task, "run", "end", progArgs);
}
/**
 * Background task that requests a repaint about every 8 seconds while running.
 */
public class Rf {

	/**
	 * One round is 20 sleeps of 400 ms, which is 8000 ms. Checking running after each sleep lets
	 * end() stop the loop within about 400 ms. Exceptions are dropped, and the loop goes on while
	 * running stays true.
	 */
	public void run() {
		while (running) {
			try {
				for (int ix=0; ix < 20 && running; ix++) {
					Thread.sleep (400);
				}
				if (running) {
					wRefresh ();
				}
			}
			catch (Exception e1) {
			}
		}
	}
	/**
	 * run(String) and end are the two methods named when this object is passed to iMt.add.
	 */
	public boolean run(String args) {
		run();
		return true;
	}
	public boolean end() {
		// Clears the same running flag that the shutdown paths clear; only this loop reads it.
		running = false;
		return true;
	}
}

/**
 * main entrypoint - starts the part when it is run as an application
 */
public static void main(String[] args) {
        try {
	        View aView;
	        // The constructor shows the window before the options are parsed, so an unknown option
	        // exits with status 1 after the UI has appeared.
	        aView = new View();
	        if (!aView.setParms (args)) {
		        System.exit (1);
	        }
      } catch (Throwable exception) {
	        Txt tXx = new Txt ();
	        tXx.text ("Exception occurred in main() of java.lang.Object", true, null);
	        exception.printStackTrace(System.out);
      }
}
public void print() {
	// Queues code 1, which runs printf.
	Ts task = new Ts(1);
	String progArgs[] = {""};
	iMt.add(task, "run", "end", progArgs);
}
/**
 * wfile is a '^'-separated record: print file, title, "wrap" and font size, as built by printf.
 * The print file named first is deleted once the Print constructor returns. Any exception is
 * dropped.
 */
public void print(String wfile) {
	try {
		String [] farrs = iUtil.getCsv (wfile, "^");
		Print pRint = new Print (new Copy().arrayCopy(farrs));
		iUtil.rmFile (new File (farrs [0]));
	}
	catch (Exception e1) {
	}
}
public void printf() {
	// printLines returns the print file path and the source file name, or two empty strings when
	// it was busy or no file was chosen; those empty values are still passed on here.
	String [] farrs = new Copy().arrayCopy(printLines());
	String wfile = farrs [0];
	// The title is the source name followed by today's date in MM.dd.yyyy form.
	String prtitle = farrs [1] + " " + eMbg.getDate ("MM.dd.yyyy");
    // Reset to 10 first, so that with no font button selected the print uses 10.
    prfont = "10";
	try {
		// Tw code 1 reads the radio buttons on the event thread and sets prfont before the record
		// is built.
		SwingUtilities.invokeAndWait(new Tw(1, ""));
	} catch (Exception ex) {
	}
    String farrs2 [] = {wfile, prtitle, "wrap", prfont};
	// Joins the four fields with '^' and queues code 2, which hands them to print(String).
	Ts task2 = new Ts(2, iUtil.setCsv (farrs2, "^"));
	String progArgs2[] = {""};
	iMt.add(task2, "run", "end", progArgs2);
}
/**
 * Converts the whole file for printing and writes every line to a new file. Returns [print file
 * path, source file name]. Both entries are empty when act was set or no file was chosen.
 */
public String [] printLines() {
	String [] retval = {"", ""};
	if (act) {
		return new Copy().arrayCopy(retval);
	}
	long vhval [] = new long[2];
	// Lock 1 is held until the rmVlock below; every exception is caught in between, so each path
	// reaches the release.
	iP.getVlock (1, vhval);
	act = true;
	try {
		if (fpath != null && fpath.length() > 0) {
			try {
				SwingUtilities.invokeAndWait(new Tw(6, "Please Wait..."));
			} catch (Exception e1) {
			}
			ListVect lv = fv;
			// In wrap mode fv holds split lines, so a separate unwrapped list is built instead.
			if (wrap) {
				lv = new ListVect();
			}
			String wf = setFile (lv, 0, 0, true);
			try {
				iUtil.separatePath (wf);
				String tpath = (wkdir.length() > 0 ? wkdir : iUtil.filePath);
				retval [1] = iUtil.fileName;
				// Example: if separatePath splits "/d/a b.edi" into "/d/" and "a b.edi", with
				// wkdir empty and pct 0, the print file is "/d/a_b_edi_0_prt" and pct becomes 1.
				String baseName = iUtil.fileName.replace(' ', '_').replace('.', '_');
				Rfile iRfile = new Rfile ();
				String tfile = tpath + baseName + "_" + Integer.toString(pct++) + "_prt";
				retval [0] = tfile;
				iUtil.rmFile (new File (retval [0]));
				RandomAccessFile tf = iRfile.openRfile (tfile);
				int cnt = lv.size(0);
				int cbx = 0;
				for (int ix=0; ix < cnt; ix++) {
					// Pauses 50 ms about every 5000 records; cbx++ > 5000 first holds on the
					// 5002nd record.
					if (cbx++ > 5000) {
						cbx = 0;
						Thread.sleep (50);
					}
					byte [] rec = new Copy().arrayCopy (lv.read (ix, 0));
					iRfile.writeRfile (tf, rec, true);
				}
				iRfile.closeRfile (tf);
			}
			catch (Exception e1) {
			}
			// A list built only for this print is cleared; fv itself is only closed, so its
			// converted list stays available for reuse.
			if (wrap) {
				lv.clear();
			}
			else {
				if (fvopen) {
					try {
						lv.close();
					}
					catch (Exception e2) {
					}
					fvopen = false;
				}
			}
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Tw(6, "Select EDI File."));
			} catch (Exception e3) {
			}
			// The message stays for 3 seconds before the blank status is set below.
			Thread.sleep (3000);
		}
	}
	catch (Exception e4) {
	}
	iP.rmVlock (1, vhval);
	try {
		SwingUtilities.invokeAndWait(new Tw(6, "                "));
	} catch (Exception e5) {
	}
	act = false;
	return new Copy().arrayCopy(retval);
}
/**
 * Reads wfile into a FileVect and writes a new file named wfile_N_prt, where N is the current pct.
 * If wfile cannot be opened, the input name is returned unchanged. Records are written only when
 * lines is below the record count; otherwise nothing is written to the new file. A len of 0
 * becomes the record count.
 */
public synchronized String printLines (String wfile, int lines, int len) {
	String tfile = wfile +"_" + Integer.toString(pct++) + "_prt";
	Rfile iRfile = new Rfile ();
	RandomAccessFile ifp = iRfile.openRfile (wfile);
	if (ifp == null) {
		return wfile;
	}
	FileVect fv1 = new FileVect ();
	fv1.create (tfile, 1);
	iRfile.read (ifp, fv1, 0);
	iRfile.closeRfile (ifp);
	iUtil.rmFile (new File (tfile));
	RandomAccessFile tf = iRfile.openRfile (tfile);
	if (len == 0) {
		len = fv1.size(0); 
	}
	if (lines < fv1.size(0)) {
		iRfile.write (tf, fv1, 0, lines, len);
	}
	iRfile.closeRfile (tf);
	fv1.clear ();
	return tfile;
}
/**
 * Converts the selected file into display lines in lv (unpacking archives and
 * reformatting XML or EDI segments); lines are wrapped at len columns when len > 0.
 */
public String setFile (ListVect lv, int len, int ipos, boolean printit) {
   int nx = 0;
   // Printing always converts the whole file without wrapping, from position 0.
   if (printit) {
		len = 0;
		ipos = 0;
	}
	// This local fpath hides the field. It is switched to pwd below, so the temporary files go to
	// the working directory while indf still names the source file.
	String fpath = this.fpath;
	String indf = fpath + ffile;
	String outf = "view";
	if (pwd.length() > 0) {
		Vector outv = new Vector ();
		outv.addElement(fpath);
		// Records the source directory as the first line of view.dat; vGetFileOffline opens the
		// next file chooser there.
		iO.writeInputFile (pwd+"view.dat", outv);
		fpath = pwd;
	}
	String outfx = fpath + outf;
	// Any list left open earlier is closed before it is reused or rebuilt.
	if (fvopen) {
		try {
			lv.close ();
		}
		catch (Exception e1) {
		}
		fvopen = false;
	}
	if (printit) {
		// Print shortcut: when not wrapped and the source is the one already converted, the
		// display list "view" is reopened and returned without converting again.
		if (!wrap && wkf.equals(indf) && lv.open(outfx, 1)) {
			fvopen = true;
			return indf;
		}
	}
	// Otherwise printing works under "viewpr" names, so the display list "view" is not
	// overwritten.
	if (printit) { 
		outf = "viewpr";
	}
	outfx = fpath + outf;
    if (!printit) {
		if (fvopen) {
			try {
				lv.close ();
			}
			catch (Exception e1) {
			}
			fvopen = false;
		}
		// Display shortcut: the same source is reopened from its existing list. A different source
		// resets pos, pg and pgc and becomes wkf.
		if (!printit && wkf.equals(indf) && lv.open(outfx, 1)) {
			fvopen = true;
			return indf;
		}
		pos = 0;
		pg = 0;
		pgc = 0;
		wkf = indf;
	}
	// The source is copied to <ffile>_view, or _viewpr for printing, so later steps never touch
	// it; the copy is deleted at the end.
	String wvf = fpath + ffile + "_view";
	if (printit) {
		wvf = wvf + "pr";
	}
	String wvfx = wvf;
	iUtil.copyFile (indf, wvf);
	String infn = ffile + "_view";
	if (printit) {
		infn = infn +"pr";
	}
	String inf = wvf;
	boolean haspack = false;
	boolean hasdata = false;
	// Three cases follow. Pack input has its members extracted and joined. Zip input with a
	// non-empty entry listing is decompressed and its entries joined. Anything else has its work
	// copy renamed to the joined name.
	if (iO.isPack(inf)) {
		haspack = true;
	}
	else {
		iUtil.textToLower(infn);
		FileTypes iFtype = new FileTypes();
		if (iFtype.isZip(inf)) {
			String chkf = fpath + infn + "_plst";
            FileVect fvx = null;
			try {
				// cmpLst writes the entry listing to chkf, and hasdata becomes true at the first
				// non-empty line. chkf is deleted whether or not the listing succeeded.
				if (iO.cmpLst(fpath, infn, fpath, null, chkf)) {
					fvx = new FileVect();
					// The time in the name keeps the FileVect's backing name distinct from one run
					// to the next.
					String vfx = fpath + infn + "_" + Long.toString(System.currentTimeMillis()) + "_view_ebcx";
					fvx.create (vfx, 1);
					iO.readInputFileBytes (chkf, fvx, 0);
					// check if there are records
					for (int ix=0; ix < fvx.size(0) && !hasdata; ix++) {
						String rec = new String(fvx.read(ix, 0));
						if (rec.length() > 0) {
							hasdata=true;
						}
					}
				}
			}
			catch (Exception e1) {
			}
			iUtil.rmFile(new File(chkf));
			if (fvx != null) {
				fvx.clear();
			}
		}
	}
	if (haspack) {
		String viewf = fpath + outf;
		String errf = "";
		// Each returned member name is joined to fpath+outf and appended to fpath+outf in the
		// order given. For example, member "01" with outf "view" appends "<fpath>view01" to
		// "<fpath>view".
		Vector iCmpv = iO.getPack (fpath, infn, viewf, "", errf);
		for (int ix=0 ; ix < iCmpv.size(); ix++) {
			String ifile = (String)iCmpv.elementAt(ix);
			String inf2 = fpath + outf + ifile;
			iUtil.appendFile (inf2, fpath+ outf);
		}
	}
	else {
		if (hasdata) {
			FileVect fvx = null;
			try {
				String chkf = fpath + infn + "_plst";
				iO.decmp(fpath, infn, fpath + outf, null, chkf);
				fvx = new FileVect();
				String vfx = fpath + infn + "_" + Long.toString(System.currentTimeMillis()) + "_plst_ebcx";
				fvx.create (vfx, 1);
				iO.readInputFileBytes (chkf, fvx, 0);
				// Entries are unzipped under the combined name, as pack members are, so no file of
				// the working directory is overwritten. Empty listing lines are skipped. Each listed
				// entry is appended to the combined file in listing order.
				for (int ix=0; ix < fvx.size(0); ix++) {
					String rec = new String(fvx.read(ix, 0));
					if (rec.length() > 0) {
						String inf2 = fpath + outf + rec;
						iUtil.appendFile (inf2, fpath+ outf);
					}
				}
				iUtil.rmFile(new File(chkf));
			}
			catch (Exception e1) {
			}
			if (fvx != null) {
				fvx.clear();
			}
		}
		else {
			// A plain file needs no unpacking, so the work copy becomes the joined file by rename,
			// without another copy.
			iUtil.renameFile (new File (inf), fpath + outf);
		}
	}
	String bigf = fpath + outf;
	try {
		int brec = 0;
		DataInputStream ins = null;
		byte[][] ret = null;
		try {
			File ff = new File (bigf);
			// Files of 10 bytes or less skip partner detection, so brec stays 0 and they are
			// copied as they are. Otherwise the first min(length, 256) bytes are read: 256 for a
			// 1000-byte file, 100 for a 100-byte file.
			if (ff.length() > 10) {
				int bsz;
				if (ff.length() > 256) {
					bsz = 256;
				}
				else {
					bsz = (int)ff.length();
				}
				FileInputStream fis = new FileInputStream (bigf);
				ins = new DataInputStream (new BufferedInputStream (fis) );
				byte [] b = new byte [bsz];
				ins.readFully(b);
				ins.close();
				ret = eMbg.getMsgPartner (b, false, false);
				// The data is treated as segmented (brec 1) when element 1 or element 3 of
				// getMsgPartner's result is non-empty.
				if (ret [1].length > 0 || ret [3].length > 0) {
					brec = 1;
				}
			}			
		}
		catch (Exception e) {
			// On a read failure the stream is closed and brec keeps its value.
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e2) {
			}
		}
                             
		// Intermediate file holding the reformatted data; it is deleted once the lines are loaded.
		String fv11fx = bigf + "_temp";
		FileTypes iFtype = new FileTypes ();
		byte xbuf[] = iFtype.readTop (bigf);
		if (iFtype.isXml (xbuf,true)) {
            // nx 1 keeps bytes above 127 in the byte filter below, for XML input only.
            nx = 1;
            ListVect olst = xMl.getElemRefsArray (bigf, fpath, ipos);
			xMl.formatb (olst, outf, fpath, 0);
			int listLen = olst.size(1);
			byte [] bv; 
			// Writes column 1 of the formatted element list, one record at a time; when the list
			// is empty, the joined file is copied unchanged.
			if (listLen > 0) {
				Rfile iRfile = new Rfile ();
				RandomAccessFile tf = iRfile.openRfile (fv11fx);
				int cbx = 0;
				for (int ix=0; ix < listLen; ix++) {
					if (cbx++ > 5000) {
						cbx = 0;
						Thread.sleep (50);
					}
					bv = new Copy().arrayCopy (olst.read(ix, 1));
					iRfile.writeRfile (tf, bv, false);
				}
				iRfile.closeRfile (tf);
			}
			else {
				iUtil.copyFile (bigf, fv11fx);
			}
			olst.clear ();
		}
		else {
		   // Data that was not detected as segmented is copied unchanged.
		   if (brec == 0) {	
			   iUtil.copyFile (bigf, fv11fx);
		   }
		   else {
		   		// An empty element 8 becomes one zero byte. Its first byte is forced to 125 when
		   		// it is below 33, from 48 to 57, from 63 to 90, from 97 to 122 or above 126. For
		   		// example, 65 becomes 125 and 43 is kept.
		   		if (ret [8].length == 0) {
					ret [8] = new byte[1];
				}
				int iui = ret [8][0] & 0xff;
				if (
				 iui < 33 ||
				 (iui > 47 && iui < 58) ||
				 (iui > 62 && iui < 91) ||
				 (iui > 96 && iui < 123) ||
				 iui > 126
				) {
					ret [8][0] = 125;
				}
			   if (ret [5].length == 0) {
					ret [5] = new byte[1];
				}
				int iui2 = ret [5][0] & 0xff;
				// If element 5 starts with the same byte, the separator is changed to 125, or to
				// 123 when 125 is itself that byte. For example, 125 and 125 give 123.
				if (iui2 == (ret [8][0] & 0xff)) {
					int iui3 = 125;
					if (iui2 == iui3) { 
						iui3 = 123;
					}
					ret [8][0] = (byte)iui3;
				}
			   // The separator goes in as decimal text. For example, 125 gives the term list
			   // "42,125"; setSegTerm takes comma-separated byte values.
			   String segSep = Integer.toString (ret [8][0] & 0xff);
                byte [] snl = eMbg.setSegTerm("13,10"); 
                byte [] sqt = eMbg.setSegTerm("39,13,10"); 
               byte [] ssq = eMbg.setSegTerm("42,"+segSep); 
               eMbg.setFileSt (bigf, fv11fx, snl, false, sqt, ssq, null);
				File ff2 = new File (fv11fx);
				// If the reformatting produced nothing, the joined file is copied as it is, so
				// some text is still shown.
				if (ff2.length() <= 0) {
					iUtil.copyFile (bigf, fv11fx);
				}
		   }
        
		}
		InputStream is = null;

		try {
			// A new list is created under outfx and fvopen is set before reading, so the close
			// paths that follow see it as open.
			lv.create (outfx, 1);
			fvopen = true;
			FileInputStream fis = new FileInputStream(fv11fx);
			is = new BufferedInputStream(fis);

			// The output buffer is not reset between reads; wn carries on, so a line split across
			// two 256 KiB reads is written as one.
			byte[] barr = new byte[262144];
			byte[] bvarr = new byte [barr.length * 2];
			boolean xon = true;
			byte ta [] = {'_'};
			int cbx2 = 0;
			int wn = 0;
			boolean flush = false;
			int cbx = 0;
			int eseg = 0;
			int lx;
			// empty reads are retried up to 20 times before giving up
			while (xon && (lx = is.read (barr)) != -1 && eseg < 20) {
				// Pauses 50 ms after about every 40000 non-empty reads.
				if (lx > 0) {
					eseg = 0;
					if (cbx++ > 40000) {
						cbx = 0;
						Thread.sleep (50);
					}
					for (int ix=0; ix < lx; ix++) {
						// Byte filter: LF ends the line and CR is dropped. A tab is kept, and any
						// other byte below 32 becomes '_'. Bytes above 127 are dropped unless nx
						// is 1. For example, the bytes 65, 9, 7, 13, 10 give one line of three
						// bytes: 65, tab, '_'.
						int av = barr[ix] & 0xff;
						if (av == 10) {
							cbx2 = 0;
							flush = true;
						}
						if (av > 127 && nx == 0 || av < 32) {
							if (av != 10 && av != 13) {
								if (av == 9) {
									bvarr[wn++] = barr[ix];
								}
								else if (av < 32) {
									bvarr[wn++] = ta[0];
								}
							}
						}
						else {
							bvarr[wn++] = barr[ix];
						}
						// Split lines: with len 500, a 1200-byte line that follows a newline is
						// written as pieces of 500, 500 and 200. The newline byte itself counts 1,
						// and after each split the count restarts at 1. Each split also sets wrap.
						if (len > 0 && ++cbx2 > len) {
							wrap = true;
							flush = true;
							cbx2 = 1;
						}
						if (flush) {
							flush = false;
							if (wn > 0) {
								lv.write (bvarr, 0, wn, 0);
							}
							wn = 0;
						}
					}
				}
				else {
					eseg++;
					Thread.sleep (100);
				}
			}
			// Bytes after the last newline still form a final line.
			if (wn > 0) {
				lv.write (bvarr, 0, wn, 0);
			}
			is.close();
		}
		catch (Exception e) {
			try {
				is.close();
			}
			catch (Exception e2) {
			}
		}
		// Only the list under outfx remains. The intermediate file, the joined file and the work
		// copy are all removed, and the source path is returned.
		File ff2 = new File (fv11fx);
		iUtil.rmFile(ff2);
	}
	catch (Exception e3) {
	}
	File ff3 = new File (bigf);
	iUtil.rmFile(ff3);
	File ff4 = new File (wvfx);
	iUtil.rmFile(ff4);
	return indf;
}
/**
 * Loads one page into the line list: it converts or reopens the file through setFile, rebuilds the
 * page numbers and fills resultList with the lines of page pg.
 */
public void setFile2 () {
	if (act) {
		return;
	}
	act = true;
	try {
		if (fpath != null && fpath.length() > 0) {
			int slen;
			getJDialog1().setVisible(false);
			getJDialog4().setVisible(false);
			// The old page is cleared and its selection dropped before the new lines go in.
			slen = resultList.getSize();
			if (slen > 0 && !getJList1().isSelectionEmpty()) {
				getJList1().clearSelection();
			}
			resultList.clear();
			resultList.setSize(0);
			resultList.ensureCapacity(psz);
			getJList1().setSelectedIndex(-1);
			getJLabel1().setText("Please Wait...");
			// Small, medium and large map to 14, 18 and 22 point; with no button selected the size
			// is 18.
			int sndx = 2;
			try {
				if (getJRadioButton1().isSelected()) {
					sndx = 1;
				}
				if (getJRadioButton2().isSelected()) {
					sndx = 2;
				}
				if (getJRadioButton3().isSelected()) {
					sndx = 3;
				}
				ivjJList1.setFont(new Font ("monospaced", Font.BOLD, 14)); 
			} catch (Exception e2) {
			}
			try {
	            if (sndx == 1) {
				     ivjJList1.setFont(new Font ("monospaced", Font.BOLD, 14)); 
	            }
	            if (sndx == 2) {
				     ivjJList1.setFont(new Font ("monospaced", Font.BOLD, 18)); 
	            }
	            if (sndx == 3) {
				     ivjJList1.setFont(new Font ("monospaced", Font.BOLD, 22)); 
	            }
	         } catch (Exception e3) {
			}
			// pg and pos are saved around setFile, because a rebuild resets them; this keeps the
			// page that the caller asked for.
			int savedPg = pg;
			int savedPos = pos;
			view = setFile (fv, lin, max, false);
			pg = savedPg;
			pos = savedPos;
			try {
				slen = resultList2.getSize();
				if (slen > 0 && !getJList2().isSelectionEmpty()) {
					getJList2().clearSelection();
				}
				resultList2.clear();
				resultList2.setSize(0);
				resultList.ensureCapacity(psz);
				getJList2().setSelectedIndex(-1);
				flen = fv.size(0);
				int last = flen;
				// Page count rounds up. For example, 12001 lines with psz 5000 give 2 pages with
				// 2001 left over, so 3 pages.
				int pages = last / psz;
				int rem = last % psz;
				if (rem > 0) {
					pages = pages + 1;
				}
				pgc = pages;
				for (int ix=0; ix < pgc; ix++) {
					resultList2.addElement(Integer.toString(ix+1));
				}
				// Page range: with flen 12001, page 1 shows 5000 to 9999 and page 2 shows 10000 to
				// 12000. A single page shows every line. A pg at or past the end shows none.
				int next = pg * psz;
				if (pgc > 1 && next + psz < last + 1) {
					last = next + psz;
				}
				String str;
				int cbx = 0;
				for (int ix=next; ix < last; ix++) {
					if (cbx++ > 5000) {
						cbx = 0;
						Thread.sleep (50);
					}
					byte [] stra = new Copy().arrayCopy (fv.read(ix, 0));
					// Lines are shown after rmEscape; search compares the stored bytes, not this
					// text.
					str = new String(xMl.rmEscape (stra));
					resultList.addElement(str);
				}
			}
			catch (Exception ed1) {
				tX.text ("display:"+ed1.toString(), true, null);
			}
			// fv is closed once the page is copied; later reads reopen it through setFile's
			// shortcut.
			if (fvopen) {
				try {
					fv.close ();
				}
				catch (Exception e2) {
				}
				fvopen = false;
			}
			// Scrolls to the top only for page 0 at position 0; the other callers scroll for
			// themselves.
			if (pg == 0 && pos == 0) {
				getJList1().ensureIndexIsVisible(0);
			}
			getJDialog1().setVisible(true);
			// The title reads, for example, "/d/a.edi Page 2 of 3".
			getJDialog1().setTitle(view+" Page "+Integer.toString(pg+1)+" of "+Integer.toString(pgc));
			// The page selector is shown only when there is more than one page.
			if (pgc > 1) {
				getJDialog4().setVisible(true);
			}
		}
		else {
			// With no file chosen, the message stays for 3 seconds before being blanked.
			getJLabel1().setText("Select EDI File.");
			Thread.sleep (3000);
		}
	}
	catch (Exception e1) {
	}
	getJLabel1().setText("                ");
	act = false;
}
	/**
	 * Reads options in the form -v, -m{max} and -w{dir}. Parameters returns alternating letter and
	 * value entries, or null, in which case the defaults stay and the result is true. A
	 * non-numeric -m sets max to 127000, and an empty one leaves it at 0. An unknown letter prints
	 * its value and returns false.
	 */
	public boolean setParms (String[] args) {
		Parameters iParms = new Parameters (iUtil);
		Vector ret = iParms.getParms (args);
		char ia;
		boolean rc = true;
		verbose = false;
		max = 0;
		String parmsX = "usage: -v [-m{max}] [-w{working directory}]\n";

		if (ret == null) {
			return rc;
		}
		for (int ix=0; ix < ret.size();) {
			ia = ((Character)ret.elementAt(ix++)).charValue();
			String iv = (String)ret.elementAt(ix++);
			switch (ia) {
				case 'm':
					try {
						if (iv.length() > 0) {
							max = (new Integer(iv)).intValue();
						}
					}
					catch (Exception e1) {
						max = 127000;
					}
					break;
				case 'v':
					verbose = true;
					break;
				case 'w':
					wkdir = iv;
					break;
				default:
					tX.text (iv,verbose, null);
				return false;
			}
		}
		return rc;
	}
	public void vDown() {
		// Queues code 3, which vWindow turns into Tw code 4 and so into vDownOffline on the event
		// thread.
		Ts task = new Ts(3);
		String progArgs[] = {""};
		iMt.add(task, "run", "end", progArgs);
	}
	/**
	 * Down moves to the end of the page, then on to the next page. With psz 5000 and pgc 3, from
	 * page 0 with pos 0, pos becomes 4999 and the list scrolls to its bottom. The next Down loads
	 * page 1 with pos 5000. On the last page pos becomes flen and only the scroll happens.
	 */
	public void vDownOffline() {
		int slen = resultList.getSize();
		if (slen > 0 && !getJList1().isSelectionEmpty()) {
			getJList1().clearSelection();
		}
		getJList1().setSelectedIndex(-1);
		// An empty list leaves the position unchanged.
		if (slen == 0) {
			return;
		}
		int plen = flen-1;
		if (pg < pgc-1) {
			plen = ((pg + 1) * psz) - 1;
		}
		if (pg == pgc-1) {
			pos = flen;
			getJList1().ensureIndexIsVisible(slen-1);
		}
		else if (pos < plen) {
			pos = plen;
			getJList1().ensureIndexIsVisible(slen-1);
		}
		else {
			pg++;
			getJList1().ensureIndexIsVisible(0);
			pos = (pg*psz);
			long vhval [] = new long[2];
			// Lock 1 is held only around the page reload.
			iP.getVlock (1, vhval);
			setFile2();
			iP.rmVlock (1, vhval);
		}
	}
	public void vGetFile() {
		Ts task = new Ts(4);
		String progArgs[] = {""};
		iMt.add(task, "run", "end", progArgs);
	}
	public void vGetFileOffline() {
		// The chooser opens in the directory named on the first line of view.dat when that file
		// exists; otherwise it opens in wkdir.
		String wfd = wkdir;
		String fcfg;
		if (pwd.length() > 0) {
			fcfg = pwd+"view.dat";
			File icfg = new File (fcfg);
			if (icfg.isFile ()) {
				Vector outv = new Vector ();
				iO.readInputFile (fcfg, outv);
				if (outv.size () > 0) {
					wfd = (String)outv.elementAt(0);
				}
			}
		}
		JFileChooser chooser = new JFileChooser(wfd);
		chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
		int returnVal = chooser.showOpenDialog(ivjJFrame1);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			long vhval [] = new long[2];
			iP.getVlock (1, vhval);
			try {
				String wfx = iUtil.mkpath (chooser.getSelectedFile().getAbsolutePath());
				iUtil.separatePath (wfx);
				String retX = iUtil.filePath;
				File ifx = new File (retX);
				// fpath and ffile change only when the chosen file's directory exists; otherwise
				// nothing is reset or loaded.
				if (ifx.isDirectory ()) {
					fpath = retX;
					ffile = iUtil.fileName;
				}
				else {
					retX = "";
				}
				if (retX.length() > 0){
					if (fvopen) {
						try {
							fv.clear ();
						}
						catch (Exception e1) {
						}
						fvopen = false;
					}
					// Per-file state is reset. The empty wkf makes setFile convert the new file
					// instead of reusing the old list.
					lin = 500;
					wkf = "";
					pos = 0;
					max = 0;
					pg = 0;
					pgc = 0;
					try {
						// Tw code 3 loads page 0 through setFile2 and Tw code 5 scrolls to the
						// top; both run on the event thread while lock 1 is held here.
						SwingUtilities.invokeAndWait(new Tw(3, ""));
					} catch (Exception e2) {
					}
					try {
						SwingUtilities.invokeAndWait(new Tw(5, ""));
					} catch (Exception e3) {
					}
				}
			}	
			catch (Exception e3) {
			}
			iP.rmVlock (1, vhval);
		}
	}
public void vSave() {
	// Queues code 5, which opens the save dialog; code 15, queued from there, does the writing.
	Ts task = new Ts(5);
	String progArgs[] = {""};
	iMt.add(task, "run", "end", progArgs);
}
/**
 * Writes every converted line of the whole file, unwrapped, to wkdir + wkfile, replacing any file
 * already there. It does nothing useful until vSetFile has set wkfile.
 */
public void vSaveOffline() {
	if (act) {
		return;
	}
	long vhval [] = new long[2];
	iP.getVlock (1, vhval);
	act = true;
	try {
		if (wkfile.length() > 0) {
			try {
				SwingUtilities.invokeAndWait(new Tw(6, "Please Wait..."));
			} catch (Exception e) {
			}
			ListVect lv = fv;
			if (wrap) {
				lv = new ListVect();
			}
			// The same print conversion as printLines, so the saved text does not depend on the
			// current wrapping.
			setFile (lv, 0, 0, true);
			Rfile iRfile = new Rfile ();
			RandomAccessFile tf = null;
			try {
				String tfile = wkdir + wkfile;
				iUtil.rmFile (new File (tfile));
				tf = iRfile.openRfile (tfile);
				int cnt = lv.size(0);
				int cbx = 0;
				for (int ix=0; ix < cnt; ix++) {
					if (cbx++ > 5000) {
						cbx = 0;
						Thread.sleep (50);
					}
					byte [] rec = new Copy().arrayCopy (lv.read (ix, 0));
					iRfile.writeRfile (tf, rec, true);
				}
			}
			catch (Exception e1) {
			}
			if (tf != null) {
				iRfile.closeRfile (tf);
			}
			if (wrap) {
				lv.clear();
			}
			else {
				if (fvopen) {
					try {
						lv.close();
					}
					catch (Exception e2) {
					}
					fvopen = false;
				}
			}
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Tw(6, "Select EDI File."));
			} catch (Exception e3) {
			}
			Thread.sleep (3000);
		}
	}
	catch (Exception e4) {
	}
	iP.rmVlock (1, vhval);
	try {
		SwingUtilities.invokeAndWait(new Tw(6, "                "));
	} catch (Exception e5) {
	}
	act = false;
}
public void vSavePage() {
	Ts task = new Ts(6);
	String progArgs[] = {""};
	iMt.add(task, "run", "end", progArgs);
}
/**
 * Writes the lines of the page now on screen, which are the rmEscape text in resultList, to wkdir
 * + wkfile. Unlike the full save, it takes no lock.
 */
public void vSavePageOffline() {
	if (act) {
		return;
	}
	act = true;
	try {
		if (wkfile.length() > 0) {
			try {
				SwingUtilities.invokeAndWait(new Tw(6, "Please Wait..."));
			} catch (Exception e) {
			}
			Rfile iRfile = new Rfile ();
			RandomAccessFile tf = null;
			try {
				String tfile = wkdir + wkfile;
				iUtil.rmFile (new File (tfile));
				tf = iRfile.openRfile (tfile);
				int cnt = resultList.getSize();
				int cbx = 0;
				for (int ix=0; ix < cnt; ix++) {
					if (cbx++ > 5000) {
						cbx = 0;
						Thread.sleep (50);
					}
					String rec = (String)resultList.getElementAt(ix);
					iRfile.writeRfile (tf, rec);
				}
			}
			catch (Exception e1) {
			}
			if (tf != null) {
				iRfile.closeRfile (tf);
			}
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Tw(6, "Select EDI File."));
			} catch (Exception e3) {
			}
			Thread.sleep (3000);
		}
	}
	catch (Exception e4) {
	}
	try {
		SwingUtilities.invokeAndWait(new Tw(6, "                "));
	} catch (Exception e5) {
	}
	act = false;
}
public void vSearch(String sval) {
	// Queues code 7; vWindow runs vSearchOffline on the event thread.
	Ts Cx = new Ts(7);
	String mpstr[] = {""};
	iMt.add(Cx, "run", "end", mpstr);
}
/**
 * Case-insensitive search from pos to the end, then once more from 0 when nothing was found. A hit
 * on another page loads that page. For example, with psz 5000, a hit at 7321 while on page 0 loads
 * page 1, selects row 2321 and sets pos to 7322.
 */
public void vSearchOffline(String sval) {
	String sval2 = getJTextField1().getText();
	if (sval2 == null || sval2.trim().length() == 0) {
		return;
	}
	long vhval [] = new long[2];
	iP.getVlock (1, vhval);
	try {
		sval = iUtil.textToUpper (sval2.trim());
		String str;
		boolean found=true;
		int slen = resultList.getSize();
		getJList1().setSelectedIndex(-1);
		if (slen > 0 && !getJList1().isSelectionEmpty()) {
			getJList1().clearSelection();
		}
		// Makes fv readable again, reopening the existing list when the file is unchanged; flen
		// still comes from the last setFile2.
		setFile (fv, lin, 0, false);
		// With no lines loaded, the list is closed and the lock released before returning.
		if (flen == 0) {
			if (fvopen) {
				try {
					fv.close ();
				}
				catch (Exception e1) {
				}
				fvopen = false;
			}
			iP.rmVlock (1, vhval);
			return;
		}
		int next = pg * psz;
		int plen = flen-1;
		if (pg < pgc-1) {
			plen = ((pg + 1) * psz) - 1;
		}
		int ctmax = 0;
		// At most two passes: if the first finds nothing, pos is set to 0 and the second covers
		// the whole file.
		while (found && ctmax < 2) {
			ctmax++;
			for (int ix=pos; ix < flen && found; ix++){
				byte [] stra = fv.read(ix, 0);
				str = new String(stra);
				str = iUtil.textToUpper (str);
				if (str.indexOf(sval) > -1) {
					if (ix/psz != pg) {
						pg = ix/psz;
						if (fvopen) {
							try {
								fv.close ();
							}
							catch (Exception e1) {
							}
							fvopen = false;
						}
						setFile2();
						next = pg * psz;
						plen = flen-1;
						if (pg < pgc-1) {
							plen = ((pg + 1) * psz) - 1;
						}
					} 
					// Search resumes after the hit, and a hit on the last line wraps pos back to
					// 0.
					pos = ix + 1;
					if (pos >= flen) {
						pos = 0;
					}
					getJList1().setSelectedIndex(ix % psz);
					getJList1().ensureIndexIsVisible(ix % psz);
					found=false;
				}
			}
			if (found) {
				pos = 0;
			}
		}
		if (found) {
			pos = 0;
		}
		getJDialog1().setName(view+" Page "+Integer.toString(pg+1)+" of "+Integer.toString(pgc));
	}
	catch (Exception e2) {			
	}
	iP.rmVlock (1, vhval);
	if (fvopen) {
		try {
			fv.close ();
		}
		catch (Exception e1) {
		}
		fvopen = false;
	}
}
/**
 * Queues code 8; vWindow runs vSelectItemOffline on the event thread.
 */
public void vSelectItem() {
	Ts Cx = new Ts(8);
	String mpstr[] = {""};
	iMt.add(Cx, "run", "end", mpstr);
}
/**
 * Copies the text of the selected line into the search field, then clears the selection so the
 * same line can be pressed again.
 */
public void vSelectItemOffline() {
	try {
		if (!getJList1().isSelectionEmpty()) {
			String sval = (String)getJList1().getSelectedValue();
			if (sval != null) {
				getJTextField1().setText(sval);
			}
		}
	}
	catch (Exception e1) {
		tX.text ("vSelectItem:"+e1.toString(), true, null);
	}
	int slen = resultList.getSize();
	getJList1().setSelectedIndex(-1);
	if (slen > 0 && !getJList1().isSelectionEmpty()) {
		if (getJList1().getSelectedIndex() == 0) {
			getJList1().setSelectedIndex(1);
		}
		getJList1().clearSelection();
	}
}
/**
 * Queues code 9; vWindow runs vSelectPageOffline on the event thread.
 */
public void vSelectPage() {
	Ts Cx = new Ts(9);
	String mpstr[] = {""};
	iMt.add(Cx, "run", "end", mpstr);
}
/**
 * Jumps to the chosen page. For example, selecting "3" sets pg to 2 and pos to 10000. With no
 * selection the value is null, the number conversion throws, and the catch skips the load.
 */
public void vSelectPageOffline() {
	try {
		String sval = (String)getJList2().getSelectedValue();
		pg = (new Integer(sval)).intValue() - 1;
		pos = (pg*psz);
		long vhval [] = new long[2];
		iP.getVlock (1, vhval);
		setFile2();
		if (fvopen) {
			try {
				fv.close ();
			}
			catch (Exception e1) {
			}
			fvopen = false;
		}
		iP.rmVlock (1, vhval);
		getJDialog1().setName(view+" Page "+Integer.toString(pg+1)+" of "+Integer.toString(pgc));
	}
	catch (Exception e1) {
	}
	if (!getJList2().isSelectionEmpty()) {
		getJList2().setSelectedIndex(-1);
		getJList2().clearSelection();
	}
}
/**
 * Asks for a save target. typ 1 queues a full save (code 15) and typ 2 a page save (code 16).
 * wkfile is cleared first, so a cancelled dialog leaves no target.
 */
public synchronized void vSetFile (int typ) {
	wkfile = "";
	if (ffile.length() == 0) {
		return;
	}
	String ipath = ffile;
	String wfile;
	iUtil.separatePath (ipath);
	wfile = iUtil.fileName;
	ipath = iUtil.filePath+wfile;
	iUtil.separatePath (ipath);
	String tpath = iUtil.filePath;
	// Suggested name: spaces and dots become underscores. For example, "a b.edi" gives
	// "a_b_edi.txt" for typ 1, or "a_b_edi_pg2.txt" for typ 2 on page 2.
	wfile = iUtil.fileName.replace(' ', '_').replace('.', '_');
	tpath = (wkdir.length() > 0 ? wkdir : tpath);
	if (typ == 1) {
		wfile = wfile + ".txt";
	}
	if (typ == 2) {
		wfile = wfile  + "_pg" + Integer.toString(pg+1) + ".txt";
	}
	JFileChooser chooser = new JFileChooser();
	// The chooser opens in wkdir when that is set, otherwise in the source file's directory.
	chooser.setCurrentDirectory(new File(tpath));
	chooser.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
	int returnVal = chooser.showSaveDialog(ivjJFrame1);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
		ipath = chooser.getSelectedFile().getAbsolutePath();
		tpath = iUtil.mkpath(ipath);
		iUtil.separatePath(tpath);
		String datname = iUtil.filePath;
		String sfile = iUtil.fileName;
		// The chosen directory goes through mkdirs; the target is kept only when the result is a
		// directory. The suggested name is used only when the chosen path yields an empty file
		// name.
		tpath = iUtil.mkdirs(datname);
		File ff = new File (tpath);
		if (ff.isDirectory ()) {
			if (tpath.length() > 0) {
				wkdir = tpath;
			}
			if (sfile.length() > 0) {
				wkfile = sfile;
			}
			else {
				wkfile = wfile;
			}
			if (typ == 1) {
				Ts Cx = new Ts(15);
				String mpstr[] = {""};
				iMt.add(Cx, "run", "end", mpstr);
			}
			if (typ == 2) {
				Ts Cx = new Ts(16);
				String mpstr[] = {""};
				iMt.add(Cx, "run", "end", mpstr);
			}
		}
	}
}
public void vUp() {
	// Queues code 10; vWindow runs vUpOffline on the event thread.
	Ts task = new Ts(10);
	String progArgs[] = {""};
	iMt.add(task, "run", "end", progArgs);
}
/**
 * Up moves to the start of the page; a second press at the start loads the previous page. For
 * example, on page 1 of 3 with pos 5000, prev is 5000 and plen 9999, so pg becomes 0, pos becomes
 * 9999 and the list scrolls to row 4999. On page 0 Up only scrolls to the top.
 */
public void vUpOffline() {
	int slen = resultList.getSize();
	if (slen > 0 && !getJList1().isSelectionEmpty()) {
		getJList1().clearSelection();
	}
	getJList1().setSelectedIndex(-1);
	if (slen == 0) {
		return;
	}
	int prev = pg * psz;
	int plen = flen-1;
	if (pg < pgc-1) {
		plen = ((pg + 1) * psz) - 1;
	}
	if (pos <= prev && pg != 0) {
		pg--;
		pos = plen;
		long vhval [] = new long[2];
		iP.getVlock (1, vhval);
		setFile2();
		getJList1().ensureIndexIsVisible(psz-1);
		if (fvopen) {
			try {
				fv.close ();
			}
			catch (Exception e1) {
			}
			fvopen = false;
		}
		iP.rmVlock (1, vhval);
	}
	else {
		pos = prev;
		getJList1().ensureIndexIsVisible(0);
	}
	getJDialog1().setName(view+" Page "+Integer.toString(pg+1)+" of "+Integer.toString(pgc));
}
/**
 * Runs each Ts code on the thread that runs the Ts. Codes 1, 2, 4, 5, 6, 15 and 16 do their work
 * here directly. The other codes wrap the work in a Tw and use invokeAndWait, which blocks until
 * the event thread has run it. Code 3 maps to Tw 4, that is, Down. Unknown codes are ignored.
 */
public void vWindow (int code, String text) {
switch (code) {
	case 1:
		printf ();
		break;
	case 2:
		print (text);
		break;
	case 3:
		try {
			SwingUtilities.invokeAndWait(new Tw(4, ""));
		} catch (Exception e1) {
		};
		break;
	case 4:
		vGetFileOffline ();
		break;
	case 5:
		vSetFile (1);
		break;
	case 6:
		vSetFile (2);
		break;
	case 7:
		try {
			SwingUtilities.invokeAndWait(new Tw(7, text));
		} catch (Exception e1) {
		};
		break;
	case 8:
		try {
			SwingUtilities.invokeAndWait(new Tw(8, ""));
		} catch (Exception e1) {
		};
		break;
	case 9:
		try {
			SwingUtilities.invokeAndWait(new Tw(9, ""));
		} catch (Exception e1) {
		};
		break;
	case 10:
		try {
			SwingUtilities.invokeAndWait(new Tw(10, ""));
		} catch (Exception e1) {
		};
		break;
	case 15:
		vSaveOffline ();
		break;
	case 16:
		vSavePageOffline ();
		break;
	case 57:
		try {
			SwingUtilities.invokeAndWait(new Tw(57, ""));
		} catch (Exception e1) {
		};
		break;
	default:
	break;
	}
}
/**
 * Throttles repaints: a request within 300 ms of the last accepted one is dropped. For example,
 * after one accepted at 1000 ms, one at 1300 is dropped and one at 1301 is queued as code 57.
 */
public void wRefresh() {
	long ntime = System.currentTimeMillis(); 
	if (ntime - wtime > 300) {
		wtime = ntime;
			Ts Cx = null;
			Cx = new Ts(57, "");
			String mpstr[] = {""};
			iMt.add(Cx, "run", "end", mpstr);
	}
}
/**
 * Work item queued on the Mt worker; dispatches its code to vWindow.
 */
public class Ts {
	/**
	 * Code passed to vWindow, and an optional text that is null when the one-argument constructor
	 * is used.
	 */
	int t = 0;
	String s = null;
	public Ts (int t1) {
		t = t1;
	}
	public Ts (int t1, String s1) {
		t = t1;
		s = s1;
	}
	/**
	 * Calls vWindow with the stored code and text. end returns true without stopping anything.
	 */
	public void run() {
		vWindow (t, s);
	}
	public boolean run(String args) {
		run();
		return true;
	}
	public boolean end () {
		return true;
	}
}
/**
 * UI work run on the event dispatch thread, selected by its code.
 */
private class Tw implements Runnable {
	/**
	 * Code that picks the UI action, with text used by codes 2 and 6 (field and label) and passed
	 * to vSearchOffline by code 7.
	 */
	int t = 0;
	String s = null;
	public Tw (int t1, String s1) {
		t = t1;
		s = s1;
	}
	public void run () {
		// Each code matches a single branch, since t is fixed. Code 1 reads the font choice into
		// prfont; the selected button is tested in the order small, medium, large.
		if (t == 1) {
			try {
				if (View.this.getJRadioButton1().isSelected()) {
					View.this.prfont = "8";
				}
				else if (View.this.getJRadioButton2().isSelected()) {
					View.this.prfont = "10";
				}
				else if (View.this.getJRadioButton3().isSelected()) {
					View.this.prfont = "12";
				}
			} catch (Exception e1) {
			}
		}
		if (t == 2) {
			View.this.getJTextField1().setText(s);
		}
		if (t == 3) {
			View.this.setFile2 ();
		}
		if (t == 4) {
			View.this.vDownOffline ();
		}
		if (t == 5) {
			View.this.getJList1().ensureIndexIsVisible(0);
		}
		if (t == 6) {
			View.this.getJLabel1().setText(s);
		}
		if (t == 7) {
			View.this.vSearchOffline (s);
		}
		if (t == 8) {
			View.this.vSelectItemOffline ();
		}
		if (t == 9) {
			View.this.vSelectPageOffline ();
		}
		if (t == 10) {
			View.this.vUpOffline ();
		}
		if (t == 57) {
			// Repaints the visible area of each panel and of the menu bar at once; the getters
			// only return components that initConnections already built.
			View.this.getJDialogContentPane().paintImmediately(View.this.getJDialogContentPane().getVisibleRect());
			View.this.getJDialogContentPane1().paintImmediately(View.this.getJDialogContentPane1().getVisibleRect());
			View.this.getJDialogContentPane2().paintImmediately(View.this.getJDialogContentPane2().getVisibleRect());
			View.this.getJDialogContentPane3().paintImmediately(View.this.getJDialogContentPane3().getVisibleRect());
			View.this.getJFrameContentPane().paintImmediately(View.this.getJFrameContentPane().getVisibleRect());
			View.this.getJFrame1JMenuBar().paintImmediately(View.this.getJFrame1JMenuBar().getVisibleRect());
		}
	}
};
}
