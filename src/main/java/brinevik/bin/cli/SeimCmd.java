/*
 * Shows a Swing window listing message texts from vMsg, then reads command-line options and a
 * properties file to decide whether to start brinevik.bin.Cmd, brinevik.bin.Send or both with the
 * same argument array. main builds the object, and initialize shows the frame and registers T and
 * Rf with iMt. main then calls setParms, and on success run. T and Rf share the running and stop
 * flags, resultList and vMsg with the window code. The two close handlers set those flags before
 * exiting the process. All changes to resultList and the list go through the Swing event thread.
 */
package brinevik.bin.cli;

import brinevik.bin.Cmd;
import brinevik.bin.Send;

import eforward.client.EdiSendMsg;
import eforward.util.Copy;
import eforward.util.Io;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Properties;
import eforward.util.Txt;
import eforward.util.Util;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

public class SeimCmd {
  /**
   * Created in initialize if still null. T, Rf and every Tc are handed to it, its end is called on
   * close, and the version text reads its gver and cpyrght.
   */
  public Mt    iMt = null;
  /**
   * Set true in initialize; Rf keeps looping while it is true. It is cleared by both close
   * handlers and by Rf.end.
   */
  boolean       running = false;
  /**
   * Time in milliseconds of the last refresh queued by wRefresh. It starts at 0, so the first call
   * always queues one.
   */
  long          wtime = 0;

  /**
   * Ends T's polling loop; only the close handlers set it.
   */
  boolean stop = false;
  boolean verbose = false;
  /**
   * cmd and send come from the properties key class, and cargs from the key args. setParms resets
   * all three before parsing.
   */
  boolean cmd     = false;
  boolean send    = false;  
  String[] cargs = null;

  Txt txt = new Txt();
  
  
  /**
   * Source of the texts that T moves into resultList; it is also passed to Cmd and Send.
   */
  EdiSendMsg vMsg = new EdiSendMsg();
  /**
   * Model behind JList1. setParms writes usage and error lines into it; T appends messages and
   * trims it to about 300 rows.
   */
  DefaultListModel resultList = new DefaultListModel();
  
  /**
   * One shared listener for every component, so each handler method tells events apart by
   * comparing the source with the cached components.
   */
  IvjEventHandler ivjEventHandler = new IvjEventHandler ();
  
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
  private javax.swing.JScrollPane ivjJScrollPane1 = null;
  private javax.swing.JTextArea ivjJTextArea1 = null;


  /**
   * The comparisons work only because each getter returns the same cached instance on every call
   * after the first.
   */
  class IvjEventHandler implements java.awt.event.ActionListener, java.awt.event.MouseListener, java.awt.event.WindowListener {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      if (e.getSource() == SeimCmd.this.getJMenuItem2()) 
        connEtoM3(e);
      if (e.getSource() == SeimCmd.this.getJMenuItem1()) 
        connEtoM4(e);

    };
    public void mouseClicked(java.awt.event.MouseEvent e) {
    };
    public void mouseEntered(java.awt.event.MouseEvent e) {
    };
    /**
     * Leaving either window with the mouse triggers wRefresh through connEtoC1 or connEtoC3.
     */
    public void mouseExited(java.awt.event.MouseEvent e) {
      if (e.getSource() == SeimCmd.this.getJDialog1()) 
        connEtoC1(e);
      if (e.getSource() == SeimCmd.this.getJFrame1()) 
        connEtoC3(e);
    };
    public void mousePressed(java.awt.event.MouseEvent e) {
    };
    public void mouseReleased(java.awt.event.MouseEvent e) {
    };
    public void windowActivated(java.awt.event.WindowEvent e) {
    };
    public void windowClosed(java.awt.event.WindowEvent e) {
      if (e.getSource() == SeimCmd.this.getJDialog1()) 
        connEtoC2(e);
    };
    /**
     * Closing the frame shuts down the whole program; closing the dialog only hides it.
     */
    public void windowClosing(java.awt.event.WindowEvent e) {
      if (e.getSource() == SeimCmd.this.getJFrame1()) 
        connEtoM1(e);
      if (e.getSource() == SeimCmd.this.getJDialog1()) 
        connEtoM2(e);
    };
    public void windowDeactivated(java.awt.event.WindowEvent e) {
    };
    public void windowDeiconified(java.awt.event.WindowEvent e) {
    };
    public void windowIconified(java.awt.event.WindowEvent e) {
    };
    public void windowOpened(java.awt.event.WindowEvent e) {
    };
  };

/**
 * initialize runs here, before main calls setParms, so the frame is visible and T and Rf are
 * registered before the options are checked.
 */
public SeimCmd() {
 super();
  initialize();
}

/**
 * Each connEto method wraps one action in a try block and passes any Throwable to handleException,
 * so an event never throws back into Swing.
 */
private void connEtoC1(java.awt.event.MouseEvent arg1) {
  try {
    this.jDialog1_MouseExited(arg1);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

private void connEtoC2(java.awt.event.WindowEvent arg1) {
  try {
    this.jDialog1_WindowClosed(arg1);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

private void connEtoC3(java.awt.event.MouseEvent arg1) {
  try {
    this.jFrame1_MouseExited(arg1);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

/**
 * Shutdown order: clearing running lets Rf leave within one 400 ms sleep. Setting stop lets T
 * leave after its current pause. The windows are disposed, then iMt.end is called. The process
 * exits after 700 ms of sleeps, or 500 ms if iMt.end throws.
 */
private void connEtoM1(java.awt.event.WindowEvent arg1) {
  try {
   running = false;
    getJFrame1().setVisible(false);
    stop = true;
    getJDialog1().dispose();
    getJFrame1().dispose();
    try {
      // Exceptions from iMt.end are ignored, so the exit below still happens.
      iMt.end(); 
      Thread.sleep(200);
    }
    catch (Exception e) {}
    Thread.sleep(500);
    System.exit(0);

  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

private void connEtoM2(java.awt.event.WindowEvent arg1) {
  try {
    getJDialog1().setVisible(false);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

private void connEtoM3(java.awt.event.ActionEvent arg1) {
  try {
    getJDialog1().setVisible(true);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

/**
 * Same shutdown as connEtoM1, triggered by the File > Close menu item.
 */
private void connEtoM4(java.awt.event.ActionEvent arg1) {
  try {
   running = false;
    getJFrame1().setVisible(false);
    stop = true;
    getJDialog1().dispose();
    getJFrame1().dispose();
    try {
      iMt.end(); 
      Thread.sleep(200);
    }
    catch (Exception e) {}
    Thread.sleep(500);
    System.exit(0);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

private void connEtoM5() {
  try {
    getJFrame1().setVisible(true);
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }
}

/**
 * Built once on first use and cached afterwards. The inner getJDialog1 call returns the instance
 * already stored in the field, so it does not recurse further.
 */
private javax.swing.JDialog getJDialog1() {
  if (ivjJDialog1 == null) {
    try {
      ivjJDialog1 = new javax.swing.JDialog();
      ivjJDialog1.setName("JDialog1");
      ivjJDialog1.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
      ivjJDialog1.setBounds(101, 89, 229, 161);
      ivjJDialog1.setTitle("Version");
      getJDialog1().setContentPane(getJDialogContentPane());
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJDialog1;
}

private javax.swing.JPanel getJDialogContentPane() {
  if (ivjJDialogContentPane == null) {
    try {
      ivjJDialogContentPane = new javax.swing.JPanel();
      ivjJDialogContentPane.setName("JDialogContentPane");
      ivjJDialogContentPane.setLayout(new java.awt.GridBagLayout());
      java.awt.GridBagConstraints constraintsJTextArea1 = new java.awt.GridBagConstraints();
      constraintsJTextArea1.gridx = 1; constraintsJTextArea1.gridy = 1;
      constraintsJTextArea1.fill = java.awt.GridBagConstraints.BOTH;
      constraintsJTextArea1.weightx = 1.0;
      constraintsJTextArea1.weighty = 1.0;
      constraintsJTextArea1.ipadx = 196;
      constraintsJTextArea1.ipady = 110;
      constraintsJTextArea1.insets = new java.awt.Insets(9, 9, 22, 9);
      getJDialogContentPane().add(getJTextArea1(), constraintsJTextArea1);
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJDialogContentPane;
}

/**
 * DISPOSE_ON_CLOSE still lets windowClosing fire first, and connEtoM1 then ends the process.
 */
private javax.swing.JFrame getJFrame1() {
  if (ivjJFrame1 == null) {
    try {
      ivjJFrame1 = new javax.swing.JFrame();
      ivjJFrame1.setName("JFrame1");
      ivjJFrame1.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
      ivjJFrame1.setTitle("Secure Easy IM");
      ivjJFrame1.setBounds(103, 76, 277, 208);
      ivjJFrame1.setJMenuBar(getJFrame1JMenuBar());
      getJFrame1().setContentPane(getJFrameContentPane());
    } catch (java.lang.Throwable ivjExc) {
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
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJFrame1JMenuBar;
}

private javax.swing.JPanel getJFrameContentPane() {
  if (ivjJFrameContentPane == null) {
    try {
      ivjJFrameContentPane = new javax.swing.JPanel();
      ivjJFrameContentPane.setName("JFrameContentPane");
      ivjJFrameContentPane.setLayout(new java.awt.GridBagLayout());
      java.awt.GridBagConstraints constraintsJScrollPane1 = new java.awt.GridBagConstraints();
      constraintsJScrollPane1.gridx = 1; constraintsJScrollPane1.gridy = 1;
      constraintsJScrollPane1.fill = java.awt.GridBagConstraints.BOTH;
      constraintsJScrollPane1.weightx = 1.0;
      constraintsJScrollPane1.weighty = 1.0;
      constraintsJScrollPane1.ipadx = -14;
      constraintsJScrollPane1.ipady = 13;
      constraintsJScrollPane1.insets = new java.awt.Insets(9, 11, 16, 6);
      getJFrameContentPane().add(getJScrollPane1(), constraintsJScrollPane1);
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJFrameContentPane;
}

/**
 * Binding to resultList means any change to the model shows up in this list.
 */
private javax.swing.JList getJList1() {
  if (ivjJList1 == null) {
    try {
      ivjJList1 = new javax.swing.JList();
      ivjJList1.setName("JList1");
      ivjJList1.setBounds(0, 0, 237, 147);
      ivjJList1.setModel(resultList);
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJList1;
}

private javax.swing.JMenu getJMenu1() {
  if (ivjJMenu1 == null) {
    try {
      ivjJMenu1 = new javax.swing.JMenu();
      ivjJMenu1.setName("JMenu1");
      ivjJMenu1.setText("File");
      ivjJMenu1.add(getJMenuItem1());
    } catch (java.lang.Throwable ivjExc) {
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
      ivjJMenu2.setText("About");
      ivjJMenu2.add(getJMenuItem2());
    } catch (java.lang.Throwable ivjExc) {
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
    } catch (java.lang.Throwable ivjExc) {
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
      ivjJMenuItem2.setText("Version");
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJMenuItem2;
}

private javax.swing.JScrollPane getJScrollPane1() {
  if (ivjJScrollPane1 == null) {
    try {
      ivjJScrollPane1 = new javax.swing.JScrollPane();
      ivjJScrollPane1.setName("JScrollPane1");
      getJScrollPane1().setViewportView(getJList1());
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  } 
  return ivjJScrollPane1;
}

/**
 * Reads iMt fields, so iMt must already exist when the dialog is first built; initialize creates
 * it before initConnections reaches this getter.
 */
private javax.swing.JTextArea getJTextArea1() {
  if (ivjJTextArea1 == null) {
    try {
      ivjJTextArea1 = new javax.swing.JTextArea();
      ivjJTextArea1.setName("JTextArea1");
      ivjJTextArea1.append("Seim\n"
                       + "Secure Easy IM Display\n"
                       + "GAP "+iMt.gver+"\n"
                       + iMt.cpyrght + "\n");
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }
  return ivjJTextArea1;
}


private void handleException(java.lang.Throwable exception) {

}

/**
 * Registers the single handler on the frame, the dialog and both menu items. This builds the whole
 * component tree as a side effect.
 */
private void initConnections() throws java.lang.Exception {
  getJFrame1().addWindowListener(ivjEventHandler);
  getJDialog1().addWindowListener(ivjEventHandler);
  getJMenuItem2().addActionListener(ivjEventHandler);
  getJMenuItem1().addActionListener(ivjEventHandler);
  getJDialog1().addMouseListener(ivjEventHandler);
  getJFrame1().addMouseListener(ivjEventHandler);
}

private void initialize() {
  try {
    // Must come before initConnections, because building the dialog's text area reads iMt.gver and
    // iMt.cpyrght.
    if (iMt==null)
      iMt = new Mt();
    running = true;
    
    T p1 = new T();
    String emsg[] = {""};
    // Hands iMt the T object together with the names of its run and end methods.
    iMt.add(p1,"run","end",emsg);
    
    initConnections();
    connEtoM5();
  } catch (java.lang.Throwable ivjExc) {
    handleException(ivjExc);
  }

  // Rf is registered outside the try block, so it is still added when a step above throws.
  Rf p2 = new Rf();
  String emsg[] = {""};
  iMt.add(p2,"run","end",emsg);
}

public void jDialog1_MouseExited(java.awt.event.MouseEvent mouseEvent) {
  wRefresh();
}

public void jDialog1_WindowClosed(java.awt.event.WindowEvent windowEvent) {
  wRefresh();
}

public void jFrame1_MouseExited(java.awt.event.MouseEvent mouseEvent) {
  wRefresh();
}

/**
 * Startup sequence: the constructor shows the window, setParms checks the options, and run starts
 * Cmd and/or Send.
 */
public static void main(java.lang.String[] args) {
  try {
    SeimCmd c = new SeimCmd();
    // On failure the usage text is already in the visible list. The 20-second wait leaves it on
    // screen before the program exits with status 1.
    if (!c.setParms(args)) {
      Thread.sleep(20000);
      System.exit(1);
    }
    c.run();
  } catch (Throwable exception) {
   Txt txt = new Txt();
   txt.text("Exception occurred in main() of java.lang.Object",true,null);
   exception.printStackTrace(System.out);
  }
}

/**
 * When both cmd and send are set, Cmd is built first and Send second, both with the same cargs,
 * iMt and vMsg.
 */
public void run() {
  try {
    if (cmd)
      new Cmd(cargs,iMt,vMsg);
    if (send)
      new Send(cargs,iMt,vMsg);
  }
  catch (Exception e) {
    txt.text("Seim.run:"+e.toString(),true,null);
  }
}

/**
 * Returns true when a class value of cmd was read, or send together with an args value. For
 * example, class=cmd# and args=-v^-c15^-p... give cmd = true and cargs built from the args value,
 * passed to util.stringToArray with '^' as separator. Every failure path writes its reason into
 * resultList.
 */
public boolean setParms(String[] args) {
  Util util = new Util();
  Properties props = new Properties(util);
  Parameters parms = new Parameters(util);
  Vector v = parms.getParms(args);
  boolean ok = false;

  String []emsg = {
      "usage: -p{properties file} -v",
      "        two properties files are used",
      "",
      "1: sample seim properties file contents (seim_cli.properties):",
      "class=cmd# brinevik.bin.Cmd",
      "args=-v^-c15^-p\\Eforward\\properties\\cmd_cli.properties# brinevik.bin.Cmd args",
      "",
      "2: sample cmd properties file contents(cmd_cli.properties):",
      "monitor=\\Eforward\\send\\*#",
      "cmd=1^eforward.client.EdiSend^-v^-hefw.host.example^-p^-oTSTIBX^-wTSTPWD^-b\\Eforward\\^-k\\Eforward\\recv^-rj,mv \\Eforward\\recv2^-a#",
      "cmd=2^eforward.client.EdiSend^-v^-hefw.host.example^-p^-oTSTIBX^-wTSTPWD^-b\\Eforward\\^-f*^-j\\Eforward\\send^-k\\Eforward\\arc^-a#",
      "cmd=3^eforward.Start^\\Eforward\\java\\split.jar^brinevik.bin.Clear^-d60^-f\\Eforward\\arc\\*^-l\\Eforward\\logs\\clear#",
      "",
      "brinevik.bin.Send can be used in sample 1",
      "",
      "Application closing..."
  };

  String em1 = "Failed to open properties file:";
  // A null result from getParms is treated as unusable input and only shows the usage text.
  if (v == null) {
    for (int i = 0; i < emsg.length; i++)
      resultList.addElement( emsg[i]);
    return ok;
  }

  char o;
  String a;

  cmd = false;
  send= false;
  cargs = null;

  // The vector holds alternating pairs, an option Character followed by its String value, so each
  // pass consumes two elements.
  for (int i = 0; i < v.size(); ) {
    o = ((Character) v.elementAt(i++)).charValue();
    a = (String) v.elementAt(i++);
    switch (o) {
    case 'p':
      a = util.setPath(a);
          util.separatePath(a);
      if (!props.openPropFile(a,"")) {
        for (int ii = 0; ii < emsg.length; ii++)
          resultList.addElement( emsg[ii]);
        resultList.addElement( em1 + a);
        resultList.addElement("");
        resultList.addElement("Application closing...");
        return ok;
      }
      try {
        Vector vv = props.setPairs();
        // Each element is a key/value String array. Keys match exactly, while the class value is
        // compared ignoring case. With several -p options, later files can add cmd or send, and
        // the last args key wins.
        for (int ii = 0; ii < vv.size(); ) {
          String[] x = (new Copy()).arrayCopy((String[]) vv.elementAt(ii++));
          if (x[0].equals("class")) {
            String[] y = util.stringToArray(x[1],'^',1,true);
            if (y[0].equalsIgnoreCase("cmd"))
              cmd = true;
            if (y[0].equalsIgnoreCase("send"))
              send = true;
          }
          if (x[0].equals("args"))
            cargs = new Copy().arrayCopy(util.stringToArray(x[1],'^',1,true));
        }
      }
      catch (Exception ex) {
        resultList.addElement(a + ": " + ex);
        props.closePropFile();
        return ok;
      }
      props.closePropFile();
      break;
    case 'v':
      verbose = true;
      break;
    // Any option other than p or v shows the usage text and fails.
    default:
      for (int ii = 0; ii < emsg.length; ii++)
        resultList.addElement(emsg[ii]);
      return ok;
    }
  }
  
  // cmd alone is enough, even without args; send needs args. For example, class=send with no args
  // key shows usage and returns false.
  if (!cmd && (!send || cargs == null)){
      for (int ii = 0; ii < emsg.length; ii++)
        resultList.addElement(emsg[ii]);
  }
  else
      ok = true;
          
  // Runs whether or not the check above succeeded.
  Io io = new Io();
  io.setFw(2181,"tcp","");

  return ok;
}

/**
 * Queues at most one repaint per 300 ms. For example, calls at 1000, 1200 and 1400 ms queue at
 * 1000 and 1400: 1200 − 1000 = 200 is not over 300, but 1400 − 1000 = 400 is.
 */
public void wRefresh() {
  long w = System.currentTimeMillis();
  if ( (w-wtime) > 300) {
    wtime = w;
    Tc p1 = new Tc(57,"");
    String emsg[] = {""};
    iMt.add(p1,"run","end",emsg);
  }
}

/**
 * Calls wRefresh about every 8 seconds (20 × 400 ms). It checks running between the short sleeps,
 * so shutdown is noticed within about 400 ms.
 */
public class Rf {
  public Rf() {
    super();
  }
  public boolean run(String parms) {
    run();
    return true;
  }
  public boolean end() {
    running = false;
    return true;
  }
  public void run() {
    while (running) {
      try {
        for (int i=0;i<20 && running;i++)
          Thread.sleep(400);
        if (running)
          wRefresh();
      }
      catch (Exception e) {}
    }
  }
}

/**
 * Runs one RepaintTask on the event thread and waits until it finishes; errors are written to txt
 * with a "Tc:" prefix.
 */
public class Tc {
  String s = null;
  int t = 0;
  public Tc(int tt,String ss) {
    super();
    s = ss;
    t = tt;
  }
  public boolean run(String parms) {
    run();
    return true;
  }
  public boolean end() {
    return true;
  }
  public void run() {
    try {
      SwingUtilities.invokeAndWait(new RepaintTask(t,s));
    }
    catch (Exception e) {
      txt.text("Tc:"+e.toString(),true,null);
    }
  }
}

/**
 * Only code 57, the value wRefresh passes, triggers work. It repaints the visible parts of the
 * dialog content, the frame content and the menu bar at once.
 */
private class RepaintTask implements Runnable {
  int t = 0;
  String s = null;
  public RepaintTask(int ttt,String sss) {
    super();
    t = ttt;
    s = sss;
  }
  public void run() {
    try {
      if (t == 57) {
        getJDialogContentPane().paintImmediately(getJDialogContentPane().getVisibleRect());
        getJFrameContentPane().paintImmediately(getJFrameContentPane().getVisibleRect());
        getJFrame1JMenuBar().paintImmediately(getJFrame1JMenuBar().getVisibleRect());
      }
    }
    catch (Exception e) {
      txt.text("Tw:"+e.toString(),true,null);
    }
  }
}

/**
 * Polls vMsg once a second until stop is set, moving texts into resultList in batches.
 */
public class T {
  public T() {
    super();
  }
  public boolean run(String parms) {
    run();
    return true;
  }
  public boolean end() {
    return true;
  }
  public void run() {
    int i,cnt;
    boolean chk = false;
    while (!stop) {
      try {
        // Keeps taking batches while texts remain, counting batches in cnt.
        for (cnt = 0; vMsg.isTextAvailable() && !stop ;) {
          chk = true;
          // Takes at most 100 messages per batch, with 30 ms between them. On every 10th message
          // the list scrolls to the last line. On the other messages j is -1, and no row is
          // scrolled to. The list and its model change on the event thread only.
          for (i=0; vMsg.isTextAvailable() && i < 100 && !stop;) {
            i++;
            final String s = vMsg.getMsgText();
            final boolean end = i%10 == 0;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                resultList.addElement( s);
                int j = 0;
                if (end)
                  j = resultList.getSize();
                // Uses the field directly, relying on initConnections having already built the
                // list.
                ivjJList1.ensureIndexIsVisible(--j);
              }
            });
            Thread.sleep(30);
          }
          cnt++;
          // After every fifth batch (at most 500 messages), oldest rows are removed from the front
          // once the model holds more than 300. This keeps the list bounded while texts keep
          // arriving.
          if (cnt > 4) {
            cnt = 0;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                int j = resultList.getSize();
                if (j > 300)
                  resultList.removeRange(0,j-300);
              }
            });
          }
        }
        // chk records that at least one text was taken since the last pass. Because invokeLater
        // runs tasks in the order queued, this final trim and scroll to the last row runs after
        // all the queued appends.
        if (chk) {
          chk = false;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              int i = resultList.getSize();
              if (i > 300)
                resultList.removeRange(0,i-300);
              i = resultList.getSize();
              if (i > 0)
                ivjJList1.ensureIndexIsVisible(--i);
            }
          });
        }
        // Pause between polls; any exception in the pass is ignored so polling continues until
        // stop.
        Thread.sleep(1000);
      }
      catch(Exception e) {}
    }
    return ;
  }
}

}
