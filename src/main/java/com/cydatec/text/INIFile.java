/*
 * Reads key=value pairs from a TextFile source in a small INI dialect, skipping blank lines and
 * lines that start with an apostrophe. A line starting with '@' switches the current paragraph,
 * '[' pushes a section name and ']' pops one, and returned keys get the open section names
 * prepended with dots. Before any '@' line, "setinivar NAME value" lines define %%NAME%%
 * placeholders that are substituted into later values. Call Open first, then call FetchKeyVal
 * repeatedly until it returns false.
 */
package com.cydatec.text;

import java.util.Vector;

public class INIFile extends TextFile
{
	/**
	 * Paragraph filter: null accepts pairs from every paragraph, otherwise only pairs under an '@'
	 * line with exactly this text.
	 */
	String paragrafo=null;
	
	private String act_paragrafo="";
	/**
	 * Stays true until the first '@' line; after that a setinivar line is no longer a definition
	 * and is returned as an ordinary key.
	 */
	private boolean globalpar=true;
	/**
	 * Holds String[2] entries {"%%NAME%%", value} in definition order.
	 */
	private Vector inivar=new Vector();        // variabili
	/**
	 * Stack of currently open section names, innermost last.
	 */
	private Vector act_sezione=new Vector(); // seziona corrente
	
	public INIFile(String url,String par)
	{
		super(url);
		paragrafo=par;
	}
	
	public INIFile(Vector lines,String par)
	{
		super(lines);
		paragrafo=par;
	}
	
	/**
	 * Fills keyval[0] and keyval[1], so the array needs at least two slots; returns false at end
	 * of input.
	 */
	public boolean FetchKeyVal(String[] keyval)
	{
		while (true)
		{
			String lin=FetchLine();
			if (lin==null) return(false);			
			lin=lin.trim();
			if (lin.length()==0) continue;
			switch (lin.charAt(0))
			{
			case '\'': continue; // is a comment
			case '@': act_paragrafo=lin.substring(1); globalpar=false; continue; // local paragraph
			case '[': act_sezione.addElement(lin.substring(1)); continue; // add sub-txt
			case ']': if (act_sezione.size()>0) act_sezione.removeElementAt(act_sezione.size()-1); continue; //sub section terminated
			default: // maybe, key=val
				{
				int pos=lin.indexOf('=');
				// pos>0 needs some text before '=', so lines without '=' or starting with it are
				// skipped silently.
				if (pos>0) 
				   {
			       keyval[0]=lin.substring(0,pos).trim();
				   keyval[1]=lin.substring(pos+1).trim();
				   if (keyval[0].length()>0)
				      {
				      if (globalpar && keyval[0].equals("setinivar")) // global setting of a variable: setinivar NAME value
				         {
                         pos=keyval[1].indexOf(' ');
                         // Example: "setinivar ROOT /data" stores {"%%ROOT%%","/data"}; a value
                         // with no space in it defines nothing.
                         if (pos>0) { String[] var={"%%"+keyval[1].substring(0,pos).trim()+"%%",keyval[1].substring(pos+1).trim()}; inivar.addElement(var); }
                         }
				      else if (paragrafo==null || paragrafo.equals(act_paragrafo))
                	      { 
					      // Walking from the top of the stack down prefixes outer names last, so
					      // sections "a","b" and key "k" give "a.b.k".
					      for (int i=act_sezione.size()-1;i>=0;i--) keyval[0]=(String)act_sezione.elementAt(i)+'.'+keyval[0];
					      // Variables are applied from last defined to first, so a later
					      // variable's value may contain an earlier %%NAME%% that then gets
					      // replaced too.
					      for (int i=inivar.size()-1;i>=0;i--)
					          {
					          String[] var=(String[])inivar.elementAt(i);
					          int vi=0;
					          while ((vi=keyval[1].indexOf(var[0],vi))>=0) // the search goes on after the inserted value
						            {
						            keyval[1]=keyval[1].substring(0,vi)+var[1]+keyval[1].substring(vi+var[0].length());
						            // Resuming after the inserted text stops a value that contains
						            // its own placeholder from looping forever.
						            vi+=var[1].length();
						            }
					          }
					      return(true);
	                      }
	                   }
				   } 
				}
			}
	    }
    }	
}
