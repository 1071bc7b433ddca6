/*
 * Base64-decodes or Base64-encodes each file that matches a name, which may hold a '*' wildcard,
 * then files the input and output into an archive directory and a destination directory. setParms
 * must run first. It reads option/argument pairs into the fields, passes paths through
 * Util.mkdirs, and creates its own Mt when none was supplied; decode and encode then end that Mt.
 * All steps share one Util, whose separatePath results are read from its fields right after each
 * call. Decode names each output by the type number FileTypes reports, and passes on unchanged any
 * file it cannot decode or classify.
 */
package brinevik.bin;

import eforward.util.Base64;
import eforward.util.FileTypes;
import eforward.util.IoCap;
import eforward.util.Mt;
import eforward.util.Parameters;
import eforward.util.Txt;
import eforward.util.Util;

import java.io.File;
import java.util.Vector;

/**
 * Options live in instance fields, so each instance serves one setParms call followed by decode,
 * encode or both.
 */
public class Msg64 {

  Mt iMt = null;
  /**
   * Set only when setParms had to create the Mt itself, so that an Mt passed in by a caller is
   * never ended here.
   */
  boolean runmt = false;
  boolean verbose = false;
  boolean sysout = false;
  boolean dec = false;
  boolean enc = false;
  String file = "";
  String arc  = "";
  String path = "";
  String log = null;
  String iodir = "";
  String ionm = "";
  /**
   * Defaults to 4 and is replaced by the -i argument.
   */
  int sec = 4;

  Util iUtil = new Util();
  Txt  tX    = new Txt( true, 50 );

  public Msg64(){}

  /**
   * With a caller's Mt, runmt stays false and the caller remains responsible for ending it.
   */
  public Msg64( String[] iArgs, Mt iCont ){
    iMt = iCont;
    if( !setParms( iArgs ) ) return;
    if( dec ) decode();
    if( enc ) encode();
  }

  public void decode(){
    boolean ok = false;
    IoCap ioCap = null;
    IoCap capE  = null;
    if( sysout ){
      ioCap = new IoCap();
      capE = new IoCap();
      // Output is captured only while the files are processed: two captures go to iodir, and the
      // second one's name has 'e' appended.
      ioCap.startOutByteArray( iodir, ionm,     false, false,                                        null, iMt );
      capE.startOutByteArray( iodir,  ionm+'e', true,  false,                                        null, iMt );
    }
    try{
      iUtil.separatePath( file );
      String oPath   = iUtil.filePath;
      String filename = iUtil.fileName;
      if( verbose ) {
        System.out.println( "decode path: " + oPath );
        System.out.println( "decode file: " + filename );
      }
      // filename may be a wildcard pattern at this point; the loop below replaces it with each
      // matched name.
      Vector filev    = iUtil.getFiles( oPath, filename );
      if( verbose ) {
        System.out.println( "decode count: " + filev.size() );
      }
      for( int i = 0; i < filev.size(); i++ ){
        // ok is reset for each file, so one file's type never carries over to the next.
        ok   = false;
        filename = (String)filev.elementAt(i);

        String inFile  = oPath+filename;
        String outFile = inFile+"_out";
        Base64.decode( inFile, outFile );

        File bfile = new File(outFile);
        // A missing or empty decoded file means the input was not base64: the scratch output is
        // deleted, the input is copied to arc, and the original is moved unchanged to path.
        if( !bfile.isFile() || bfile.length()<=0 ){
          iUtil.rmFile( bfile ); // remove new out file
          iUtil.copyFile( oPath+filename, arc+filename );
          iUtil.renameFile( new File(oPath+filename), path+filename );
          if( verbose ) System.out.println( "file not base64: " + arc+filename );
        } else {
          // get file type of the decoded file
          FileTypes iFT = new FileTypes( outFile, filename );
          int ityp = iFT.getTypeNumber();
          System.out.println( "ityp: " + ityp );
          String typ = "";
          // Type numbers 0 and 4 share .edi, and 7 and 8 share .xml; any other number leaves ok
          // false and falls to the unknown branch.
          if( ityp==0 || ityp==4 ) {
            typ = ".edi";
            ok = true;
          }
          if( ityp==1 ) {
            typ = ".cmr";
            ok = true;
          }
          if( ityp==2 ) {
            typ = ".edf";
            ok = true;
          }
          if( ityp==7 || ityp==8 ) {
            typ = ".xml";
            System.out.println( "type: xml" );
            ok = true;
          }

          if( ok ) {
            // Dots become dashes so the type suffix is the only extension, e.g. "order.txt" with
            // type 1 becomes "order-txt.cmr".
            String outName = filename.replace('.','-');
            iUtil.copyFile( outFile, arc+outName+typ ); // copy out file to arc
            iUtil.renameFile( new File(oPath+filename), arc+filename ); // move in file to arc
            iUtil.renameFile( bfile, path+outName+typ ); // move out file to path
            if( verbose ) System.out.println( "file type is "+typ+": " + arc+filename );
          } else {
            iUtil.rmFile( bfile ); // remove new out file
            iUtil.copyFile( oPath+filename, arc+filename );
            iUtil.renameFile( new File(oPath+filename), path+filename );
            if( verbose ) System.out.println( "file is unknown: " + arc+filename );
          }
        }
      }
    } catch( Exception e ){
      System.out.println( "decode e: " + e.toString() );
    }
    if( sysout ){
      ioCap.stopOut();
      capE.stopOut();
    }
    if( runmt ) iMt.end();
  }

  public void encode(){
    IoCap ioCap = null;
    IoCap capE  = null;
    if( sysout ){
      ioCap = new IoCap();
      capE = new IoCap();
      ioCap.startOutByteArray( iodir, ionm,     false, false,                                        null, iMt );
      capE.startOutByteArray( iodir,  ionm+'e', true,  false,                                        null, iMt );
    }
    try{
      iUtil.separatePath( file );
      String oPath   = iUtil.filePath;
      String filename = iUtil.fileName;
      if( verbose ){ System.out.println("encode path: "+oPath);
                System.out.println("encode file: "+filename);}
      Vector filev    = iUtil.getFiles( oPath, filename );
      if( verbose ) System.out.println( "encode count: " + filev.size() );
      for( int i = 0; i < filev.size(); i++ ){
        filename = (String)filev.elementAt(i);

        String inFile  = oPath+filename;
        // The encoded text is written beside the input under a "_out" suffix before it is moved.
        String outFile = inFile+"_out";
        byte b[] = Base64.readBytes( new File(inFile) );
        char bc[] = Base64.encode( b );
        Base64.writeChars( new File(outFile), bc, 72 );

        // arc receives the input under its own name and the encoded copy with "_b64" added, while
        // path receives the encoded file under the original name.
        iUtil.copyFile( outFile, arc+filename+"_b64" ); // make copy of out file
        iUtil.renameFile( new File(oPath+filename), arc+filename ); // move in file to arc
        iUtil.renameFile( new File(outFile), path+filename ); // move file to path
        if( verbose ) System.out.println( "file encoded: " + arc+filename );
      }
    } catch( Exception e ){
      System.out.println( "encode e: " + e.toString() );
    }
    if( sysout ){
      ioCap.stopOut();
      capE.stopOut();
    }
    if( runmt ) iMt.end();
  }

  /**
   * No Mt is passed, so setParms creates one and marks it for ending.
   */
  public static void main( String[] iArgs ){
    Msg64 iB64 = new Msg64();
    if( !iB64.setParms( iArgs ) ) return;
    if( iB64.dec ) iB64.decode();
    if( iB64.enc ) iB64.encode();
  }

  public boolean setParms( String[] iArgs ){
    // A null result prints usage and returns false before any Mt exists, so nothing needs ending.
    Vector argv = new Parameters().getParms( iArgs );
    boolean ok = false;
    verbose = false;
    String usg = "usage Base64: "
               + "-f{file} "
               + "-k{destination path} "
               + "[-j{archive path}] "
               + "[i{delay}] \n";
    if( argv == null ){
      tX.text( usg, true, null );
      return( ok );
    }
    if( iMt == null ){
      iMt = new Mt(); // no caller supplied one
      runmt = true;
    }
    int i = 0;
    while( i < argv.size() ){
      // argv alternates option letter and argument, so each pass consumes two elements.
      char o = (Character)argv.elementAt(i++);
      String a = (String)argv.elementAt(i++);

      switch (o){
        case 'e':
          enc = true;
          break;
        case 'd':
          dec = true;
          break;
        case 'f': // file to process
                  // -f{file name}[.ext]
          file = iUtil.setPath( a );
          iUtil.separatePath(file);
          {
            String fPath = iUtil.filePath;
            String filename = iUtil.fileName;
            // A bare name with no directory part is kept as given, relative to the working
            // directory.
            if( fPath.length()>0 ) file = iUtil.mkdirs(fPath)+filename;
          }
          break;
        case 'k': // destination path
                  // -k{my path}
          path = iUtil.setPath( a );
          path = iUtil.mkdirs(path);
          break;
        case 'j': // archive path
                  // -j{archive path} - archive directory
          arc = iUtil.setPath( a );
          arc = iUtil.mkdirs(arc);
          break;
        case 'v':
          verbose = true;
          break;
        case 'l': // log file
                  // -l{log file name}[.ext]
          log = iUtil.setPath( a );
          iUtil.separatePath(log);
          {
            String fPath = iUtil.filePath;
            String filename = iUtil.fileName;
            // Unlike -f, the log name is always prefixed with the mkdirs result, even when its
            // directory part is empty.
            log = iUtil.mkdirs(fPath)+filename;
          }
          break;
        case 'i': // delay
                  // -i{delay}
          sec = iUtil.getInt( a );
          break;
        case 'U': // system io dir
                  // -U{dir}[filename[.ext]]
          sysout = true;
          iodir = iUtil.setPath( a );
          iUtil.separatePath(iodir);
          {
            String fPath = iUtil.filePath;
            String filename = iUtil.fileName;
            iodir = iUtil.mkdirs(fPath);
            // Without a file name, ionm keeps its empty default.
            if( filename.length()>0 ) ionm = filename;
          }
          break;
        default:
          // An unknown option aborts parsing and ends the Mt that setParms created, so later
          // options are never read.
          tX.text( usg, true, null );
          if( runmt ) iMt.end();
          return( ok );
      }
    }
    // With no -f the usage text is printed and ok stays false.
    if( file.equals("") ){ // no input file given
      tX.text( usg, true, null );
    } else {
      File checkFile = new File( file );
      try {
        //check that file is valid name and file exists
        if( !checkFile.isFile() ) {
          if( file.indexOf( "*" ) < 0 ) tX.text( "error: cannot find file:"+file, true, null );
          else ok = true;
        }
        // ok needs a wildcard name or an existing file, and then an existing destination
        // directory. When no -k path is given, the result depends on the wildcard alone.
        if( path.length()>0 ) {
          // A trailing separator is added so that separatePath treats the whole value as the
          // directory, which is then checked and stored back into path.
          if( path.charAt(path.length()-1) != File.separatorChar ) {
            path = path + File.separator;
          }
          iUtil.separatePath(path);
          File filePath = new File( iUtil.filePath );
          if( filePath.isDirectory() ) {
            path = iUtil.filePath;
            // A matched wildcard keeps ok true; otherwise the -f file must exist.
            ok = ok || checkFile.isFile();
          } else {
            tX.text( "error: path is missing:"+path, true, null );
            ok = false;
          }
        }
      }
      catch( Exception e ){ tX.text( e.toString(), true, null ); }
    }
    // On failure the Mt created here is ended at once, because decode and encode, which normally
    // end it, will not run.
    if( !ok && runmt ) iMt.end();
    return( ok );
  }
}
