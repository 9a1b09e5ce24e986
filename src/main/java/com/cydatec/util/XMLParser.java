/*
 * Parses an XML string tag by tag and prints, for each opening tag, its path from the root, its
 * attributes and the text that follows it, returning one of the error codes below. ParseXML drives
 * the loop: ParseTAG splits the leading tag from the rest of the input, LookFor finds the next '<'
 * outside quotes to separate a tag's text from the next tag, and a path vector holding the
 * innermost open tag at index 0 checks that end tags match. Results go only to standard output;
 * the static xmltag vector is cleared at the start of each call.
 */
package com.cydatec.util;

import java.util.Vector;

/*

    Scans XML trees and prints tag paths, attributes and data

*/
public class XMLParser
{

// ****************************  error codes

    public static final int PERR_OK         =0; // no error
    /**
     * Returned whenever an exception is caught, for example when the input is empty or only
     * whitespace, since charAt(0) then throws, or when a tag is written as "<>".
     */
    public static final int PERR_GENERICIO  =1;
    /**
     * Returned for text outside a tag, a tag with no closing '>' outside quotes, or an end tag
     * that does not match the innermost open element.
     */
    public static final int PERR_BADXMLSTR  =2;
    /**
     * Returned when the input runs out while elements are still open.
     */
    public static final int PERR_BADNESTING =3;

// ****************************  BASIC variables

    public static Vector xmltag=new Vector();

    public static int ParseXML(String src)
    {
        xmltag.removeAllElements();

        Vector path=new Vector();

        boolean intable=false;
        Vector table2=null;

        try
        {
            while (src!=null)
            {
                src=src.trim();

                // Text after each tag has already been cut off into dat, so whatever remains must
                // begin with a tag.
                if (src.charAt(0)!='<')
                    return PERR_BADXMLSTR;

                String[] tag=ParseTAG(src);
                if (tag==null)
                    return PERR_BADXMLSTR;

                // Comments, declarations starting with '!' and processing instructions are
                // skipped, and the text after them becomes the new input.
                if (tag[0].equals("...comment..."))
                {
                    src=tag[1];
                    continue;
                }

                String dat=tag[1];

                boolean ifsingle=false;

// single tag
                if (tag[0].endsWith("/"))
                {
                    tag[0]=tag[0].substring(0,tag[0].length()-1);
                    ifsingle=true;
                }

                boolean dogood=(dat!=null);

                if (dogood)
                {
                    // A tag's text runs up to the next '<' outside quotes; with none, this is the
                    // last tag and the loop ends after handling it.
                    int chg=LookFor(dat,0,'<');
                    if (chg<0)
                        src=null;
                    else
                    {
                        src  =dat.substring(chg);
                        dat  =dat.substring(0,chg);
                    }
                }
                else
                    src=null;

// end tag

                if (tag[0].startsWith("/"))
                {
                    if (path.isEmpty())
                        return PERR_BADXMLSTR;
                    // Only the innermost open element may be closed, so "<a><b></a>" fails here
                    // because path holds [b, a] and "a" does not match "b".
                    if (!((String)path.firstElement()).equals(tag[0].substring(1)))
                        return PERR_BADXMLSTR;

                    path.removeElementAt(0);
                    // Closing the root ends parsing with success, and any input after it is
                    // ignored.
                    if (path.isEmpty())
                        return PERR_OK;

                }

// open tag

                else
                {
                    if (dogood)
                        path.insertElementAt(tag[0],0);

                    String out="";
                    // Joins the path from root to innermost with '|', so inside <a><b> the line
                    // printed is "a|b".
                    for (int i=path.size()-1; i>=0; i--)
                    {
                        out=out+path.elementAt(i);
                        if (i>0)
                            out=out+"|";
                    }
                    System.out.println(out);

                    for (int i=2; i<tag.length; i+=2)
                        System.out.println("    "+tag[i]+"="+tag[i+1]);

                    if (out.endsWith("table"))
                    {
                        intable=true;
                    }
                    else
                    if (intable && out.equals("tr"))
                        if (table2!=null)
                            table2=new Vector();

                    System.out.println("        DATA is '"+HTTPsupport.StripXML(dat)+"'");

// a single tag closes itself
                    if (ifsingle)
                        path.removeElementAt(0);
                }
            }
            // Input that ends with elements still open is cut off.
            return path.isEmpty() ? PERR_OK : PERR_BADNESTING;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return PERR_GENERICIO;
        }
    }

    /**
     * Scans the name/value pairs from index 2 and returns the value of the first attribute with
     * the given name, or null when none matches.
     */
    private static String GetAttr(String[] tag, String name)
    {
        for (int i=2; i<tag.length; i+=2)
            if (name.equals(tag[i]))
                return tag[i+1];
        return null;
    }

// find char outside of single and double quotes

    private static int LookFor(String str,int offs,char chend)
    {
        // A double quote flips its flag even inside single quotes, while a single quote counts
        // only outside double quotes; the target matches only when neither is open, so
        // LookFor("a='>'>",0,'>') returns 5.
        boolean indquot=false;
        boolean insquot=false;
        for (int iter1=offs; iter1<str.length(); iter1++)
            if (str.charAt(iter1)=='\"')
                indquot=!indquot;
            else
            if (!indquot)
                if (str.charAt(iter1)=='\'')
                    insquot=!insquot;
                else
                if (!insquot && str.charAt(iter1)==chend)
                    return iter1;
        return -1;
    }

// returns [tag,rest,attr1,val1,attr2,val2,...]

    private static String[] ParseTAG(String in)
    {
        boolean psingle=false;
        if (!(in.charAt(0)=='<'))
            return null;

        // Searching from index 1 outside quotes means a '>' inside a quoted attribute value does
        // not end the tag.
        int p2=LookFor(in,1,'>');
        if (p2<0)
            return null;

        String attrib=in.substring(p2+1);
        in=in.substring(1,p2).trim();

        // The trailing '/' is removed here before the attribute scan and appended again to the
        // returned name, which is how ParseXML recognises a self-closing tag.
        if (in.charAt(in.length()-1)=='/')
        {
            in=in.substring(0,in.length()-1);
            psingle=true;
        }

        if (in.startsWith("!"))
        {
            String[] tag=new String[2];
            tag[0]="...comment...";
            tag[1]=attrib;
            return tag;
        }

        if (in.startsWith("?") && in.endsWith("?"))
        {
            String[] tag=new String[2];
            tag[0]="...comment...";
            tag[1]=attrib;
            return tag;
        }

        int p3=in.indexOf(' ');
        if (p3<0)
        {
            String[] tag=new String[2];
            tag[0]=in+(psingle ? "/" : "");
            tag[1]=attrib;
            return tag;

        }

        Vector chain=new Vector();
        chain.addElement(in.substring(0,p3)+(psingle ? "/" : ""));
        chain.addElement(attrib);

        in=in.substring(p3+1);

        while (true)
        {
            // Each pass takes the name before the next '=' and a value either in double quotes or
            // running to the next space; the loop stops at the first pair it cannot read and keeps
            // the pairs already found, so 'x="1" y="2"' yields x, 1, y, 2.
            p3=in.indexOf('=');
            if (p3<0)
                break;

            String first=in.substring(0,p3).trim();
            String second=in.substring(p3+1).trim();
            if (second.length()==0)
                break;

            String third="";

            if (second.charAt(0)=='\"')
            {
                second=second.substring(1);

                p3=second.indexOf('\"');
                if (p3<0)
                    break;

                third=second.substring(0,p3);
                second=second.substring(p3+1).trim();
            }
            else
            {
                p3=second.indexOf(' ');
                if (p3<0)
                    break;

                third=second.substring(0,p3);
                second=second.substring(p3).trim();
            }

            chain.addElement(first);
            chain.addElement(third);
            in=second;

        }

        String[] tag=new String[chain.size()];
        for (int iter1=0; iter1<chain.size(); iter1++)
            tag[iter1]=(String)chain.elementAt(iter1);
        return tag;
    }

}
