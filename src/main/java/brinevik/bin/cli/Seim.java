package brinevik.bin.cli;

import brinevik.bin.extra.Seims;

/**
  Command-line entry point: runs Seims with the given arguments,
  exiting with status 1 when they are not accepted.
 **/
public class Seim
{

   public static void main(String[]args)
   {
     Seims s = new Seims(args);
     if(!s.good) System.exit(1);
     s.run();
   }

} // Seim
