package eforward.util;

/**
 * A control-number reader for one file format. buf is the path of the file to read.
 */
public interface Ctrl
{
  /** The control number of the file, or "" when unknown. */
  String getCtrl(String buf);

  /** {control number, second name}; never null, "" for what is unknown. */
  String[] getCtrlName(String buf);
}
