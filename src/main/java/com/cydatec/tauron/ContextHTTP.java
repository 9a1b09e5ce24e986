package com.cydatec.tauron;

import com.cydatec.io.ContextInterface;
import com.cydatec.io.ServletInputStreamImpl;
import com.cydatec.io.ServletOutputStreamImpl;
import com.cydatec.util.HTTPsupport;
import com.cydatec.util.ServletConfigImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One object serves as request, response and Principal. It is reused across requests, with
 * readHTTPHead and initAnsHeader resetting request and answer state.
 */
public class ContextHTTP
extends Context
implements HttpServletRequest, HttpServletResponse, Principal, ContextInterface
{
	Hashtable reqheader= null;		// HTTP Request Header entries
	Vector ansheader= null;			// List of user added answer headers
	String base_ansheader[]= null;		// Pre-formatted basic answer headers
	/**
	 * Result of HTTPsupport.ParseURL; index 6 holds the query string, or null when there is none.
	 */
	String parsedobj[]= null;		// HTTP agent: HTTPsupport.ParseURL([requested object]);
	
	public int anscode= 0;			// HTTP Answer: Answer Code
	public String anscodemessage= null;	// HTTP Answer: Optional answer code message text
	
	public boolean initok= false;		// Initialization of context has completed
	public boolean ansent= false;		// Answer was already or starts to be transported
	/**
	 * 0 means unbuffered; any positive value makes a newly created output stream buffered.
	 */
	public int bufsize= 0;			// Buffer Size
	public String anscharenc= "ISO-8859-1";		//Character encoding, not set for content type here
	
	private ServletOutputStreamImpl sos= null;	// The OutputStream returned by .getOutputStream()
	private PrintWriter pw= null;			// The PrintWriter returned by .getWriter()
	public ServletConfigImpl lastsci= null;		// The last requested container (servlet/JSP)
	
	/**
	 * Also the Principal name; reset to null by initAnsHeader.
	 */
	public String auth_user= null;		// Name of authenticated user
	
	public ContextHTTP( Tauron comptau)
	{
		reqheader= new Hashtable();
		ansheader= new Vector();
		base_ansheader= new String[1];
		// Default base header, used until initAnsHeader supplies another set.
		base_ansheader[0]= new StringBuffer("Server: ").append(comptau.welcome).toString();
	}
	
	/**
	 * Reads one request head. Blank lines before the request line are skipped, and the first blank
	 * line after it ends the head. Header lines without a colon are ignored. Returns
	 * HTTPsupport.ParseURL of the requested object, or null when the stream ends before a request
	 * line or anything throws.
	 */
	public String[]
		readHTTPHead()
	{
		String line;
		int pos;
		boolean inentries= false;
		reqheader.clear();
		// Dropping the stream and its writer makes getOutputStream and getWriter create new ones
		// for this request.
		sos= null;
		pw= null;
		
		try {
			while( (line= readLine()) !=null)
				{
					if( line.trim().length()<1) // End at an empty line
					{
						if( inentries) break;
						continue;
					}
					if( inentries)
					{
						pos= line.indexOf(':');
						if( pos<0) continue;
						// Names are lower-cased and trimmed, while the pseudo entries METHOD,
						// PROTOCOL, OBJECT and PATHINFO are upper case, so a client header can
						// never overwrite them. A repeated header keeps only its last value, and
						// the value is everything after the first colon: "Host: a:80" stores
						// "a:80".
						reqheader.put( line.substring( 0, pos).toLowerCase().trim(), line.substring( pos+1).trim());
					}
					else
					{
					String str= line.trim();
						System.out.println(str);
					// Example: "get /a?x=1 HTTP/1.1" gives METHOD "GET", PROTOCOL "HTTP/1.1" and
					// OBJECT "/a?x=1". With only one space, as in "GET /a", no PROTOCOL is stored.
					// Without any space, the whole line becomes OBJECT and METHOD stays unset.
					int xpos= str.indexOf(' ');
						if( xpos>0)
						{
							reqheader.put( "METHOD", str.substring( 0, xpos).toUpperCase());
							str= str.substring( xpos+1).trim();
						}
						xpos= str.lastIndexOf(' ');
						if( xpos>0)
						{
							reqheader.put( "PROTOCOL", str.substring( xpos+1));
							str= str.substring( 0, xpos).trim();
						}
							
					String reqobj= str.trim();
						reqheader.put("OBJECT", reqobj);
						parsedobj= HTTPsupport.ParseURL(reqobj);
					inentries= true;
					}
				}
		// A head cut off by end of stream still counts once the request line was read.
		if( inentries) return parsedobj;
		} catch( Exception e) {}
		
		return null;
	}
	
	/**
	 * Empty path info is not stored, so getPathInfo then returns null rather than "". pathinfo
	 * must not be null.
	 */
	public void SetPathInfo( String pathinfo)
	{
		if( pathinfo.length()>0) reqheader.put( "PATHINFO", pathinfo);
	}
	
	public String getReqHEntry( String key)
	{
		return (String) reqheader.get( key);
	}
	
	
	
	
	/**
	 * Parses parsedobj[6], the query string, into String[2] name/value pairs in order, with
	 * duplicates kept. Returns null when there is no query. Only the query string is read, never a
	 * request body. Pairs without '=' are dropped: "a=1&b&c=2" yields [a,1],[c,2]. Splitting
	 * happens before unquoting, so delimiters produced by unquoting do not split pairs.
	 */
	public Vector getReq_QueryParameters()
	{
		if( parsedobj[6] ==null) return null;
		Vector v= new Vector();
		String helper= null;
			for( StringTokenizer tokener= new StringTokenizer( parsedobj[6], "&"); tokener.hasMoreTokens();)
			{
				helper= tokener.nextToken().trim();
				int pos= helper.indexOf( '=');
				if( pos<0) continue;
			String helper2[]= new String[2];	
				helper2[0]= HTTPsupport.SubstituteHTTPQuotes( helper.substring( 0, pos));	// Unquote name
				helper2[1]= HTTPsupport.SubstituteHTTPQuotes( helper.substring( pos+1));	// Unquote value
			v.addElement( helper2);
			}
		return v;
	}
	
	public String getReq_Host()
	{
			String host= (String) reqheader.get( "host");
			if( host ==null) return null;
		// Drops the port: "example.org:8080" becomes "example.org".
		int pos= host.indexOf(':'); if( pos>=0) host= host.substring( 0, pos);
		return host;
	}
	
	public Date getReq_IfModifiedSince()
	{
			String modsince= (String) reqheader.get( "if-modified-since");
			if( modsince ==null) return null;
		// Anything after ';' is dropped before parsing; an unparsable date yields null.
		int pos= modsince.indexOf(';'); if( pos>=0) modsince= modsince.substring( 0, pos);
		try {
			return new Date( modsince);
		} catch (Exception e) { return null;} 
	}
	/**
	 * Splits the Cookie header on ';' into unquoted name/value pairs, and entries without '=' are
	 * dropped. Returns null when no Cookie header was sent.
	 */
	public Vector getReq_Cookies()
	{
			String cooktext= (String) reqheader.get( "cookie");
			if( cooktext ==null) return null;
		String helper= null;
		Vector v= new Vector();
			for( StringTokenizer tokener= new StringTokenizer( cooktext, ";"); tokener.hasMoreTokens();)
			{
				helper= tokener.nextToken().trim();
				int pos= helper.indexOf( '=');
				if( pos<0) continue;
			String helper2[]= new String[2];	
				helper2[0]= HTTPsupport.SubstituteHTTPQuotes( helper.substring( 0, pos));	// Unquote name
			    helper2[1]= HTTPsupport.SubstituteHTTPQuotes( helper.substring( pos+1));	// Unquote value
			v.addElement( helper2);
			}
		return v;
	}
	/**
	 * Requires METHOD to have been stored by readHTTPHead. PUT and POST carry a request body.
	 */
	public boolean hasInput()
	{
			String method= (String) reqheader.get( "METHOD");
			if( method.equals("PUT")) return true;
			if( method.equals("POST")) return true;
		return false;
	}

	/**
	 * GET and POST answers carry a body; any other method gives false.
	 */
	public boolean hasOutput()
	{
			String method= (String) reqheader.get( "METHOD");
			if( method.equals("GET")) return true;
			if( method.equals("POST")) return true;
		return false;
	}
	
	/** Initializes the HTTP optional Answer Header, after a request for a new object has beeen interpreted. */
	public void initAnsHeader( String[] bah)
	{
		// Resets per-request answer state. bah replaces the base headers, including the "Server:"
		// line set up by the constructor.
		anscode= 200;
		anscodemessage= null;
		ansheader.removeAllElements();
		base_ansheader= bah;
		anscharenc= "ISO-8859-1"; // Set to 'default'
		auth_user= null;
		ansent= false;
	}
	
	/** Sets the buffer mode for this request */
	public void setBufferizedAnswer( boolean bufmode)
	{
		// Stores only a flag, 1 for buffered and 0 for not, so getBufferSize then reports 1, not a
		// byte count.
		bufsize= bufmode ?1: 0;
	}
	
	/** Does one of possible forms to send an answer */
	public boolean sendAnswer( byte anssource[])
	{
		return sendAnswer( anssource, true);
	}
	
	/** Does one of possible forms to send an answer */
	public boolean sendAnswer( byte anssource[], boolean closeconnection)
	{
		// A null source is sent as no body.
		return sendAnswer( anssource, 0, (anssource ==null)?0: anssource.length, closeconnection);
	}
	
	/** Sends an answer */
	public boolean sendAnswer( byte anssource[], int ofs, int lgt, boolean closeconnection)
	{
		// Set before anything is written, so AnSent reports true even when writing fails and false
		// is returned.
		ansent= true;
		try {
		// Status text comes from anscodemessage if set, otherwise from the HTTPsupport.httpstcodes
		// row whose first entry equals the code.
		if( anscode ==200) writeLine("HTTP/1.1 200 OK"); else
		{
		String strcode= Integer.toString( anscode);	
			if( anscodemessage ==null)
			{
			int f= 0;
			for( ; f<HTTPsupport.httpstcodes.length; ++f)
			if( strcode.equals(HTTPsupport.httpstcodes[f][0]))
			{
				writeLine( new StringBuffer("HTTP/1.1 ").append(strcode).append(" ").append(HTTPsupport.httpstcodes[f][1]).toString());
			break;
			}
			// A code missing from the table gets its status line with an empty text.
			if( f ==HTTPsupport.httpstcodes.length) writeLine( new StringBuffer("HTTP/1.1 ").append(strcode).append(" ").toString());
			}
			else
			writeLine( new StringBuffer("HTTP/1.1 ").append(strcode).append(" ").append(anscodemessage).toString());
		}
			// Order on the wire: status line, user headers from ansheader, then base_ansheader.
			// With a null base_ansheader no base lines are written.
			for( int f=0; f<ansheader.size(); ++f)
			writeLine( (String) ansheader.elementAt(f));	// All user added headers are written next..
		
			if( base_ansheader !=null)
			for( int f=0; f<base_ansheader.length; ++f)
			writeLine(base_ansheader[f]);		// Basic answer header after it..
			
			// With no body, closeconnection chooses between an explicit zero Content-Length and a
			// bare header end; with a body it has no effect.
			if( anssource ==null)
			{
				if( closeconnection) writeLine("Content-Length: 0\r\n");
			else writeLine("");
			}
			else
			{
			// The extra \r\n supplies the empty line that ends the header, the role writeLine("")
			// plays in the other branch.
			writeLine( new StringBuffer( "Content-Length: ").append(lgt).append("\r\n").toString());
			out.write( anssource, ofs, lgt);
			}
		out.flush();
		return true;
		} catch( Exception e) { return false;}
	}
	
	/**
	 * Matches the first stored "Name: value" line that starts with keywrd and its colon,
	 * case-sensitively, so only that exact name matches. setContentLength and setContentType pass
	 * the name with its colon already.
	 */
	private int findAnsHeader( String keywrd)		// Sees if a (keywd:) entry in the ansheaderlist was already set
	{
		if( !keywrd.endsWith(":")) keywrd= keywrd+":";
		for( int f=0; f<ansheader.size(); ++f)
		if( ((String) ansheader.elementAt(f)).startsWith(keywrd)) return f;
	return -1;
	}
	
	/**
	 * Returns the name of the authentication scheme used to protect the servlet.
	 * For example, "BASIC", or null if the servlet was not protected.
	 */
	public String getAuthType()
	{
	// Only a value starting with "Basic " (case-sensitive) is recognized; any other scheme gives
	// null.
	String auth= getReqHEntry("authorization");
		if( auth ==null) return null;
		if( auth.startsWith("Basic ")) return "BASIC";
	return null;
	}
	
	/**
	 * Returns the portion of the request URI that indicates the context of the request; not supported, returns null.
	 */
	public String getContextPath()
	{
	return null;
	}
	
	/** Returns an array containing all of the Cookie objects the client sent with this request. */
	public Cookie[] getCookies()
	{
	Vector req_cookies= getReq_Cookies();
		// Returns an empty array, not null, when no cookies were sent.
		if( req_cookies ==null) return new Cookie[0];
	Cookie retv[]= new Cookie[ req_cookies.size()];
	String helper[]= null;
		for( int x=0; x<req_cookies.size(); ++x)
		{
			helper= (String[]) req_cookies.elementAt(x);
			retv[x]= new Cookie(helper[0],helper[1]);	// Create Cookie
		}
	return retv;
	}
	
	/** Returns the value of the specified request header as a long value that represents a Date object. */
	public long getDateHeader( String keywrd)
	{
		String modsince= getReqHEntry( keywrd);
		if( modsince ==null) return -1;
			// Returns -1 when the header is missing or unparsable, otherwise milliseconds since
			// the epoch. keywrd must be lower case, as with getHeader.
			int pos= modsince.indexOf(';');
			if( pos>=0) modsince= modsince.substring( 0, pos);
		try {
		return new Date( modsince).getTime();
		} catch (Exception e) { return -1;}
	}
	
	/** Returns the value of the specified request header as a String. */
	public String getHeader( String keywd)
	{
		// Lookup is case-sensitive against the lower-cased stored names, so
		// getHeader("Content-Type") returns null; pass "content-type". The upper-case pseudo
		// entries are also reachable here.
		return getReqHEntry( keywd);
	}
	
	/** Returns an enumeration of all the header names this request contains.  */
	public Enumeration getHeaderNames()
	{
		// Includes the upper-case pseudo entries METHOD, PROTOCOL, OBJECT and, when set, PATHINFO.
		return reqheader.keys();
	}
	
	/** Returns all the values of the specified request header as an Enumeration of String objects. */
	public Enumeration getHeaders(String name)
	{
		// Multivalued headers are not supported yet
		return null;
	}
	
	/** Returns the value of the specified request header as an int. */
	public int getIntHeader( String name)
	{
		// .. Intheader is not supported yet
	return 0;
	}
	
	/** Returns the name of the HTTP method with which this request was made, for example, GET, POST, or PUT. */
	public String getMethod()
	{
		return (String) reqheader.get( "METHOD");
	}
	
	/** Returns any extra path information associated with the URL the client sent when it made this request. */
	public String getPathInfo()
	{
		return (String) reqheader.get( "PATHINFO");
	}
	
	/** Returns any extra path information after the servlet name but before the query string, and translates it to a real path. */
	public String getPathTranslated()
	{
	return null;
	}
	
	/** Returns the query string that is contained in the request URL after the path. */
	public String getQueryString()
	{
		// Returns "" rather than null when the URL has no query.
		return ((parsedobj[6] ==null)?"":parsedobj[6]);
	}
	
	/** Returns the login of the user making this request, if the user has been authenticated, or null if the user has not been authenticated. */
	public String getRemoteUser()
	{
		return auth_user;
	}
	
	/** Returns the session ID specified by the client. */
	public String getRequestedSessionId()
	{
	 return null;
	}
	
	/** Returns the part of this request's URL from the protocol name up to the query string in the first line of the HTTP request. */
	public String getRequestURI()
	{
	return null;
	}
	
	/** Reconstructs the URL the client used to make the request. */
	public StringBuffer getRequestURL()
	{
	return null;
	}
	
	/** Returns the part of this request's URL that calls the servlet. */
	public String getServletPath()
	{
	return null;
	}
	
	/** Returns the current session associated with this request; sessions are not supported, returns null. */
	public HttpSession getSession()
	{
	return null;
	}

	/** Returns the current session associated with this request; sessions are not supported, returns null. */
	public HttpSession getSession(boolean create){return null;}

	/** Returns a java.security.Principal object containing the name of the current authenticated user. */
	public Principal getUserPrincipal(){return (auth_user ==null)?null: this;}
	
	/** Checks whether the requested session ID came in as a cookie. */
	public boolean isRequestedSessionIdFromCookie(){return false;}

	/** Checks whether the requested session ID came in as part of the request URL. */
	public boolean isRequestedSessionIdFromUrl(){return false;}

	/** Checks whether the requested session ID came in as part of the request URL. */
	public boolean isRequestedSessionIdFromURL(){return false;}
	
	/** Checks whether the requested session ID is still valid. */
	public boolean isRequestedSessionIdValid(){return false;}
	
	/** Returns a boolean indicating whether the authenticated user is included in the specified logical "role". */
	public boolean isUserInRole(String role){return false;}
	
	/** Returns the value of the named attribute as an Object, or null if no attribute of the given name exists. */	
	public Object getAttribute(String key)
	{
		// Attributes are the init parameters of the last requested container; null when there is
		// none.
		if( lastsci ==null) return null;
	return lastsci.getInitParameter( key);
	}
	
	/** Returns an Enumeration containing the names of the attributes available to this request. */
	public Enumeration getAttributeNames()
	{
		if( lastsci ==null) return null;
	return lastsci.getInitParameterNames();
	}
	
	/** Returns the name of the character encoding used in the body of this request. */
	public String getCharacterEncoding()
	{
			String reqcont= (String) reqheader.get( "content-type");
			if( reqcont ==null) return null;
		String helper= null;
			for( StringTokenizer tokener= new StringTokenizer( reqcont, ";"); tokener.hasMoreTokens();)
			{
				helper= tokener.nextToken().trim();
				// "text/html; charset=UTF-8" yields "UTF-8". The parameter name is matched
				// case-sensitively.
				if( helper.startsWith("charset="))
				return helper.substring(8).trim();
			}
	return null;
	}
	
	/** Returns the length, in bytes, of the request body and made available by the input stream. */
	public int getContentLength()
	{
		String reqcont= (String) reqheader.get( "content-length");
		// Returns -1 when the header is missing or not a decimal integer.
		if( reqcont ==null) return -1;
		try {
		return Integer.parseInt( reqcont);
		} catch( Exception e) { return -1;}
	}
	
	/** Returns the MIME type of the body of the request, or null if the type is not known. */
	public String getContentType()
	{
		return getReqHEntry( "content-type");
	}
	
	/** Retrieves the body of the request as binary data using a ServletInputStream. */
	public ServletInputStream getInputStream()
	{
		return new ServletInputStreamImpl( this);
	}
	
	/** Returns the preferred Locale that the client will accept content in; not supported, returns null. */
	public Locale getLocale()
	{
	return null;
	}
	
	/** Returns an Enumeration of Locale objects acceptable to the client; not supported, returns null. */
	public Enumeration getLocales()
	{
	return null;
	}
	
	/** Returns the value of a request parameter as a String, or null if the parameter does not exist. getParameter("name") returns null instead of "" if the variable name didn't occur */ 
	public String getParameter( String key)
	{
	// The first matching pair wins.
	Vector query_items= getReq_QueryParameters();
	if( query_items ==null) return null;
	for( int f=0; f<query_items.size(); ++f)
	{
	String[] helper= (String[]) query_items.elementAt(f);
	if( helper[0].equals( key)) return helper[1];
	}
	return null;
	}
	
	/** Returns an Enumeration of String objects containing the names of the parameters contained in this request. */
	public Enumeration getParameterNames()
	{
	Vector query_items= getReq_QueryParameters();
	Vector retv= new Vector();
	if( query_items ==null) return retv.elements();
	for( int f=0; f<query_items.size(); ++f)
	{
	String[] helper= (String[]) query_items.elementAt(f);
	retv.addElement(helper[0]);
	}
	return retv.elements();
	}
	
	/** Returns an array of String objects containing all of the values the given request parameter has; the array is empty if the parameter does not exist. */
	public String[] getParameterValues( String key)
	{
		// The array grows by one per match, keeping query order: "a=1&a=2" gives {"1","2"}.
		String retv[]= new String[0];
	Vector query_items= getReq_QueryParameters();
		if( query_items ==null) return retv;
		for( int f=0; f<query_items.size(); ++f)
		{
		String[] helper= (String[]) query_items.elementAt(f);
			if( helper[0].equals( key))
			{
			String[] oldretv= retv;
			retv= new String[oldretv.length+1];
				for( int g=0; g<oldretv.length; ++g) retv[g]= oldretv[g];
			retv[oldretv.length]= helper[1];
			}
		}
	return retv;
	}
	
	/** Returns a java.util.Map of the parameters of this request. */
	public Map getParameterMap(){return null;}
	
	/**
	 * Returns the name and version of the protocol the request uses in the form protocol/majorVersion.minorVersion,
	 * for example, HTTP/1.1. This is the same as the PROTOCOL property.
	 */
	public String getProtocol()
	{
		return getReqHEntry( "PROTOCOL");
	}
	
	/** Retrieves the body of the request as character data using a BufferedReader.  */
	public BufferedReader getReader() throws IOException
	{
		// (Returns null when no character encoding is given)
		String cenc= getCharacterEncoding();
		// Falls back to ISO-8859-1 when the request names no charset.
		if( cenc ==null) cenc= "ISO-8859-1";
	return new BufferedReader(new InputStreamReader( in, cenc));
	}
	
	/** Returns the real path for a given relative path. */
	public String getRealPath( String key)
	{
		return lastsci.getServletContext().getRealPath( key);
	}
	
	/** Returns the Internet Protocol (IP) address of the client that sent the request. */
	public String getRemoteAddr(){return sock.getInetAddress().getHostAddress();}
	
	/** Returns the fully qualified name of the client that sent the request, or the IP address of the client if the name cannot be determined. */
	public String getRemoteHost(){return sock.getInetAddress().getHostName();}
	
	/** Returns a RequestDispatcher object that acts as a wrapper for the resource located at the given path. */
	public RequestDispatcher getRequestDispatcher(String name){return null;}
	
	/** Returns the name of the scheme used to make this request, for example, http, https, or ftp. */
	public String getScheme(){return null;}
	
	/** Returns the host name of the server that received the request. */
	public String getServerName(){return sock.getLocalAddress().getHostName();}
	
	/** Returns the port number on which this request was received. */
	public int getServerPort(){return sock.getLocalPort();}
	
	/**
	 * Returns a boolean indicating whether this request was made using a secure channel,
	 * such as HTTPS. This is an insecure channel implementation and returns false.
	 */
	public boolean isSecure(){return false;}
	
	/** Removes an attribute from this request; not supported, does nothing. */
	public void removeAttribute(String key){}
	
	/** Stores a String attribute as an initialization parameter of the last requested container. */
	public void setAttribute( String key, Object oval)
	{
		// Non-String values are ignored, as is any call before a container was requested.
		if( lastsci ==null) return;
		if( oval instanceof String) lastsci.put( key, oval);
	}
	
	/** Overrides the name of the character encoding used in the body of this request; not supported, does nothing. */
	public void setCharacterEncoding( String key){}
	
	/** Adds the specified cookie to the response; not supported, does nothing. */
	public void addCookie(Cookie cook){}

	/** Adds a response header with the given name and value. */
	public void addHeader( String keywd, String value){ ansheader.addElement(new StringBuffer(keywd).append(": ").append(value).toString());}

	/** Adds a response header with the given name and integer value. */
	public void addIntHeader( String keywd, int value){ ansheader.addElement(new StringBuffer(keywd).append(": ").append(Integer.toString(value)).toString());}

	/** Adds a response header with the given name and date-value. */
	public void addDateHeader( String keywd, long millies){ ansheader.addElement(new StringBuffer(keywd).append(": ").append(HTTPsupport.GetTimeStamp(new Date(millies))).toString());}

	/** Returns a boolean indicating whether the named response header has already been set. */
	public boolean containsHeader( String key){ return (findAnsHeader(key)>=0);}
	
	/** Returns the URL unchanged, as sessions are not supported. */
	public String encodeURL( String url){ return url;}
	
	/** Deprecated. Use encodeURL instead. */
	public String encodeUrl( String key){ return encodeURL( key);}
	
	/** Returns the redirect URL unchanged, as sessions are not supported. */
	public String encodeRedirectURL( String url){ return url;}

	/** Deprecated. Use encodeRedirectURL instead. */
	public String encodeRedirectUrl( String url){ return encodeRedirectURL(url);}
	
	/** Sends an error response to the client usig the specified status code. */
	public void sendError( int code) throws IOException
	{
		// Sends at once, with no body and a zero Content-Length. A message left by setStatus(int,
		// String) is still used as the status text.
		anscode= code;
		sendAnswer( null);
	}
	
	/** Sends an error response to the client using the specified status code and descriptive message. */
	public void sendError( int code, String str) throws IOException
	{
		anscode= code;
		anscodemessage= str;
		sendAnswer( null);
	}
	
	/** Sends a redirect response to the client; not supported, does nothing. */
	public void sendRedirect( String url) throws IOException{}
	
	/** Sets a response header with the given name and value. If the header had already been set, the new value overwrites the previous one. */
	public void setHeader( String keywd, String value)
	{
		int ahi= findAnsHeader( keywd);
		if( ahi<0) ansheader.addElement(new StringBuffer(keywd).append(": ").append(value).toString());
		else ansheader.setElementAt(new StringBuffer(keywd).append(": ").append(value).toString(), ahi);
	}
	
	/** Sets a response header with the given name and integer value. */
	public void setIntHeader( String keywd, int value)
	{
		int ahi= findAnsHeader( keywd);
		if( ahi<0) ansheader.addElement(new StringBuffer(keywd).append(": ").append(Integer.toString(value)).toString());
		else ansheader.setElementAt(new StringBuffer(keywd).append(": ").append(Integer.toString(value)).toString(), ahi);
	}
	
	/** Sets a response header with the given name and date-value. */
	public void setDateHeader( String key, long millies)
	{
		int ahi= findAnsHeader( key);
		if( ahi<0) ansheader.addElement(new StringBuffer(key).append(": ").append(HTTPsupport.GetTimeStamp(new Date(millies))).toString());
		else ansheader.setElementAt(new StringBuffer(key).append(": ").append(HTTPsupport.GetTimeStamp(new Date(millies))).toString(), ahi);
	}
	
	/** Sets the status code for this response in cases where sendError won't do. */
	public void setStatus( int code){ anscode= code;}

	/** Sets the status code and message for this response in cases where sendError won't do. */
	public void setStatus( int code, String str){ anscode= code; anscodemessage= str;}
	
	/** Ends the answer: closes the writer, or else the output stream, if one of them has been requested. */
	public void flushBuffer()
	{
		try {
			// The writer is closed in preference since it wraps sos; PrintWriter.close also
			// pushes its pending encoded bytes into the stream, whose close sends a buffered answer.
			if( pw ==null) { if( sos ==null) return; sos.close(); }
			else pw.close();
		} catch( Exception e) {}
	}
	
	/** Returns the current size of the buffer in use (0 when not used). */
	public int getBufferSize(){ return bufsize;}

	/** Returns a ServletOutputStream for writing binary data in the response. */
	public ServletOutputStream getOutputStream() throws IOException
	{
		// One stream per request. Buffering is fixed by bufsize at creation; later changes go
		// through setBufferSize.
		if( sos ==null) sos= new ServletOutputStreamImpl( this, bufsize>0);
	 return sos;
	}
	
	/** Returns a PrintWriter that sends character text to the client, using the answer character encoding. */
	public PrintWriter getWriter() throws IOException
	{
		// The writer wraps the same output stream and encodes with anscharenc as it stands at the
		// first call; later changes do not affect it.
		if( pw ==null) pw= new PrintWriter(new OutputStreamWriter( getOutputStream(), anscharenc));
		return pw;
	}
	
	/** Returns a boolean indicating whether or not the response has been committed.  */
	public boolean isCommitted(){return false;}
	
	/** Clears any data that exists in the buffer as well as the status code and headers; not supported, does nothing. */
	public void reset(){}

	/** Clears the content of the underlying buffer in the response; not supported, does nothing. */
	public void resetBuffer(){}

	/** Sets the buffer size for the body of the response, also on an already requested output stream. */
	public void setBufferSize( int osz)
	{
		bufsize= osz;
		if( sos !=null) sos.setBufferSize( osz);
	}
	
	/** Sets the length of the content body in the response. For HTTP servlets, this method sets the HTTP Content-Length header. */
	public void setContentLength( int lgt)
	{
			// The tag carries the colon so findAnsHeader matches this header name only.
			String mimetag= "Content-Length:";
		int ahi= findAnsHeader( mimetag);
		if( ahi<0) ansheader.addElement(new StringBuffer(mimetag).append(' ').append(lgt).toString());
		else ansheader.setElementAt(new StringBuffer(mimetag).append(' ').append(lgt).toString(), ahi);
	}
	
	/** Sets the content type of the response being sent to the client. */
	public void setContentType( String stxt)
	{
			String mimetag= "Content-Type:";
		int ahi= findAnsHeader( mimetag);
		if( ahi<0) ansheader.addElement(new StringBuffer(mimetag).append(' ').append(stxt).toString());
		else ansheader.setElementAt(new StringBuffer(mimetag).append(' ').append(stxt).toString(), ahi);
	}
	
	/** Sets the locale of the response; not supported, does nothing. */
	public void setLocale( Locale lc){}
	
	
	/** Indicates whether some other object is equal to this one.  */
	public boolean equals(Object obj){return obj ==this;}

	/** Returns a string representation of this object. */
	public String toString(){return auth_user;}

	/** Returns a hash code value for the object. */
	public int hashCode(){ return (auth_user ==null)?0: auth_user.hashCode();}

	/** Returns the name of this principal. */
	public String getName(){ return auth_user;}
	
	// Intern für die 'echten' Server
	public boolean AnSent(){return ansent;}
	public InputStream getCtxInput(){return in;}
	public OutputStream getCtxOutput(){return out;}
	
}
