package brinevik.bin.cli;

/**
* Starts the EDI message viewer.
*/

public class ViewEdi { 

/**
 * A startup failure is shown and ends the program with status 1.
 */
public static void main(String args[]) {
  try {
    new View();
  } catch (Throwable exception) {
    System.err.println("ViewEdi " + exception);
    System.exit(1);
  }
}
}
