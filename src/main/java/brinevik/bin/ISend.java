/*
 * Runs one EdiSend job for a Send object and blocks until it finishes. run builds the EdiSend,
 * sharing the notifier already held by send if there is one, configures the message, then waits
 * for a notifier and stores it back into send for later senders. The command array is copied on
 * construction and again when passed to runEdiSend; stopClient works only after run has set eMsg.
 */
package brinevik.bin;

import eforward.client.EdiSend;
import eforward.client.EdiSendMsg;
import eforward.util.Copy;
import eforward.util.Mt;

/**
 *  Run edisend in single thread
 */

public class ISend
{

   Mt  iMt    = null;
   String[]    cmd   = null;
   public EdiSendMsg  eMsg  = null;
   Send     send  = null;

   // create class
   public ISend(String[] str,Send snd,Mt mt)
   {
     cmd   = (new Copy()).arrayCopy(str);
     send  = snd;
     iMt   = mt;
   }

   public void clear()
   {
     iMt      = null;
     cmd      = null;
     eMsg     = null;
     send     = null;
   }

   public boolean end() { return true; }

   public void run()
   {
     EdiSend eSend = null;
     // Reuses the notifier another sender already obtained, if any.
     if (send.eNotify==null)
     {
       eSend = new EdiSend(false,iMt);
     }
     else
     {
       eSend = new EdiSend(false,send.eNotify,iMt);
     }

     eMsg = eSend.getMsg();
     eMsg.setPlrate(3);
     eMsg.setAssured(false);
     eMsg.setSndCli(true);

     // Polls up to 10 times, 4 s apart (up to 40 s), and stores the first non-null notifier in
     // send.
     for (int ij=0; ij<10; ij++ )
     {
       try { Thread.sleep(4000L);  } catch (Exception e) {}
       send.eNotify = (eMsg.getNotify());
       if (send.eNotify!=null) break;
     }

     eSend.runEdiSend((new Copy()).arrayCopy(cmd));

     try
     {
       // Blocks until the message reports it is no longer running.
       Thread.sleep(100L);
       while (eMsg.isRunning)   Thread.sleep(500L);
     } catch (Exception e) {}
   }

  /**
   * run program
   */
   public boolean run(String prm)
   {
     run();
     return true;
   }


    public void stopClient()
    {
      // eMsg is set only by run, so run must have started first.
      eMsg.setStopEdiSend();
    }
}
