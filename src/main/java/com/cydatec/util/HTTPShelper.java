/*
 * Fetches a URL with Commons HttpClient and returns the response body as bytes. A static block
 * registers its own socket factory for https on port 443, process-wide. Instances hold a default
 * URL and credentials that RetrieveData uses when its arguments are null, plus proxy settings in
 * the px_ fields, which are used when px_host is set. RetrieveData sends a GET or POST, follows
 * one 302 redirect by hand while carrying a cookie, and returns null on any failure.
 */
package com.cydatec.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Procedure in appoggio a HTTPClient (Commons).
 */
public class HTTPShelper
{
static public TrustManager[] trustAllCerts=null;

static
  {
  // Registration replaces the https Protocol for every HttpClient in the JVM; if it fails, the
  // failure is ignored.
  try { Protocol.registerProtocol("https",new Protocol("https", new FakeSSLSocketFactory(),443)); }
  catch (Exception e) { }
  // Create a trust manager that does not validate certificate chains

  trustAllCerts=new TrustManager[]
        {
        new X509TrustManager() 
            {
            public X509Certificate[] getAcceptedIssuers() { return(null); }
            public boolean isServerTrusted(X509Certificate[] certs) { return(true); }
            public boolean isClientTrusted(X509Certificate[] certs) { return(true); }
            public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            public void checkClientTrusted(X509Certificate[] certs, String authType) { }
            }
        };
  }

//	-----------------------------------------------------------------------------------------
//
// CLASS FakeSSLSocketFactory: accetta certificati SSL pubblici che non sono stati firmati 
// da un Certificate Authority riconosciuta.
//
//-----------------------------------------------------------------------------------------
//
static class FakeSSLSocketFactory implements SecureProtocolSocketFactory
    {
    public FakeSSLSocketFactory()
        {
        }

    private SSLSocketFactory getFakeSSLSocketFactory()
        {
    	SSLSocketFactory factory = null;
        try
            {
        	// A new SSLContext is built for each socket, initialized with trustAllCerts and the
        	// default key managers and random source.
        	SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, trustAllCerts, null);
        	factory = sslcontext.getSocketFactory();
            }
        catch(Exception e)
            {
        	e.printStackTrace();
            }    
        return factory;
        }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
    	throws IOException, UnknownHostException
        {
        SSLSocket ss=(SSLSocket)getFakeSSLSocketFactory().createSocket(host, port, clientHost, clientPort);
        if (verifyHostname(ss)) return(ss); else return(null);
        }

    public Socket createSocket(String host, int port)
    	throws IOException, UnknownHostException
        {
        SSLSocket ss=(SSLSocket)getFakeSSLSocketFactory().createSocket(host, port);
        if (verifyHostname(ss)) return(ss); else return(null);
        }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException, UnknownHostException
        {
        SSLSocket ss=(SSLSocket)getFakeSSLSocketFactory().createSocket(socket, host, port, autoClose);
        if (verifyHostname(ss)) return(ss); else return(null);
        }

    
   private boolean verifyHostname(SSLSocket socket) throws SSLPeerUnverifiedException, UnknownHostException
       {
       return(true);
       }
   

    }

String m_url=null;
String m_user=null;
String m_pass=null;

String px_host=null;
int px_port=0;
String px_user=null;
String px_pass=null;
String px_realm=null;
String px_source=null;

public HTTPShelper()
{
}

public HTTPShelper(String url,String user,String pass)
{
m_url=url;
m_user=user;
m_pass=pass;
}

/**
 * A null meth_url, meth_user or meth_pass falls back to the constructor's values; a null post
 * means GET, otherwise POST with post as the body. Exceptions during the request are printed and
 * give a null result instead of propagating.
 */
public byte[] RetrieveData(String meth_url,byte[] post,String meth_user,String meth_pass,String ctype) throws Exception
{
byte[] rv=null;
meth_url=(meth_url==null?m_url:meth_url);
meth_user=(meth_user==null?m_user:meth_user);
meth_pass=(meth_pass==null?m_pass:meth_pass);
HttpMethod method=null;
if (post==null) method=new GetMethod(meth_url); 
   else
      {
      PostMethod pm=new PostMethod(meth_url);
      pm.setRequestBody(new ByteArrayInputStream(post));
      pm.setRequestContentLength(post.length);
      method=pm;
      }
// Sets Content-type on the request, for GET as well as POST.
if (ctype!=null) method.setRequestHeader("Content-type",ctype);
HttpClient client=new HttpClient();
HttpState state = client.getState();
HostConfiguration hostconfig = client.getHostConfiguration();
// Credentials are sent preemptively and set with null realm and host, so they act as the default
// for any host.
if (meth_user==null) method.setDoAuthentication(false); 
   else
      {
      method.setDoAuthentication(true); // authentication di tipo stateful
      state.setAuthenticationPreemptive(true); // authentication di tipo preemptive
      state.setCredentials(null,null,new UsernamePasswordCredentials(meth_user,meth_pass)); // preset credentials
      }
if (px_host!=null)
   {
   hostconfig.setProxy(px_host,px_port);
   // Proxy credentials apply only when a proxy host is set, and are scoped to px_realm and
   // px_host.
   if (px_user!=null)
      {
      state.setAuthenticationPreemptive(true); // authentication di tipo preemptive
      state.setProxyCredentials(px_realm,px_host,new UsernamePasswordCredentials(px_user,px_pass)); // preset credentials
      }
   }
try {
    // Redirects are handled by hand below so that the cookie from the redirect response can be
    // passed on.
    method.setFollowRedirects(false);
	client.executeMethod(method);
	int sc=method.getStatusCode();
	// Only 302 is followed, and only once; any other status, including a second redirect, ends as
	// an error and a null result.
	if (sc==302) 
		{
		Header h=method.getResponseHeader("Location");
		if (h!=null)
		   {
		   System.out.println("Redirecting to "+h.getValue());
		   HttpMethod redir=new GetMethod(h.getValue()); 
		   // The redirect target is a plain GET, sent without credentials or the original body.
		   redir.setDoAuthentication(false);
		   // cookie ricevuto con la risposta di redirect
		   h=method.getResponseHeader("Set-Cookie");
		   if (h!=null)
		       {
		       String cook=h.getValue();
		       int semic=cook.indexOf(';');
		       // Keeps only the part before the first ';', so "ID=abc; Path=/" becomes "ID=abc".
		       if (semic>0) cook=cook.substring(0,semic);
		       redir.setRequestHeader("Cookie",cook);
		       }
		   client.executeMethod(redir);
		   method=redir;
		   sc=method.getStatusCode();
		   }
		}
	// Any status other than 200 prints the response headers and throws, and the catch below turns
	// that into a null return.
	if (sc!=HttpStatus.SC_OK)
		{
		Header[] eheaders=method.getResponseHeaders();
		if (eheaders!=null) 
		   for (int i=0;i<eheaders.length;i++)
		       System.out.println(eheaders[i].getName()+"='"+eheaders[i].getValue()+"'");
	    throw(new Exception("HTTP error code "+sc));
		}
	rv=method.getResponseBody();
	}
catch (Exception e) { e.printStackTrace(); }
// Runs after both success and failure, since the catch above swallows exceptions.
method.releaseConnection();
return(rv);
}

}
