package brinevik.bin.cli;

import eforward.util.Rfile;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;

//*********************************
class PrintPainter implements Printable {
//*********************************

  private RandomAccessFile raf = null;
  private String fileName;
  private String title;
  private boolean wrap = false;
  private Font fnt = null;

  private int rememberedPageIndex = -1;
  private long rememberedFilePointer = -1;
  private boolean rememberedEOF = false;
  /**
   * Holds the font size in points, the gap below the title, and the most characters per line; the
   * defaults match the 12-point case.
   */
  int[] pratr = { 12,   24,     60}; // font, linesize, printchars


  public PrintPainter(String file, String title, boolean wrap, String prfont) {
     fileName = file;
     this.title = title;
     this.wrap = wrap;
     // Any size other than 6, 8, 10 or 14 falls back to 12 point. Characters per line shrink as
     // the font grows, for example 75 at 10 point.
     if(prfont.equals("6")){
        fnt = new Font("Courier", Font.PLAIN, 6);
	pratr[0] = 6;
	pratr[1] = 12;
	pratr[2] = 120;
     }else if(prfont.equals("8")){
        fnt = new Font("Courier", Font.PLAIN, 8);
	pratr[0] = 8;
	pratr[1] = 16;
	pratr[2] = 90;
     }else if(prfont.equals("10")){
        fnt = new Font("Courier", Font.PLAIN, 10);
	pratr[0] = 10;
	pratr[1] = 20;
	pratr[2] = 75;
     }else if(prfont.equals("14")){
        fnt = new Font("Courier", Font.PLAIN, 14);
	pratr[0] = 14;
	pratr[1] = 28;
	pratr[2] = 52;
     }else {
        fnt = new Font("Courier", Font.PLAIN, 12);
	pratr[0] = 12;
	pratr[1] = 24;
	pratr[2] = 60;
     }
  }

  //*********************************************************
  @Override
  public int print(Graphics g, PageFormat pf, int pageIndex)
                                             throws PrinterException {
  //*********************************************************
    // The field itself is shortened, so every later page gets the same cut title.
    if(title.length() > pratr[2]) title = title.substring(0,pratr[2]);
    try{
      try{
            if(raf == null){
                try{
                   raf = new Rfile().getRaf(fileName, false);
                } catch (Exception e){
                   // A file that cannot be opened counts as ended, so the first page request
                   // returns no page.
                   rememberedEOF = true;
                }
            }

        // A page range may start past the first page: the pages before it are drawn into an empty
        // clip, so the file is read up to the page asked for.
        if(pageIndex > rememberedPageIndex + 1 && !rememberedEOF){
            Graphics ng = g.create();
            ng.setClip(0,0,0,0);
            print(ng, pf, pageIndex - 1);
            ng.dispose();
        }

        int col, row;
        // The same pageIndex may be asked for more than once. Saving the file pointer on the first
        // call lets repeat calls seek back and draw the same lines.
        if(pageIndex != rememberedPageIndex){ // usually means new page when changing
            rememberedPageIndex = pageIndex;
            if(rememberedEOF == true){
               try{ raf.length(); raf.getFD().sync();
               } catch (Exception e) {}
               try{ raf.close(); } catch (Exception e) {}
               // This ends the job once the previous page reached end of file.
               return NO_SUCH_PAGE;
            }
            rememberedFilePointer = raf.getFilePointer();
         }else{ // same page requested again: restart from its first line
            raf.seek(rememberedFilePointer);
        }

        g.setColor(Color.black);
        g.setFont(fnt);
        col = (int)pf.getImageableX();
        // drawString places text by its baseline, so the first line sits one font size below the
        // imageable top.
        row = (int)pf.getImageableY() +pratr[0];

        g.drawString(title + ", page: " + (pageIndex+1), col, row);
	row += pratr[1];

        // Drawing stops before a baseline would pass the imageable bottom.
        while(row + pratr[0] < pf.getImageableY() + pf.getImageableHeight()){
                String s = read();
                if(s == null){
                   rememberedEOF = true;
                   break;
                }
                g.drawString(s, col, row);
	        row += pratr[0];
        }

        return PAGE_EXISTS;
      } catch (Exception e) {
        try{ raf.close(); } catch (Exception e2) {}
        return NO_SUCH_PAGE;
      }
    } finally {}

}

//**********************************
  public String read(){
//**********************************
   boolean OK = false;
   // Returns one line without its \r or \n. An empty line gives "", and the method returns null
   // only when nothing was left to read.
   // The bytes of the line are decoded together, so a character of several bytes stays whole.
   ByteArrayOutputStream str = new ByteArrayOutputStream();
   boolean pending = true;
   long len = 0L;
   int cnt = 0;
   try{
      len = raf.length();
      while(pending){
         if(raf.getFilePointer() < len){
            OK = true;
            byte[] b = new byte[1];
                   b[0] = raf.readByte();
                   if(b[0] == '\n')pending=false;
                   else if(b[0] == '\r');
                   else {
			str.write(b[0]);
			cnt++;
		   }
         }else{
             pending = false;
         }
         if(wrap){
            // The line is cut once cnt passes the limit, for example after 76 characters at 75.
            // The remaining characters start the next line.
            if(cnt > pratr[2]) pending = false;
         }

      }
   } catch (Exception e) {}
   if(!OK) return null;
   return str.toString();
  } // read

} // PrintPainter
