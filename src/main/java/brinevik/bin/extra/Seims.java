/*
 * Runs a Swing console with two lists. The main window shows text pulled from vMsg, and a Messages
 * dialog shows lines read from files dropped into a msg folder. From a properties file it can also
 * set up and start a Cmd or Send object. main builds the object with its arguments: setParms reads
 * the options and properties, then initialize queues the console poller and MessageLoop on iMt,
 * wires the listeners and shows the frame. After that, run starts Cmd or Send. Background loops
 * and the event thread share resultList, resultList2 and the running flag, and saveMessages and
 * vWindow coordinate through selv and selrun.
 */
package brinevik.bin.extra;

import brinevik.bin.Cmd;
import brinevik.bin.Send;

import eforward.client.EdiSendMsg;
import eforward.util.Copy;
import eforward.util.Io;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Properties;
import eforward.util.Sem;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class Seims {
	/**
	 * Task queue shared by all background work; created by setParms or initialize, whichever runs
	 * first, and ended on frame close or failed setup.
	 */
	Mt iMt = null;
	boolean verbose = false;
	boolean cmd = false;
	boolean send = false;
	/**
	 * Cleared when setParms fails; main then waits 20 s and exits with status 1.
	 */
	public boolean good = true;
	/**
	 * Keeps MessageLoop polling; MessageLoop.end clears it.
	 */
	boolean running = true;
	/**
	 * Handshake flag: saveMessages sets it and waits, and vWindow kind 4 clears it once selv has
	 * been filled.
	 */
	boolean selrun = true;
	/**
	 * Four reply slots polled by getTsRply for indexes 0 to 3.
	 */
	String[] rply = { "", "", "", "" };
	Vector selv = new Vector();
	/**
	 * Arguments for Cmd or Send, split from the args property on '^'; stays null if that property
	 * is absent.
	 */
	String[] cargs = null;
	/**
	 * Directory from the send_dir property; when non-empty, building the frame starts a
	 * StartListener on it.
	 */
	String dropdir = "";
	/**
	 * Folder whose msg/ subfolder MessageLoop polls; set by applying getParentPath twice to the
	 * properties file path, and empty without a -p option.
	 */
	String base = "";
	DndListener myDragDropListener = null;
	Util iUtil = new Util();
	Io iO = new Io();
	Txt tX = new Txt();
	EdiSendMsg vMsg = new EdiSendMsg();
	/**
	 * Console lines appended by rlist, kept to at most 101 entries.
	 */
	DefaultListModel resultList = new DefaultListModel();
	/**
	 * Message lines appended by MessageLoop, kept to 300 entries plus the newest file's lines.
	 */
	DefaultListModel resultList2 = new DefaultListModel();
	IvjEventHandler ivjEventHandler = new IvjEventHandler();
	private javax.swing.JDialog ivjJDialog1 = null;
	private javax.swing.JPanel ivjJDialogContentPane = null;
	private javax.swing.JFrame ivjJFrame1 = null;
	private javax.swing.JMenuBar ivjJFrame1JMenuBar = null;
	private javax.swing.JPanel ivjJFrameContentPane = null;
	private javax.swing.JList ivjJList1 = null;
	private javax.swing.JMenu ivjJMenu1 = null;
	private javax.swing.JMenu ivjJMenu2 = null;
	private javax.swing.JMenuItem ivjJMenuItem1 = null;
	private javax.swing.JMenuItem ivjJMenuItem2 = null;
	private javax.swing.JPanel ivjJPanel1 = null;
	private javax.swing.JPanel ivjJPanel2 = null;
	private javax.swing.JTextArea ivjJTextArea1 = null;
	private javax.swing.JScrollPane ivjJScrollPane1 = null;
	private javax.swing.JDialog ivjJDialog2 = null;
	private javax.swing.JPanel ivjJDialogContentPane1 = null;
	private javax.swing.JList ivjJList2 = null;
	private javax.swing.JScrollPane ivjJScrollPane2 = null;
	private javax.swing.JMenuItem ivjJMenuItem3 = null;
	private javax.swing.JMenuItem ivjJMenuItem4 = null;

	/**
	 * One listener for every component; it picks the handler by comparing the event source with
	 * each lazily built getter's component, all of which initConnections builds before
	 * registering.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener, java.awt.event.WindowListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == Seims.this.getJMenuItem1())
				connEtoC1(e);
			if (e.getSource() == Seims.this.getJMenuItem2())
				connEtoM4(e);
			if (e.getSource() == Seims.this.getJMenuItem3())
				connEtoC4(e);
			if (e.getSource() == Seims.this.getJMenuItem4())
				connEtoC5(e);
		}

		public void windowActivated(java.awt.event.WindowEvent e) {
		}

		public void windowClosed(java.awt.event.WindowEvent e) {
		}

		public void windowClosing(java.awt.event.WindowEvent e) {
			if (e.getSource() == Seims.this.getJFrame1())
				connEtoM1(e);
			if (e.getSource() == Seims.this.getJDialog1())
				connEtoM3(e);
			if (e.getSource() == Seims.this.getJDialog2())
				connEtoC2(e);
		}

		public void windowDeactivated(java.awt.event.WindowEvent e) {
		}

		public void windowDeiconified(java.awt.event.WindowEvent e) {
		}

		public void windowIconified(java.awt.event.WindowEvent e) {
		}

		public void windowOpened(java.awt.event.WindowEvent e) {
			if (e.getSource() == Seims.this.getJFrame1())
				connEtoC3(e);
		}
	};

	/**
	 * Queued on iMt under the method names run and end; kind 1 enters the endless console loop,
	 * kind 3 saves messages, and other kinds do nothing.
	 */
	public class ActionTask {
		int kind = 0;
		String text = null;
		String sel = "";

		public ActionTask(int c, String t) {
			kind = c;
			text = t;
		}

		public ActionTask(int c, String t, String s) {
			kind = c;
			text = t;
			sel = s;
		}

		/**
		 * The argument is ignored and the result is always true.
		 */
		public boolean run(String a) {
			run();
			return true;
		}

		public boolean end() {
			return true;
		}

		public void run() {
			switch (kind) {
			case 1:
				rconsole();
				break;
			case 3:
				saveMessages();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Run through invokeAndWait so list changes happen on the event thread; type 1 appends the
	 * next vMsg text and type 2 only scrolls. Exceptions are dropped so the calling loop keeps
	 * going.
	 */
	public class RefreshTask implements Runnable {
		int type = 0;

		public RefreshTask(int c) {
			type = c;
		}

		public void run() {
			try {
				if (type == 1)
					rlist();
				if (type == 2)
					rvis();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Defers a window action to vWindow through iMt, passing kind and text unchanged.
	 */
	public class WindowTask {
		int kind = 0;
		String text = null;

		public WindowTask(int c) {
			kind = c;
		}

		public WindowTask(int c, String t) {
			kind = c;
			text = t;
		}

		public void run() {
			vWindow(kind, text);
		}

		public boolean run(String ret) {
			run();
			return true;
		}

		public boolean end() {
			return true;
		}
	};

	/**
	 * Polls base plus msg/ about every 2 seconds (five 400 ms sleeps), loads each file's lines,
	 * deletes the file and shows the lines in the Messages list.
	 */
	public class MessageLoop {
		public void run() {
			while (running) {
				// Recomputed and created on each pass, so a deleted folder comes back on the next
				// cycle.
				String dir = iUtil.mkdirs(iUtil.setPath(base + "msg/"));
				try {
					// After end clears running, the remaining sleeps are skipped, one last pass
					// over the folder runs, and then the while loop exits.
					for (int iwait = 0; iwait < 5; iwait++) {
						if (running)
							Thread.sleep(400);
					}
					Vector files = iUtil.getFiles(dir, "*");
					for (int j = 0; j < files.size(); j++) {
						String file = (String) files.elementAt(j);
						String path = dir + file;
						Vector inputs = new Vector();
						iO.readInputFile(path, inputs);
						// Deleting after reading keeps the next pass from adding the same file
						// again.
						iUtil.rmFile(new File(path));
						// Trimming from the front before appending keeps at most 300 lines plus
						// those of the current file. For example, with 305 lines, 5 are dropped
						// before the new ones are added. The list changes on the event thread.
						final Vector lines = inputs;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								int i = 0;
								for (i = resultList2.getSize(); i > 300; i--)
									resultList2.removeElementAt(0);
								for (i = 0; i < lines.size(); i++) {
									String inp = (String) lines.elementAt(i);
									inp = iUtil.trim(inp);
									resultList2.addElement(inp);
								}
								int ls = resultList2.getSize();
								// Scrolls to the newest line after each file.
								if (ls > 0)
									getJList2().ensureIndexIsVisible(ls - 1);
							}
						});
						inputs = null;
					}
				} catch (Exception e) {
					// One failing pass is logged and the loop retries on the next cycle.
					System.out.println("M " + e);
				}
			}
		}

		public boolean run(String ret) {
			run();
			return true;
		}

		public boolean end() {
			running = false;
			return true;
		}
	};

	/**
	 * Skips setParms, so cmd and send stay false and base is empty, which makes the message folder
	 * msg/ alone.
	 */
	public Seims() {
		super();
		initialize();
	}

	/**
	 * The UI and background loops are only started when the options were accepted.
	 */
	public Seims(String[] args) {
		super();
		if (!setParms(args))
			good = false;
		if (good) {
			initialize();
		}
	}

	/**
	 * Each connEto method forwards one event to its handler and sends any Throwable to
	 * handleException instead of up to the caller.
	 */
	private void connEtoC1(java.awt.event.ActionEvent arg1) {
		try {
			this.jMenuItem1_ActionPerformed(arg1);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC2(java.awt.event.WindowEvent arg1) {
		try {
			this.jDialog2_WindowClosing(arg1);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC3(java.awt.event.WindowEvent arg1) {
		try {
			this.jFrame1_WindowOpened(arg1);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC4(java.awt.event.ActionEvent arg1) {
		try {
			this.jMenuItem3_ActionPerformed(arg1);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC5(java.awt.event.ActionEvent arg1) {
		try {
			this.jMenuItem4_ActionPerformed(arg1);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Frame close: hides and disposes both windows, ends iMt, gives it 200 ms, then exits the
	 * process with status 0.
	 */
	private void connEtoM1(java.awt.event.WindowEvent arg1) {
		try {
			this.getJFrame1().setVisible(false);
			this.getJDialog1().dispose();
			this.getJFrame1().dispose();
			try {
				iMt.end();
				Thread.sleep(200L);
			} catch (Exception e) {
			}
			System.exit(0);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoM2() {
		try {
			this.getJFrame1().setVisible(true);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoM3(java.awt.event.WindowEvent arg1) {
		try {
			this.getJDialog1().setVisible(false);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoM4(java.awt.event.ActionEvent arg1) {
		try {
			this.getJDialog1().setVisible(true);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Like every getter below, builds its component on first call and returns the same instance
	 * afterwards.
	 */
	private JDialog getJDialog1() {
		if (ivjJDialog1 == null) {
			try {
				ivjJDialog1 = new javax.swing.JDialog();
				ivjJDialog1.setName("JDialog1");
				ivjJDialog1.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				ivjJDialog1.setBounds(231, 92, 229, 199);
				ivjJDialog1.setTitle("About");
				// The nested getter call returns the field already assigned above, so no second
				// dialog is built.
				getJDialog1().setContentPane(getJDialogContentPane());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialog1;
	}

	private javax.swing.JDialog getJDialog2() {
		if (ivjJDialog2 == null) {
			try {
				ivjJDialog2 = new javax.swing.JDialog();
				ivjJDialog2.setName("JDialog2");
				ivjJDialog2.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				ivjJDialog2.setBounds(107, 433, 294, 220);
				ivjJDialog2.setTitle("Messages");
				getJDialog2().setContentPane(getJDialogContentPane1());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialog2;
	}

	private JPanel getJDialogContentPane() {
		if (ivjJDialogContentPane == null) {
			try {
				ivjJDialogContentPane = new JPanel();
				ivjJDialogContentPane.setName("JDialogContentPane");
				ivjJDialogContentPane.setLayout(new java.awt.GridBagLayout());
				java.awt.GridBagConstraints constraintsJPanel1 = new java.awt.GridBagConstraints();
				constraintsJPanel1.gridx = 1;
				constraintsJPanel1.gridy = 1;
				constraintsJPanel1.fill = java.awt.GridBagConstraints.BOTH;
				constraintsJPanel1.weightx = 1.0;
				constraintsJPanel1.weighty = 1.0;
				constraintsJPanel1.ipadx = 215;
				constraintsJPanel1.ipady = 161;
				constraintsJPanel1.insets = new java.awt.Insets(6, 7, 32, 7);
				getJDialogContentPane().add(getJPanel1(), constraintsJPanel1);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialogContentPane;
	}

	private javax.swing.JPanel getJDialogContentPane1() {
		if (ivjJDialogContentPane1 == null) {
			try {
				ivjJDialogContentPane1 = new javax.swing.JPanel();
				ivjJDialogContentPane1.setName("JDialogContentPane1");
				ivjJDialogContentPane1.setLayout(new java.awt.GridBagLayout());
				java.awt.GridBagConstraints constraintsJScrollPane2 = new java.awt.GridBagConstraints();
				constraintsJScrollPane2.gridx = 1;
				constraintsJScrollPane2.gridy = 1;
				constraintsJScrollPane2.fill = java.awt.GridBagConstraints.BOTH;
				constraintsJScrollPane2.weightx = 1.0;
				constraintsJScrollPane2.weighty = 1.0;
				constraintsJScrollPane2.ipadx = -5;
				constraintsJScrollPane2.ipady = 39;
				constraintsJScrollPane2.insets = new java.awt.Insets(13, 15, 22, 10);
				getJDialogContentPane1().add(getJScrollPane2(), constraintsJScrollPane2);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialogContentPane1;
	}

	/**
	 * Building the frame also starts the drop listener, so it starts only once, when
	 * initConnections first asks for the frame.
	 */
	private javax.swing.JFrame getJFrame1() {
		if (ivjJFrame1 == null) {
			try {
				ivjJFrame1 = new javax.swing.JFrame();
				ivjJFrame1.setName("JFrame1");
				ivjJFrame1.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				ivjJFrame1.setTitle("Seim Console");
				ivjJFrame1.setBounds(107, 109, 296, 287);
				ivjJFrame1.setJMenuBar(getJFrame1JMenuBar());
				getJFrame1().setContentPane(getJFrameContentPane());
				if (dropdir.length() > 0) {
					tX.text("StartListener begin", true, null);
					new StartListener(dropdir, this);
				}
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJFrame1;
	}

	private javax.swing.JMenuBar getJFrame1JMenuBar() {
		if (ivjJFrame1JMenuBar == null) {
			try {
				ivjJFrame1JMenuBar = new javax.swing.JMenuBar();
				ivjJFrame1JMenuBar.setName("JFrame1JMenuBar");
				ivjJFrame1JMenuBar.add(getJMenu1());
				ivjJFrame1JMenuBar.add(getJMenu2());
			} catch (Throwable ivjExc) {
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
				ivjJFrameContentPane.setLayout(new java.awt.GridBagLayout());
				java.awt.GridBagConstraints constraintsJPanel2 = new java.awt.GridBagConstraints();
				constraintsJPanel2.gridx = 1;
				constraintsJPanel2.gridy = 1;
				constraintsJPanel2.fill = java.awt.GridBagConstraints.BOTH;
				constraintsJPanel2.weightx = 1.0;
				constraintsJPanel2.weighty = 1.0;
				constraintsJPanel2.ipadx = 286;
				constraintsJPanel2.ipady = 243;
				constraintsJPanel2.insets = new java.awt.Insets(10, 6, 11, 4);
				getJFrameContentPane().add(getJPanel2(), constraintsJPanel2);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJFrameContentPane;
	}

	private javax.swing.JList getJList1() {
		if (ivjJList1 == null) {
			try {
				ivjJList1 = new javax.swing.JList();
				ivjJList1.setName("JList1");
				ivjJList1.setBounds(0, 0, 204, 150);
				ivjJList1.setModel(resultList);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJList1;
	}

	private javax.swing.JList getJList2() {
		if (ivjJList2 == null) {
			try {
				ivjJList2 = new javax.swing.JList();
				ivjJList2.setName("JList2");
				ivjJList2.setBounds(0, 0, 257, 123);
				ivjJList2.setModel(resultList2);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJList2;
	}

	private javax.swing.JMenu getJMenu1() {
		if (ivjJMenu1 == null) {
			try {
				ivjJMenu1 = new javax.swing.JMenu();
				ivjJMenu1.setName("JMenu1");
				ivjJMenu1.setText("File");
				ivjJMenu1.add(getJMenuItem3());
				ivjJMenu1.add(getJMenuItem4());
				ivjJMenu1.add(getJMenuItem1());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJMenu1;
	}

	private javax.swing.JMenu getJMenu2() {
		if (ivjJMenu2 == null) {
			try {
				ivjJMenu2 = new javax.swing.JMenu();
				ivjJMenu2.setName("JMenu2");
				ivjJMenu2.setText("Help");
				ivjJMenu2.add(getJMenuItem2());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJMenu2;
	}

	private javax.swing.JMenuItem getJMenuItem1() {
		if (ivjJMenuItem1 == null) {
			try {
				ivjJMenuItem1 = new javax.swing.JMenuItem();
				ivjJMenuItem1.setName("JMenuItem1");
				ivjJMenuItem1.setText("Close");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJMenuItem1;
	}

	private javax.swing.JMenuItem getJMenuItem2() {
		if (ivjJMenuItem2 == null) {
			try {
				ivjJMenuItem2 = new javax.swing.JMenuItem();
				ivjJMenuItem2.setName("JMenuItem2");
				ivjJMenuItem2.setText("About");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJMenuItem2;
	}

	private javax.swing.JMenuItem getJMenuItem3() {
		if (ivjJMenuItem3 == null) {
			try {
				ivjJMenuItem3 = new javax.swing.JMenuItem();
				ivjJMenuItem3.setName("JMenuItem3");
				ivjJMenuItem3.setText("Messages");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJMenuItem3;
	}

	private javax.swing.JMenuItem getJMenuItem4() {
		if (ivjJMenuItem4 == null) {
			try {
				ivjJMenuItem4 = new javax.swing.JMenuItem();
				ivjJMenuItem4.setName("JMenuItem4");
				ivjJMenuItem4.setText("Save Messages");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJMenuItem4;
	}

	private JPanel getJPanel1() {
		if (ivjJPanel1 == null) {
			try {
				ivjJPanel1 = new JPanel();
				ivjJPanel1.setName("JPanel1");
				ivjJPanel1.setLayout(new java.awt.GridBagLayout());
				java.awt.GridBagConstraints constraintsJTextArea1 = new java.awt.GridBagConstraints();
				constraintsJTextArea1.gridx = 1;
				constraintsJTextArea1.gridy = 1;
				constraintsJTextArea1.fill = java.awt.GridBagConstraints.BOTH;
				constraintsJTextArea1.weightx = 1.0;
				constraintsJTextArea1.weighty = 1.0;
				constraintsJTextArea1.ipadx = 185;
				constraintsJTextArea1.ipady = 132;
				constraintsJTextArea1.insets = new java.awt.Insets(5, 8, 4, 7);
				getJPanel1().add(getJTextArea1(), constraintsJTextArea1);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel1;
	}

	private JPanel getJPanel2() {
		if (ivjJPanel2 == null) {
			try {
				ivjJPanel2 = new JPanel();
				ivjJPanel2.setName("JPanel2");
				ivjJPanel2.setLayout(new java.awt.GridBagLayout());
				java.awt.GridBagConstraints constraintsJScrollPane1 = new java.awt.GridBagConstraints();
				constraintsJScrollPane1.gridx = 1;
				constraintsJScrollPane1.gridy = 1;
				constraintsJScrollPane1.fill = java.awt.GridBagConstraints.BOTH;
				constraintsJScrollPane1.weightx = 1.0;
				constraintsJScrollPane1.weighty = 1.0;
				constraintsJScrollPane1.ipadx = -24;
				constraintsJScrollPane1.ipady = 78;
				constraintsJScrollPane1.insets = new java.awt.Insets(12, 19, 22, 17);
				getJPanel2().add(getJScrollPane1(), constraintsJScrollPane1);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel2;
	}

	private JScrollPane getJScrollPane1() {
		if (ivjJScrollPane1 == null) {
			try {
				ivjJScrollPane1 = new javax.swing.JScrollPane();
				ivjJScrollPane1.setName("JScrollPane1");
				getJScrollPane1().setViewportView(getJList1());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane1;
	}

	private javax.swing.JScrollPane getJScrollPane2() {
		if (ivjJScrollPane2 == null) {
			try {
				ivjJScrollPane2 = new javax.swing.JScrollPane();
				ivjJScrollPane2.setName("JScrollPane2");
				ivjJScrollPane2.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				ivjJScrollPane2.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				getJScrollPane2().setViewportView(getJList2());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane2;
	}

	/**
	 * Reads iMt.gver and iMt.cpyrght, so iMt must exist before the first call; initialize creates
	 * it before building any window.
	 */
	private javax.swing.JTextArea getJTextArea1() {
		if (ivjJTextArea1 == null) {
			try {
				ivjJTextArea1 = new javax.swing.JTextArea();
				ivjJTextArea1.setName("JTextArea1");
				ivjJTextArea1
						.setText("Secure Easy IM\nCommand Console\n\nDrag and Drop files\n" + iMt.gver + "\n" + iMt.cpyrght + "\nGAP");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJTextArea1;
	}

	public JList getList() {
		return getJList1();
	}

	public DefaultListModel getModel() {
		return resultList;
	}

	/**
	 * Queues an ActionTask of kind c. For where 0 to 3 it clears that slot, then polls every 50 ms
	 * up to 800 times (about 40 s) until the slot is non-empty, returning its text or an empty
	 * string on timeout. For where 4 or above it returns "done" at once; a negative where throws
	 * at the slot access.
	 */
	public String getTsRply(int c, int where, String t2) {
		if (where < 4)
			rply[where] = "";
		ActionTask ts = new ActionTask(c, t2);
		String[] parms = { "" };
		iMt.add(ts, "run", "end", parms);
		if (where < 4) {
			boolean waiting = true;
			for (int i = 0; i < 800 && waiting; i++) {
				if (rply[where].length() > 0)
					waiting = false;
				else {
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
					}
				}
			}
			return rply[where];
		} else
			return "done";
	}

	private void handleException(Throwable ivjExc) {
	}

	/**
	 * Calling each getter here builds the whole window tree before any listener is added.
	 */
	private void initConnections() throws Exception {
		getJFrame1().addWindowListener(ivjEventHandler);
		getJMenuItem1().addActionListener(ivjEventHandler);
		getJDialog1().addWindowListener(ivjEventHandler);
		getJMenuItem2().addActionListener(ivjEventHandler);
		getJDialog2().addWindowListener(ivjEventHandler);
		getJMenuItem3().addActionListener(ivjEventHandler);
		getJMenuItem4().addActionListener(ivjEventHandler);
	}

	/**
	 * Order matters: iMt must exist before tasks are queued, the console task (kind 1) is queued
	 * with where 4 so it does not block, and the frame is shown only after listeners are attached
	 * so its windowOpened event reaches the handler.
	 */
	private void initialize() {
		try {
			if (iMt == null) {
				iMt = new Mt();
			}
			getTsRply(1, 4, "");
			MessageLoop m = new MessageLoop();
			String[] parm = { "" };
			iMt.add(m, "run", "end", parm);
			initConnections();
			connEtoM2();
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Queues kind 3, which disposes the Messages dialog through iMt.
	 */
	public void jDialog2_WindowClosing(java.awt.event.WindowEvent windowEvent) {
		WindowTask tc = new WindowTask(3);
		String[] parms = { "" };
		iMt.add(tc, "run", "end", parms);
	}

	/**
	 * Opening the main frame queues kind 2, so the Messages dialog appears along with it.
	 */
	public void jFrame1_WindowOpened(java.awt.event.WindowEvent windowEvent) {
		WindowTask tc = new WindowTask(2);
		String[] parms = { "" };
		iMt.add(tc, "run", "end", parms);
	}

	public void jLabel1_FocusGained(java.awt.event.FocusEvent focusEvent) {
		WindowTask tc = new WindowTask(2);
		String[] parms = { "" };
		iMt.add(tc, "run", "end", parms);
	}

	/**
	 * Unlike closing the frame window, this exits without calling iMt.end or waiting.
	 */
	public void jMenuItem1_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		getJDialog1().dispose();
		getJFrame1().dispose();
		System.exit(0);
	}

	/**
	 * Reopens the Messages dialog through a kind 2 task.
	 */
	public void jMenuItem3_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		WindowTask tc = new WindowTask(2);
		String[] parms = { "" };
		iMt.add(tc, "run", "end", parms);
	}

	/**
	 * Queues the save (kind 3) and returns "done" without waiting for it.
	 */
	public void jMenuItem4_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		getTsRply(3, 4, "");
	}

	/**
	 * Cmd or Send is started on the main thread after the UI is up, through run.
	 */
	public static void main(String[] args) {
		try {
			Seims seims;
			seims = new Seims(args);
			if (!seims.good) {
				Thread.sleep(20000L);
				System.exit(1);
			}
			seims.run();
		} catch (Throwable exception) {
			(new Txt()).text("Exception occurred in main() of java.lang.Object", true, null);
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Never returns: while vMsg has text it appends one entry per turn with no pause, otherwise it
	 * scrolls to the end and sleeps 1 s. invokeAndWait makes this loop wait for each list update
	 * to finish.
	 */
	public void rconsole() {
		while (true) {
			try {
				if (vMsg.isTextAvailable()) {
					SwingUtilities.invokeAndWait(new RefreshTask(1));
				} else {
					SwingUtilities.invokeAndWait(new RefreshTask(2));
					Thread.sleep(1000L);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Trims from the front to 100 entries and then adds one; with 101 entries, one is removed and
	 * the new text makes 101 again.
	 */
	public void rlist() {
		try {
			int i = 0;
			for (i = resultList.getSize(); i > 100; i--)
				resultList.removeElementAt(0);
			String s = vMsg.getMsgText();
			resultList.addElement(s);
			int ls = resultList.getSize();
			if (ls > 0)
				getJList1().ensureIndexIsVisible(ls - 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Both flags may be set, in which case Cmd is constructed before Send, and both get the same
	 * cargs, iMt and vMsg.
	 */
	public void run() {
		try {
			if (cmd)
				new Cmd(cargs, iMt, vMsg);
			if (send)
				new Send(cargs, iMt, vMsg);
		} catch (Exception e) {
			tX.text("Seim.run:" + e.toString(), true, null);
		}
	}

	public void rvis() {
		try {
			int ls = resultList.getSize();
			if (ls > 0)
				getJList1().ensureIndexIsVisible(ls - 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Queues kind 4 to copy resultList2 into a fresh selv, then waits up to 30 × 100 ms = 3 s for
	 * selrun to clear. Only if the copy finished in time is kind 5 queued to ask for a file and
	 * write the lines.
	 */
	public void saveMessages() {
		selrun = true;
		selv = new Vector();
		WindowTask tc = new WindowTask(4);
		String[] parms = { "" };
		iMt.add(tc, "run", "end", parms);
		for (int i = 0; i < 30 && selrun; i++) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
		if (!selrun) {
			WindowTask tc1 = new WindowTask(5);
			String[] parms1 = { "" };
			iMt.add(tc1, "run", "end", parms1);
		}
	}

	/**
	 * Returns true when there are no options at all, true when the properties name a cmd or send
	 * class and the semaphore check passes, and false otherwise. On failure it ends iMt only if it
	 * created it here.
	 */
	public boolean setParms(String[] args) {
		Util util = new Util();
		Properties props = new Properties(util);
		Parameters parms = new Parameters(util);
		Vector parmArray = parms.getParms(args);
		boolean val = false;
		if (parmArray == null)
			return true;
		String propfile = "";
		cmd = false;
		send = false;
		cargs = null;
		boolean createdMt = false;
		boolean istopSem = false;
		String sempath = "";
		if (iMt == null) {
			iMt = new Mt();
			createdMt = true;
		}
		String propname = "";
		char c1;
		int i = 0;
		// getParms yields a flat list of option letter then value, so each turn reads two
		// elements; letters other than v and p are skipped.
		while (i < parmArray.size()) {
			c1 = ((Character) parmArray.elementAt(i++)).charValue();
			propname = (String) parmArray.elementAt(i++);
			switch (c1) {
			case 'v':
				verbose = true;
				break;
			case 'p':
				propfile = propname;
				propfile = util.setPath(propfile);
				// separatePath fills util.filePath and util.fileName, which are read right after.
				util.separatePath(propfile);
				String fpath = util.filePath;
				String fname = util.fileName;
				File fdes = new File(propfile);
				// When a missing seim_dd.properties is requested, it and, if missing, alias.lst
				// and send_cli.properties are copied from templates in a templates folder beside
				// it.
				if (!fdes.isFile() && fname.equals("seim_dd.properties")) {
					String source = util.setPath(fpath + "templates/") + "seim_dd.template";
					util.copyFile(source, propfile);
					File test = new File(fpath + "alias.lst");
					if (!test.isFile()) {
						source = util.setPath(fpath + "templates/") + "alias.template";
						util.copyFile(source, fpath + "alias.lst");
					}
					test = new File(fpath + "send_cli.properties");
					if (!test.isFile()) {
						source = util.setPath(fpath + "templates/") + "send_cli.template";
						util.copyFile(source, fpath + "send_cli.properties");
					}
				}
				if (!props.openPropFile(propfile, "")) {
					if (createdMt)
						iMt.end();
					return false;
				}
				base = util.getParentPath(propfile);
				istopSem = true;
				// The semaphore path is the properties file's parent plus "sc", and base is the
				// parent of that parent.
				sempath = base + "sc";
				base = util.getParentPath(base);
				try {
					Vector ps = props.setPairs();
					int j = 0;
					while (j < ps.size()) {
						String[] tmp1 = (new Copy()).arrayCopy((String[]) ps.elementAt(j++));
						// Each pair is name then value; send_dir and class use only the first
						// '^'-separated field, while args keeps every field.
						if (tmp1[0].equals("send_dir")) {
							String[] st = util.stringToArray(tmp1[1], '^', 1, true);
							if (st[0].length() > 0) {
								dropdir = st[0];
								tX.text("dropdir:" + dropdir, true, null);
							}
						}
						if (tmp1[0].equals("class")) {
							String[] st = util.stringToArray(tmp1[1], '^', 1, true);
							if (st[0].equalsIgnoreCase("cmd")) {
								tX.text("cmd class", true, null);
								cmd = true;
							}
							if (st[0].equalsIgnoreCase("send")) {
								tX.text("send class", true, null);
								send = true;
							}
						}
						if (tmp1[0].equals("args")) {
							tX.text("arg1:" + tmp1[1], true, null);
							cargs = (new Copy()).arrayCopy(util.stringToArray(tmp1[1], '^', 1, true));
						}
					}
				} catch (Exception e) {
				}
				props.closePropFile();
				break;
			}
		}
		// Needs cmd, or send with args; a cmd class without args is accepted. cmd and send are set
		// only while reading a -p file, so the else branch always runs with istopSem true.
		if (!cmd && (!send || cargs == null)) {
			tX.text("usage: -p{properties file}, contains class=cmd/send args=class args send_dir=directory", true, null);
		} else {
			Sem sem = new Sem();
			if (istopSem) {
				sem.startSem(sempath, iMt, 1);
			}
			int itime = 0;
			// Waits while the semaphore reports sleep: 100 ms, then up to 59 sleeps of 2 s (itime
			// 1 to 59), about 118 s in all, before going on to the isSem check.
			if (istopSem && sem.isSleep()) {
				try {
					Thread.sleep(100);
					boolean flag = true;
					while (flag && sem.isSleep()) {
						itime++;
						if (itime < 60)
							Thread.sleep(2000);
						else
							flag = false;
					}
				} catch (Exception e) {
				}
			}
			boolean tflag = true;
			if (istopSem)
				tflag = sem.isSem();
			if (tflag)
				val = true;
		}
		// Success calls setFw with fixed arguments; failure ends iMt only if this call created it.
		if (val) {
			new Io().setFw(2181, "tcp", "");
		} else {
			if (createdMt)
				iMt.end();
		}
		return val;
	}

	/**
	 * Runs the window actions queued through WindowTask: kind 2 shows the Messages dialog, 3
	 * disposes it, 4 copies the messages for saving, 5 asks where to save them, and other kinds do
	 * nothing.
	 */
	public void vWindow(int kind, String text) {
		String s;
		switch (kind) {
		case 2:
			this.getJDialog2().show();
			break;
		case 3:
			this.getJDialog2().dispose();
			break;
		case 4:
			// Copies every current message into selv, then clears selrun so the waiting
			// saveMessages goes on to kind 5.
			int idx = 0;
			Object[] os = resultList2.toArray();
			for (idx = 0; idx < os.length; idx++) {
				s = (String) os[idx];
				selv.addElement(s);
			}
			selrun = false;
			break;
		case 5:
			// The chooser starts in a fixed folder that is created if missing, and it accepts
			// files or directories as the target.
			String tmp = iUtil.mkdirs(iUtil.setPath("/Eforward/train_msg/"));
			JFileChooser fc = new JFileChooser(tmp);
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			int v = fc.showSaveDialog(ivjJFrame1);
			if (v == JFileChooser.APPROVE_OPTION) {
				File f1 = fc.getSelectedFile();
				String fname = f1.getAbsolutePath();
				// The chosen path goes through iUtil.mkpath before writeInputFile writes the
				// collected lines there.
				fname = iUtil.mkpath(fname);
				iO.writeInputFile(fname, selv);
			}
			// selv is reset whether or not the user approved, so a cancelled save drops the
			// collected lines.
			selv = new Vector();
			break;
		default:
			break;
		}
	}
}
