/*
 * Line source that reads either from a URL stream or from an in-memory Vector of strings, chosen
 * by the constructor. Open connects to the URL or rewinds the Vector. FetchLine or FetchKeyVal
 * then return lines until null or false, and Close ends a URL reader.
 */
package com.cydatec.text;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class TextFile
{
	private URL url=null;
	private Vector lines=null;
	private BufferedReader reader=null;
	/**
	 * Index of the next Vector line to hand out.
	 */
	private int vcnt=0;
	
	public TextFile(String urlname)
	{
		// A malformed URL leaves url null, so Open fails inside its try and returns false.
		try { url=new URL(urlname); } catch (Exception _ex) { _ex.printStackTrace(); }
	}
	
	public TextFile(Vector l)
	{
		lines=l;		
	}
	
	public boolean Open()
	{
		if (lines==null)
		   { 
		   try {
		       URLConnection urlc=url.openConnection();
		       urlc.setUseCaches(true); 
		       urlc.setDoInput(true);
		       urlc.setDoOutput(false); 
		       reader=new BufferedReader(new InputStreamReader(urlc.getInputStream()));
			   return(true);
			   }
		   catch (Exception _ex)
			  {
			  _ex.printStackTrace();
			  reader=null;
			  return(false);
			  }
		   }
		else { vcnt=0; return(true); }
	}
	
	public String FetchLine()
	{
	try
	  {
	  // End of input comes back as null: readLine gives it at end of stream, and running past the
	  // Vector end throws, which the catch turns into null.
	  if (lines==null) return(reader.readLine());
	  else return((String)lines.elementAt(vcnt++));
      }
    catch (Exception e) { return(null); }
	}
	
    public boolean FetchKeyVal(String[] keyval)
    {
    // This base version returns each raw line as the key, with a null value.
    keyval[0]=FetchLine();
    keyval[1]=null;
    return(keyval[0]!=null);
    }
	
	public void Close()
	{
	if (reader!=null) { try { reader.close(); } catch (Exception e) { e.printStackTrace(); }; }
	}

}
