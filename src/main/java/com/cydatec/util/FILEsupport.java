/*
 * Static helpers that read a whole file into a byte array or write a byte range to a file,
 * returning null or false on any exception instead of throwing.
 */
package com.cydatec.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Piccolo support di I/O su singoli files.
 */
public class FILEsupport
{

public FILEsupport() { }

public static byte[] FullRead(File f)
{
BufferedInputStream bif=null;
try {
    bif=new BufferedInputStream(new FileInputStream(f));
	byte[] ba=new byte[bif.available()];
	bif.read(ba);
	bif.close();
	return(ba);
	}
catch (Exception e) { try { bif.close(); } catch (Exception e2) { } }
return(null);
}

public static boolean FullWrite(File f,byte[] b,int off,int len)
{
BufferedOutputStream bof=null;
try {
    // FileOutputStream replaces any existing content of the file.
    bof=new BufferedOutputStream(new FileOutputStream(f));
	bof.write(b,off,len);
	bof.close();
	return(true);
	}
catch (Exception e) { try { bof.close(); } catch (Exception e2) { } }
return(false);
}

public static boolean FullWrite(File f,byte[] b)
{
// Writes the whole array.
return(FullWrite(f,b,0,b.length));
}

}
