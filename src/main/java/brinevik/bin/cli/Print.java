/*
 * Prints a text file named on the command line, with arguments for the file, a title, an optional
 * "wrap" flag and a font size (default "10"). Once the user confirms the print dialog, it sets up
 * a portrait letter-size page with fixed margins, lets PrintPainter draw the pages, and reports
 * print errors on standard output.
 */
package brinevik.bin.cli;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

public class Print {

   boolean wrap = false;
   String file, title = "";
   String prfont = "10";


   //*****************************************
   public Print(String[]args){
   //*****************************************
     file = args[0];
     // At least two arguments are needed; with fewer, this throws ArrayIndexOutOfBoundsException.
     title = args[1];
     if(args.length > 2 && args[2].equals("wrap")) wrap = true;
     if(args.length > 3){
     	prfont = args[3];
     }
     // The constructor starts printing itself, so building the object is enough.
     run();
   }

   //*****************************************
   public static void main(String[]args){
   //*****************************************
     Print p = new Print(args);
   }

  //*********************************
  public void run(){
  //*********************************

	   PrinterJob pj = PrinterJob.getPrinterJob();
	   // If the dialog is cancelled, nothing is printed.
	   if (pj.printDialog()) {
     		PageFormat pfs = new PageFormat();
     		Paper p = new Paper();
     		p.setSize(8.5*72, 11*72);
     			// 8.5 x 11   (612, 792)
                p.setImageableArea(63,45,486,702);
                        //from x,y    63,45    width  612 - 63 * 2 = 486
                        //length 792 - (45+45) = 702
     		pfs.setPaper(p);
     		pfs.setOrientation(pfs.PORTRAIT);
     		pj.setPrintable( new PrintPainter(file, title, wrap,prfont), pfs);
     		pj.setCopies(1);

     		try {
        		pj.print();
     		} catch (Exception e) {
        		System.out.println("Print " + e);
     		}

  	   }

  } // run

} // Print
