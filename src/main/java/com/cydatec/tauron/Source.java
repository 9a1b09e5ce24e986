/*
 * Holds one configured URL source. A raw Source collects key/value String[] pairs, and getInstance
 * turns it into the subclass named by its "type" entry: loadParams copies the common settings and
 * passes unknown keys to the subclass's loadSpecParams. Service calls TestMatch to score a request
 * path, VerifyAuth for BASIC credentials, and Serve, which subclasses override to send the answer.
 * VerifyAuth checks an MD5 hex hash of the password against a database column and caches the last
 * lookup in the auth_last fields, which every thread using this source shares.
 */
package com.cydatec.tauron;

import com.cydatec.util.DBconn;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Vector;

public class Source extends Vector {
  public static final int TYPE_FILESRV=0;
  public static final int TYPE_SERVLET=1;
  /**
   * Pairs of type name and class name; type number n selects entry 2n+1, so "CGI" at index 4 gives
   * type 2 and the SourceCGI class.
   */
  public static final String TYPE_NAME[]=
    {
    "FILE",    "com.cydatec.tauron.SourceFILE",
    "SERVLET", "com.cydatec.tauron.SourceSERVLET",
    "CGI",     "com.cydatec.tauron.SourceCGI",
    "RELAY",   "com.cydatec.tauron.SourceRELAY",
    };
  public static final int AUTH_NONE=0;
  public static final int AUTH_BASIC=1;
  public static final int AUTH_DIGEST=2;
  
  public static Source getInstance(Source o)
  {
    try {
      String n=null;
      for (int i=0; i<o.size(); i++) {
        String e[]= (String[])o.elementAt(i);
        if (e[0].equals("type")) { n=e[1]; break; }
        }
      // Without a "type" entry, or with an unknown name, o.type keeps its current value, which is
      // TYPE_FILESRV unless it was changed.
      if (n!=null) {
        for (int i=0; i<TYPE_NAME.length; i+=2)
          if (n.equals(TYPE_NAME[i]))  { 
            o.type= i>>1;
            break;
            }
	  }
      // Any failure, such as a class that cannot be loaded, is printed and null is returned.
      Source z =(Source)(Class.forName(TYPE_NAME[(o.type<<1)+1]).newInstance());
      z.loadParams(o);
      return z;
    } catch (Exception e) { e.printStackTrace(); }
    return null;
  }
  
  Tauron tau;
  String name;
  public Source()  { }

  public Source(Tauron t, String n)
  {
    tau=t; name=n;
    }
  
  public void loadParams(Source o)
  {
    tau=o.tau;
    name=o.name;
    type= o.type;
    docroots= new Vector();
    // Each entry is parsed inside its own try, so a bad one, such as a non-numeric auth.fresh, is
    // printed and the rest still load. The "type" entry itself falls through to loadSpecParams.
    for (int i=0; i<o.size(); i++) try {
      String e[]= (String[])o.elementAt(i);
      if (e[0].equals("pattern")) {
        pattern= e[1];
		pat= pattern.toCharArray();
        }
      else if (e[0].equals("striprefix")) {
        striprefix= e[1];
        }
      else if (e[0].equals("docroot")) {
        docroots.addElement(new File(e[1]));
        }
      else if (e[0].equals("defdoc"))  {
        defdoc= e[1];
        }
      else if (e[0].equals("options"))  {
	    if (options==null) options= new Vector();
        options.addElement(e[1]);
        }
      else if (e[0].equals("auth.mode"))  {
        if (e[1].equals("BASIC")) auth_type= AUTH_BASIC;
        else if (e[1].equals("DIGEST")) auth_type= AUTH_DIGEST;
        }
      else if (e[0].equals("auth.dbconn"))  {
        auth_dbconn= (DBconn)tau.dbconns.get(e[1]);
        }
      else if (e[0].equals("auth.fresh"))  {
        // Configured in seconds and stored in milliseconds, so 30 becomes 30000.
        auth_fresh= Long.parseLong(e[1])*1000;
        }
      else if (e[0].equals("auth.table"))  {
        auth_dbtable= e[1];
        }
      else if (e[0].equals("auth.usercol"))  {
        auth_usercol= e[1];
        }
      else if (e[0].equals("auth.passcol"))  {
        auth_passcol= e[1];
        }
      else if (e[0].equals("auth.rolecol"))  {
        auth_rolecol= e[1];
        }
      else if (e[0].equals("auth.role"))  {
        if (auth_allowroles==null) auth_allowroles=new HashSet();
        auth_allowroles.add(e[1]);
        }
      else
	    loadSpecParams(e);
	 
    } catch (Exception e) {  e.printStackTrace();  }
  }

  int type = TYPE_FILESRV;

  String pattern=null;
  char[] pat= null;

  String striprefix=null;
  String defdoc=null;

  Vector docroots= null;

  Vector options=null;

  int auth_type= AUTH_NONE;
  DBconn auth_dbconn= null;
  String auth_dbtable= null;
  String auth_usercol= null;
  String auth_passcol= null;
  String auth_rolecol= null;
  HashSet auth_allowroles= null;
  long auth_fresh= 0; //freshness of authentication
  
  /**
   * Result of the last database lookup, reused by VerifyAuth while it is younger than auth_fresh.
   */
  long auth_lasttime= 0;
  String auth_lastuser= null;
  String auth_lastpass= null;
  String auth_lastrole= null;
  boolean auth_lastbool= false;

  public void loadSpecParams(String e[])
    throws Exception
	{
	
	}
  public boolean Serve(String uri, ContextHTTP h)
    {
    return false;
	}

	/**
	 * Scores path p against the pattern. A '*' lets the next literal run occur anywhere at or
	 * after the current position y, a '?' skips one position, and any other literal run must start
	 * exactly at y. The score is the number of literal characters matched, and 0 means no match.
	 * For "*.html" on "/a/b.html", the run ".html" is found at 4 after a '*', so y becomes 9 and 5
	 * is returned.
	 */
	public int TestMatch(String p, char q[])
	  {
      int n=0;
	  boolean w=false;
	  int y=0;
	  int h;
	  for (int x=0; x<pat.length; ) {
	    switch (pat[x]) {
	      case '*':
	        w=true;
	        x++;
	        break;
	      case '?':
	        y++;
	        x++;
	        break;
	      default:
	        for (h=x+1; (h<pat.length)&&(pat[h]!='*')&&(pat[h]!='?'); h++);
	        int k= p.indexOf(pattern.substring(x,h), y);
	        if ((k!=y)&&((k<=y)||(w==false))) return 0;
	        y= k+(h-x);
	        n+=h-x;
	        w=false;
	        x=h;
	        break;
	      }
	    }

	  return n;
	  }


  public boolean TestOption(String o) {
    if (options==null) return false;
    return options.contains(o);
    }
  /**
   * Writes two lowercase hex digits per byte, high nibble first. The mask in HEXconvertDigit drops
   * sign extension, so byte -85 gives "ab".
   */
  protected String HEXconvert(byte a[]) {
    StringBuffer z= new StringBuffer(a.length*2);
    for (int i=0; i<a.length; i++) {
      z.append(HEXconvertDigit(a[i]>>4));
      z.append(HEXconvertDigit(a[i]&15));
      }
    return z.toString();
    }
  protected char HEXconvertDigit(int d) {
    d&=15;
    if (d>=10) return (char)((d-10)+'a');
    else return (char)(d+'0');
    }
    /**
     * Returns the 32-digit hex MD5 of the string's default-charset bytes, or null if MD5 cannot be
     * obtained.
     */
    protected String CalcHASH(String a) {
    try {
      MessageDigest md= MessageDigest.getInstance("MD5");
      md.update(a.getBytes());
      return HEXconvert(md.digest());
      
    } catch (Exception e) {    }
    return null;
    }

  /**
   * The stored password column must hold this hex MD5, since the supplied password is hashed
   * before both the cache check and the database comparison.
   */
  public boolean VerifyAuth(String user, String pass) {
    pass= CalcHASH(pass);
    // A cached answer is used only when the last lookup is younger than auth_fresh ms and the same
    // user's hash equals the stored value. With auth_fresh set to 0, the cache is never used.
    if (((System.currentTimeMillis()-auth_lasttime)<auth_fresh)&&
        (user.equals(auth_lastuser))&&
        (pass.equals(auth_lastpass))
        )
      return auth_lastbool;
    boolean f=false;

    // Locking the connection serializes the queries of all services that share it.
    synchronized (auth_dbconn) {
      if (auth_dbconn.EnsureOpen()) {
        // Single quotes in the user name are doubled inside the quoted value, and the role column
        // is selected only when one is configured.
        if (auth_dbconn.OpenTable("SELECT "+auth_passcol+((auth_rolecol==null)?"":(","+auth_rolecol))+" FROM "+auth_dbtable+" WHERE "+auth_usercol+" = '"+user.replace("'","''")+"'")) {
          // If there is no row for the user, f stays false and the cache is left unchanged.
          if (auth_dbconn.FetchSTR()) {
            String p[]= auth_dbconn.GetRecordSTR();
            auth_lasttime= System.currentTimeMillis();
            auth_lastuser= user;
            auth_lastpass= p[0];
            auth_lastrole= (auth_rolecol==null)?(null):(p[1]);
            f= pass.equals(p[0]);
            // cached result applies to the stored password, so it holds the role check alone
            if ((auth_rolecol==null)||(auth_allowroles==null)) auth_lastbool=true;
            else auth_lastbool= auth_allowroles.contains(p[1]);
            f= f&&auth_lastbool;
          }
          auth_dbconn.CloseTable();
        }
      }
    }
    
    return f;
  }
}
