package brinevik.bin.cli;

/**
* Starts the EDI message viewer.
*/

public class ViewEdi { 

/**
 * Any startup failure is dropped without a message.
 */
public static void main(String args[]) {
  try {
    new View();
  } catch (Throwable exception) {}
}
}
