package eforward.client;

/**
 * The notify object of an EdiSend. Send shares the first client's one with all later clients
 * (ISend passes it to the EdiSend constructor); no member of it is called.
 */
public class EdiSendListenNotify
{
}
