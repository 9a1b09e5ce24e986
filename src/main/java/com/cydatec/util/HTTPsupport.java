package com.cydatec.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Supporto del protocollo HTTP: URL, codici di stato, date e tipi MIME.
 */
public class HTTPsupport
{

public static final String[][] httpstcodes={
	{"100","Continue"},{"101","Switching Protocols"},
	{"200","OK"},{"201","Created"},{"202","Accepted"},{"203","Non-Authoritative Information"},
	{"204","No Content"},{"205","Reset Content"},{"206","Partial Content"},
	{"300","Multiple Choices"},{"301","Moved Permanently"},{"302","Found"},{"303","See Other"},
	{"304","Not Modified"},{"305","Use Proxy"},{"307","Temporary Redirect"},
	{"400","Bad Request"},{"401","Unauthorized"},{"402","Payment Required"},{"403","Forbidden"},
	{"404","Not Found"},{"405","Method Not Allowed"},{"406","Not Acceptable"},
	{"407","Proxy Authentication Required"},{"408","Request Timeout"},{"409","Conflict"},
	{"410","Gone"},{"411","Length Required"},{"412","Precondition Failed"},
	{"413","Request Entity Too Large"},{"414","Request-URI Too Long"},{"415","Unsupported Media Type"},
	{"416","Requested Range Not Satisfiable"},{"417","Expectation Failed"},
	{"500","Internal Server Error"},{"501","Not Implemented"},{"502","Bad Gateway"},
	{"503","Service Unavailable"},{"504","Gateway Timeout"},{"505","HTTP Version Not Supported"}
	};

private static final String[] mimetypes={
	"html","text/html",			"htm","text/html",			"txt","text/plain",
	"css","text/css",			"js","text/javascript",		"xml","text/xml",
	"json","application/json",	"gif","image/gif",			"jpg","image/jpeg",
	"jpeg","image/jpeg",		"png","image/png",			"ico","image/x-icon",
	"svg","image/svg+xml",		"pdf","application/pdf",	"zip","application/zip",
	"gz","application/gzip",	"jar","application/java-archive",
	"mp3","audio/mpeg",			"wav","audio/wav",			"mp4","video/mp4",
	"mpg","video/mpeg",			"mpeg","video/mpeg"
	};

/**
 * Divide l'oggetto richiesto in {oggetto, schema, utente, host, porta, percorso, query}:
 * "http://h:80/a?x" da' schema "http", host "h", porta "80", percorso "/a" e query "x".
 * Per "/a?x" schema, utente, host e porta sono null; senza '?' la query e' null.
 */
public static String[] ParseURL(String url)
{
String[] ret=new String[7];
ret[0]=url;
String rest=url;
int pos=rest.indexOf('?');
if (pos>=0) { ret[6]=rest.substring(pos+1); rest=rest.substring(0,pos); }
pos=rest.indexOf("://");
if (pos>0 && !rest.startsWith("/"))
	{
	ret[1]=rest.substring(0,pos);
	rest=rest.substring(pos+3);
	pos=rest.indexOf('/');
	String host=(pos<0?rest:rest.substring(0,pos));
	rest=(pos<0?"/":rest.substring(pos));
	pos=host.lastIndexOf('@');
	if (pos>=0) { ret[2]=host.substring(0,pos); host=host.substring(pos+1); }
	pos=host.lastIndexOf(':');
	if (pos>=0) { ret[4]=host.substring(pos+1); host=host.substring(0,pos); }
	ret[3]=host;
	}
ret[5]=rest;
return(ret);
}

/**
 * Toglie il quoting dell'URL: %XX diventa il carattere del codice XX, '+' uno spazio.
 */
public static String SubstituteHTTPQuotes(String s)
{
StringBuffer sb=new StringBuffer(s.length());
for (int i=0;i<s.length();i++)
	{
	char c=s.charAt(i);
	if (c=='+') c=' ';
	else if (c=='%' && i+2<s.length())
	   {
	   int hi=Character.digit(s.charAt(i+1),16);
	   int lo=Character.digit(s.charAt(i+2),16);
	   if (hi>=0 && lo>=0) { c=(char)((hi<<4)+lo); i+=2; }
	   }
	sb.append(c);
	}
return(sb.toString());
}

/**
 * Data in formato RFC 1123, ad es. "Thu, 17 Dec 2026 19:01:28 GMT".
 */
public static String GetTimeStamp(Date d)
{
SimpleDateFormat sdf=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
return(sdf.format(d));
}

public static String GetMimeType(String ext)
{
for (int i=0;i<mimetypes.length;i+=2)
	if (mimetypes[i].equalsIgnoreCase(ext)) return(mimetypes[i+1]);
return("application/octet-stream");
}

/**
 * Toglie i tag e riporta le entita' XML ai caratteri.
 */
public static String StripXML(String s)
{
s=s.replaceAll("<[^>]*>","");
return(s.replace("&lt;","<").replace("&gt;",">").replace("&quot;","\"").replace("&apos;","'").replace("&amp;","&"));
}

}
