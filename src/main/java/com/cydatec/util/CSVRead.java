/*
 * Splits each line of a file into fields on a delimiter, ignoring delimiters inside double-quoted
 * spans. Open creates the reader, and each Fetch returns the fields of the next non-blank line, or
 * null at end of file or on a read error; Close ends it. Flags can trim blanks and strip
 * surrounding quotes from each field.
 */
package com.cydatec.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Lettura di files CSV. 
 */
public class CSVRead
{
public static final int TRIM_BLANKS=1;
public static final int TRIM_QUOTES=2;
public static final char DEF_DELIM=',';

private String name;
private String stringa;
private BufferedReader fin;
private int[] index;
private char delim=DEF_DELIM;

public CSVRead(String fname)
{
name=fname;
// Holds the delimiter positions of the current line plus its end position.
index=new int[1000];
}

public CSVRead(String fname,char delim)
{
name=fname;
index=new int[1000];
this.delim=delim;
}

public boolean Open()
{
try {
	fin=new BufferedReader(new FileReader(name));
	return(true);
	}
catch (IOException ie) { return(false); }
}

public String[] Fetch()
{
return(Fetch(0,delim));
}

public String[] Fetch(int par_flags)
{
return(Fetch(par_flags,delim));
}

public String[] Fetch(int par_flags,char separa)
{
int cnt=0;
// Blank or whitespace-only lines are skipped, and each line is trimmed before splitting.
do {
   try { stringa=fin.readLine(); } catch (IOException ie) { stringa=null; }
   if (stringa==null) return(null);
   stringa=stringa.trim();
   } while (stringa.length()<=0);
// stringa contiene la riga da parsare
boolean q=false;
for (int i=0;i<stringa.length();i++)
	{
	// Each quote toggles the in-quote state, so a doubled "" inside a field turns it off and on
	// again.
	if (stringa.charAt(i)=='"') q=(q?false:true);
	else if (stringa.charAt(i)==separa) 
	    { if (!q) index[cnt++]=i; }
	}
// The line end closes the last field. Example: a,"b,c",d gives positions {1,7,9} and fields a,
// "b,c" with its quotes, and d.
index[cnt++]=stringa.length();
String[] retarr=new String[cnt];
int p=0;
for (int i=0;i<cnt;i++)
	{
	retarr[i]=stringa.substring(p,index[i]);
	if ((par_flags&TRIM_BLANKS)!=0) retarr[i]=retarr[i].trim();
	// Quotes are removed only when a field both starts and ends with one; TRIM_BLANKS runs first,
	// so spaces outside the quotes don't block it.
	if (((par_flags&TRIM_QUOTES)!=0) && retarr[i].startsWith("\"") && retarr[i].endsWith("\"")) retarr[i]=retarr[i].substring(1,retarr[i].length()-1); 
	p=index[i]+1;
	}
return(retarr);
}

public void Close()
{
try { fin.close(); } catch (Exception e) { }
}

}
