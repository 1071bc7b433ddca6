/*
 * Keeps a set of ISend clients in step with the "cmd" entries of a properties file, which is
 * re-read on every cycle of run. setup parses the command line through setParms and checks that
 * the properties file opens; run must come after it. On each cycle run starts a client for each
 * new command, stops any client whose command is gone, and relays client message text through tX.
 * The cycle ends on a stop file, on stoprun, or when the optional Sv service goes inactive. cli is
 * the shared list of running clients, and handleSCMEvent also reads it.
 */
package brinevik.bin;

import brinevik.bin.nt.SCMEvent;
import brinevik.bin.nt.SCMEventListener;
import brinevik.bin.nt.SCMEventManager;
import brinevik.bin.nt.Sv;

import eforward.client.EdiSendListenNotify;
import eforward.client.EdiSendMsg;
import eforward.util.Copy;
import eforward.util.Io;
import eforward.util.IoCap;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Plock;
import eforward.util.Properties;
import eforward.util.Sem;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.util.Vector;

public class Send
           implements SCMEventListener
{
          /**
           * Passed in by a constructor, or created by setParms when null; runmt then marks that
           * Send owns it and must end it.
           */
          Mt iMt=null;
     boolean runmt=false;
     boolean sysout=false;
     /**
      * Loop flag used when no service is set; stoprun, the stop file and a failed semaphore all
      * clear it.
      */
     boolean runit=true;
     boolean debug=false;

         /**
          * Taken from the second field of -L; when above zero, not getting the semaphore leaves
          * run idle.
          */
         int semc=0;
         /**
          * Thread count for a self-created Mt; -T sets it, with a floor of 300.
          */
         int thc=400;
      /**
       * cb holds the -c fields: host, starting sequence and -t suffix.
       */
      String iodir="",
             ionm="send",
             prop="",
             altprop="send.properties",
             stop="",
            cb[]={"","",""},
             alias_sub="",
             aliasd="";
     boolean verbose=false,
                  lk=false,
                lshr=false;
      String lshr_file="";
       /**
        * Holds pairs in order: a copied one-element command array, then the ISend running it, so
        * indexes step by two.
        */
       Vector cli=new Vector();
        Util iUtil=new Util();
         Txt tX=new Txt(true,50);
  Properties pUtil=new Properties(iUtil);
      /**
       * Once non-null, it cuts short the wait after each new client starts.
       */
      EdiSendListenNotify eNotify=null;
              Io iO=new Io();
              Plock iP=new Plock();
              /**
               * Filled by getVlock in setParms and handed back to rmVlock when run finishes.
               */
              long[] lockKey=new long[2];
public EdiSendMsg vMsg=null;

     Sv service=null;

  public Send()
  {
  }

  /**
   * Runs setup and then run on the caller's thread, so the constructor only returns once the loop
   * has ended.
   */
  public Send(String[] args,Mt imt)
  {
    iMt=imt;
    if(setup(args)==false)return;

    run();
  }

  public Send(String[] args,Mt imt, EdiSendMsg emsg)
  {
    iMt=imt;
    vMsg=emsg;
    if(setup(args)==false)return;

    run();
  }

  public void end()
  {

  }

                                      // SCMEventListener::handleSCMEvent()
  public void handleSCMEvent
  (
  SCMEvent evt)
  {
    // A stop event drains and clears every client, then waits one second and exits the process;
    // any exception exits with status 1.
    if (evt.getID() == 1)             // service stop
    {
        tX.text("Eforward Client service stopped",verbose,null);
        int sub=0;
        try
        {
        while(sub<cli.size())
        {
         sub++;
         ISend  s=(ISend)cli.elementAt(sub++);
         s.stopClient();

         while(s.eMsg!=null&&s.eMsg.isTextAvailable()==true)
           s.eMsg.getMsgText();

         s.clear();
        }

        Thread.sleep(1000);
        System.exit(0);
        }
        catch (Exception evtx)
        {
         tX.text("Send stop e:"+evtx.toString(),true,null);
         System.exit(1);
        }
    }
  }

  /**
   * iMt is null here, so setParms creates and owns the Mt.
   */
  public static void main(String[] args)
  {
    Send s=new Send();
    if(s.setup(args)==false)return;

    s.run();
  }

  /**
   * Registers for service events and starts optional output capture and semaphore. It then loops:
   * reload commands, reconcile clients, watch for up to 700 passes, pause. At the end it tears
   * everything down in a fixed order.
   */
  public void run()
  {
  int j=0;                            // set when the stop file ends the run
  String pr="",
         pn="";

  boolean run=false;
        Sem iSem=new  Sem();

   SCMEventManager
   .getInstance().addSCMEventListener(this);

  IoCap ioc=null,
        ioce=null;
                                      // -u: capture all System.out traffic to a disk
  if(sysout==true)
  {
    ioc=new IoCap();
    ioce=new IoCap();
    ioc.startOutByteArray(iodir,ionm,false,false,null,iMt);
    ioce.startOutByteArray(iodir,ionm+"e",true,false,null,iMt);
  }

  // With -L, the shared semaphore file decides whether this instance may work at all.
  if(lshr==true)
    iSem.startSem(lshr_file,iMt,semc);

  try
  {
  run=(service!=null)?service.getActive():runit;
  boolean semok=true;
  if(lshr==true)
  {
    // While the semaphore sleeps, it polls every 2 s until it wakes or run turns false.
    if(iSem.isSleep()==true)
    {
      Thread.sleep(100);
      while(iSem.isSleep()==true
      &&run==true)
      {
        Thread.sleep(2000);
        run=(service!=null)?service.getActive():runit;
      }
    }

    semok=iSem.isSem();
    // Clearing runit as well keeps a later call to run idle.
    if(semok==false&&semc>0)
    {
      runit=false;
    }
  }

  if(run==true&&runit==true&&semok==true)
  {
  Vector ncmd=new Vector();
  String[] chcmd=null,
           clcmd=null;
  ISend chcli=null;
  boolean remv=false;
  int stl=1,
      si=0,
      sn=1;

  run=(service!=null)?service.getActive():runit;
    while(run!=false)
    {
     // When the file can't be opened, ncmd keeps the previous cycle's commands.
     setCmds(ncmd);

     // Removal pass: a client survives only if its command string equals one of the new commands.
     si=0;
     while(si<cli.size())
     {
      chcmd=new Copy()
       .arrayCopy((String[])cli.elementAt(si++));
      pr=chcmd[0];
      chcli=(ISend)cli.elementAt(si++);
      remv=true;
      stl=0;
      while(stl<ncmd.size()&&remv==true)
      {
       chcmd=new Copy()
        .arrayCopy((String[])ncmd.elementAt(stl++));
        pn=chcmd[0];

        if(pr.equals(pn)==true)
        {
            remv=false;
        }
      }

      if(remv==true)
      {
         chcli.stopClient();
         iUtil.pause(10);

         while(chcli.eMsg!=null&&chcli.eMsg.isTextAvailable()==true)
             tX.text(chcli.eMsg.getMsgText(),verbose,vMsg);

         chcli.clear();
         // Two decrements drop the pair and leave si at the start of the next pair.
         cli.removeElementAt(--si);
         cli.removeElementAt(--si);
      }
     }

     // Add pass: each command with no matching client gets a new ISend, handed to iMt and recorded
     // as a pair in cli.
     si=0;
     while(si<ncmd.size())
     {
        chcmd=new Copy()
         .arrayCopy((String[])ncmd.elementAt(si++));
        
        pr=chcmd[0];
        remv=true;
        stl=0;
        while(stl<cli.size()&&remv==true)
        {clcmd=new Copy()
            .arrayCopy((String[])cli.elementAt(stl++));
         pn=clcmd[0];
         if(pr.equals(pn)==true)remv=false;
         stl++;
        }

        if(remv==true)
        {
            chcli=new ISend(chcmd,this,iMt);
            String[] rmt={""};
            iMt.add(chcli,"run","end",rmt);
            cli.addElement(new Copy().arrayCopy(chcmd));
            cli.addElement(chcli);

            // Waits at most 30 single pauses, and fewer once eNotify is set.
            stl=0;
            while(stl<30)
            {
               iUtil.pause(1);
               stl++;
               if(eNotify!=null)stl=30;
            }

            iUtil.pause(1);
        }
     }

     run=(service!=null)?service.getActive():runit;
     si=0;
     int max[]=iMt.getMax();
     // Logs when the gap between the two getMax values drops below 20.
     if((max[1]-max[0])<20)
     {
       tX.text("Mt max:"+Integer.toString(max[0])+" thc:"+Integer.toString(max[1]),verbose,vMsg);
     }

     stl=0;
     while(stl<700&&run==true)
     {
        // si counts passes; when it passes 5 (pass 6) and clients exist, it resets, so pending
        // text is drained every sixth pass.
        if(++si>5)
        {
          sn=0;
          while(sn<cli.size())
          {
             si=0;
             chcli=(ISend)cli.elementAt(++sn);

             while(chcli.eMsg!=null&&chcli.eMsg.isTextAvailable()==true)
              tX.text(chcli.eMsg.getMsgText(),verbose,vMsg);
             sn++;
          }
        }

        // Only the stop file sets j, which later makes the process exit with status 0.
        if(run==true&&iUtil.checkStop(stop,1,true)==true)
        {
           j=1;
           run=false;
           runit=false;
        }

        if(run==true)run=(service!=null)?service.getActive():runit;

        // Stops and removes every pair, so cli ends up empty before the outer loop ends.
        if(run==false)
        {
         sn=0;
         while(sn<cli.size())
         {
          chcli=(ISend)cli.elementAt(++sn);
          sn++;
          chcli.stopClient();
          chcli.clear();
          cli.removeElementAt(--sn);
          cli.removeElementAt(--sn);
         }
        }

      stl++;
     }

     if(run!=false)iUtil.pause(20);
    }
  }
  }
  catch
  (Exception e)
  {
    tX.text("Send.run "+e.toString(),verbose,vMsg);
  }

  // Teardown order: semaphore, capture, service flags, the owned Mt, then the lock.
  if(lshr==true)iSem.stopSem();

  if(sysout==true)
  {
    ioc.stopOut();
    ioce.stopOut();
  }

  if(service!=null)
  {
   service.setDone();
   service.setActive(false);
  }

  if(runmt==true)iMt.end();

  if(lk==true) iP.rmVlock(6,lockKey);

  if(j!=0)
   System.exit(0);
  }

  /**
   * Ignores s and delegates, which lets this method be called with a single string argument.
   */
  public void run(String s)
  {
    run();
  }


  /**
   * Rebuilds acmd from every "cmd" entry as one-element arrays; if the file can't be opened, acmd
   * is left untouched and the failure is logged only when it is empty.
   */
  public void setCmds(Vector acmd)
  {
   if(pUtil.openPropFile(prop,altprop)==false)
   {
     if(acmd.size()==0)
       tX.text("Failed to open Send properties file",verbose,null);

     return;
   }

   Vector was=(Vector)acmd.clone();
   acmd.setSize(0);

   try
   {
     String pn="",
            vl="",
            opt="";

     Vector cmdin=pUtil.setPairs();

    String[] chcmd=null,
             nocmd=null;

    // When seq is above 0, each rewritten command takes the next number, counting across the whole
    // call.
    int seq=iUtil.getInt(cb[1]),
        j=0,
        min=0;

    while(j<cmdin.size())
    {
     chcmd=new Copy()
      .arrayCopy((String[])cmdin.elementAt(j++));

     pn=chcmd[0];

     if(pn.equals("cmd")==false)continue;

     nocmd=new String[1];
     vl=chcmd[1];

     nocmd[0]=vl;

     // Adds a quoted alias option; for example, sub "x" and dir "y" give cmd plus ` "-Ax,y"`.
     if(aliasd.length()>0)
     {
      nocmd[0]=vl+" \"-A"+alias_sub+","+aliasd+"\"";
     }

     // Only commands whose -h first field equals the -c host are rewritten; the parsed options
     // alternate Character and String.
     if(cb[0].length()>0) // -c
     {
     // host piece
      Vector cmd=new Parameters(iUtil).getParms(nocmd);
      String opts="",
             pp="",
             sep="",
             arg="",
             quote="";
      boolean found=false,
              apnd=false;
      opt="";
      String[] ch;
      char[] cha=new char[1];
      char c;

      min=0;
      while(min<cmd.size()&&found==false)
      {
       cha=new char[1];
       c=((Character)cmd.elementAt(min++)).charValue();
       cha[0]=c;
       arg=(String)cmd.elementAt(min++);

       switch(c)
       {
        case 'h':
          found=true;
          ch=iUtil.stringToArray(arg,',',1,true);
          opt=ch[0];
        break;
       }
      }

      // Each option is written back as -<char><arg>; an arg containing a space is quoted with a
      // trailing space, so 'f' with "a b" gives `"-fa b "`.
      if(opt.equals(cb[0])==true)
      {         // cmd rebuilt with the -c sequence and -t suffix
      min=0;
      apnd=false;
      arg="";
      while(min<cmd.size())
      {
       cha=new char[1];
       c=((Character)cmd.elementAt(min++)).charValue();
       cha[0]=c;
       arg=(String)cmd.elementAt(min++);

       switch(c)
       {
        case 't':
          apnd=true;
          // With -tX,Y,Z, seq 5 and suffix "s", this yields -tX,5,s and seq becomes 6.
          ch=iUtil.stringToArray(arg,',',3,true);
          if(seq>0)ch[1]=Integer.toString(seq++);
          ch[2]=cb[2];
          arg=iUtil.appnd(ch,",");
        break;
       }

       quote="";
       if(arg.indexOf(" ")>-1)quote="\"";
       pp=" ";
       if(quote.length()==0)pp="";
       opts+=sep+quote+"-"+new String(cha)+arg+pp+quote;
       sep=" ";
      }

      // When there is no -t, it appends " -t,5,s", or " -t,,s" when seq is 0.
      if(apnd==false)
      {
       pp="";
       if(seq>0)pp=Integer.toString(seq++);
       opts+=" -t,"+pp+","+cb[2];
      }

      nocmd[0]=opts;
      }  // if(opt.equals(cb[0])==true)
     }

     acmd.addElement(new Copy()
      .arrayCopy(nocmd));

    }

    cmdin.setSize(0);
   }
   catch(Exception cmdx)
   {
    // a command that cannot be read leaves the previous list in place
    tX.text("Send properties e:"+cmdx.toString(),true,null);
    // A failure partway restores the list saved in was.
    acmd.setSize(0);
    acmd.addAll(was);
   }
   pUtil.closePropFile();

  }

  /**
   * Makes two passes: A, L and T first, so the thread count is known before Mt is created, then
   * the rest. A null parse returns true with the defaults.
   */
  public boolean setParms(String[] args)
  {
  int k=0;

  Vector parms=new Parameters(iUtil)
        .getParms(args);

  if(parms==null)
  {
   return true;
  }

  String cval="",
         tprop="",
         path="",
         pfile="";

  // Any parsed command line gives checkStop the default path "xxxx".
  stop="xxxx";
  alias_sub="";
  aliasd="";

  while(k<parms.size())
  {
    char c[]={' '};
    c[0]=((Character)parms.elementAt(k++)).charValue();
    cval=(String)parms.elementAt(k++);

    switch (c[0])
    {
      case 'A':
        String acs[]=iUtil.stringToArray(cval,',',2,true);
        alias_sub=acs[0];
        aliasd=acs[1];
      break;

      case 'L':
        String[] ang=iUtil.stringToArray(cval,',',2,true);
        ang[0]=iUtil.setPath(ang[0]);

        tprop=iUtil.setPath(ang[0]);
        iUtil.separatePath(tprop);
    
        path=iUtil.filePath;
        pfile=iUtil.fileName;

        // Semaphore sharing is switched on only when the -L file has a directory part.
        if(path.length()>0)
        {
          lshr_file=iUtil.mkdirs(path)+pfile;
          lshr=true;
        }

        semc=iUtil.getInt(ang[1]);
      break;

      case 'T':
        thc=iUtil.getInt(cval);
        if(thc<300)thc=300;
      break;
    }
  }

  boolean run=true;

  if(iMt==null)
  {
   iMt=new Mt(thc);
   runmt=true;
  }

  k=0;
  while(run==true&&k<parms.size())
  {
    char c[]={' '};
    c[0]=((Character)parms.elementAt(k++)).charValue();
    cval=(String)parms.elementAt(k++);

    switch (c[0])
    {
      case 'A':
      case 'L':
      case 'T':
      break;

      case 'S':
   service=new Sv();
   if(cval.length()>0)
    service.setPort(cval);

   // -S starts Sv on its own thread, and its active flag then controls run instead of runit.
   new Thread(service).start();
      break;

      case 'c':
        cb=iUtil.stringToArray(cval,',',3,true);  // host,sequence,-t suffix
      break;

      case 'p':
         prop=iUtil.setPath(cval);

         tprop=prop;
         iUtil.separatePath(tprop);
    
         path=iUtil.filePath;
         pfile=iUtil.fileName;

         // Creates the directories, names an empty file sndtmp.properties, and writes a
         // placeholder if it is missing, so setup's first open succeeds.
         if(path.length()>0)
         {
           prop=iUtil.mkdirs(path)+pfile;
  
           if(pfile.length()==0)pfile="sndtmp.properties";
           prop=iUtil.mkdirs(path)+pfile;

           File f=new File(prop);
           if(f.isFile()==false)
           {
   Vector v=new Vector();
   v.addElement("# place holder for actual snd properties file");
   iO.writeInputFile(prop,v);
           }
         }
      break;

      case 'u':
         sysout=true;
                                      // path
         iodir=iUtil.setPath(cval);
         iUtil.separatePath(iodir);

         iodir=iUtil.filePath;

         if(iUtil.fileName.length()>0)ionm=iUtil.fileName;
      break;

      case 'q':
        stop=iUtil.setPath(cval);
        File sf=new File(stop);
        // Deletes a stop file left from earlier, so it can't end the new run at once.
        if(sf.isFile())
         iUtil.rmFile(sf);
        
      break;

      case 'v':
        verbose=true;
        // A first field of "d" also turns on debug, which reaches Mt only when Send owns it.
        if(iUtil.stringToArray(cval,',',1,true)[0].equals("d")==true)
          debug=true;
      break;

      case 'w':
        if(iUtil.getInt(cval)>0)lk=true;
      break;

      // An unknown option prints usage, ends the owned Mt and fails setup.
      default:
        tX.text("usage: -v(verbose) [-q{stop file}] [-p{properties file}]"
              +"[-w{lock port}]",verbose,null);
        if(runmt==true)iMt.end();
        return false;
    }
  }

  if(runmt==true&&debug==true)iMt.setDebug(true);
  // Failing to get lock 6 makes setParms return false.
  if(lk==true) run=iP.getVlock(6,lockKey);

  return run;
  }

  /**
   * Returns false if parsing fails or the properties file can't be opened once.
   */
  public boolean setup(String[] args)
  {
    if(setParms(args)==false)
    {
     tX.text("Failed to read Send command line",true,null);
     return false;
    }

    if(pUtil.openPropFile(prop,altprop)==false)
    {
     tX.text("Failed first open of Send properties file",true,null);
     return false;
    }
    pUtil.closePropFile();

    return true;
  }

  /**
   * Has effect only without -S, because run otherwise follows the service's active flag.
   */
  public void stoprun()
  {
    runit=false;
  }
}
