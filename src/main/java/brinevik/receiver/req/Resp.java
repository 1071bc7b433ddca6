package brinevik.receiver.req;

import eforward.client.EdiSend;
import eforward.client.EdiSendEMsg;
import eforward.util.Copy;
import eforward.util.Util;

/**
 * <b>A response program example </b>
 * <br>Sends *.txt files through EdiSend with a fixed set of options.
 */

public class Resp
{

public Resp(String argv[], EdiSendEMsg msg)
{
	Util util = new Util();
	// The array size must match the number of options set below.
	String args[] = new String[11];
	args[0] = "-v";
	args[1] = "-hserver.example";
	args[2] = "-p";
	// The archive and send directories are created if needed, so those paths exist before EdiSend
	// runs.
	args[3] = "-k" + util.mkdirs("\\Eforward\\archive");
	args[4] = "-f*.txt";
	args[5] = "-oIBOX1";
	args[6] = "-dIBOX2";
	args[7] = "-l" + util.mkpath("\\Eforward\\logs\\sendlog");
	args[8] = "-wpassword";
	args[9] = "-a";
	args[10] = "-j" + util.mkdirs("\\Eforward\\send\\ibox2");

	// EdiSend uses the Mt taken from the message.
	new EdiSend(true,msg.getMt()).runEdiSend(new Copy().arrayCopy(args));
}

}
