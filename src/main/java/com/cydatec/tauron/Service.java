/*
 * Runs one worker thread per instance that waits for a connection context, serves it according to
 * its protocol, then moves itself from the active pool back to the idle pool of its Tauron.
 * Execute hands in a context and wakes the thread, while run blocks as long as genctx is null, so
 * a context should only be given to an idle service. For HTTP, each request on the connection is
 * matched to the Source whose pattern scores highest, checked against that source's
 * authentication, and passed to it. The public doing field records which stage the thread has
 * reached.
 */
package com.cydatec.tauron;

import com.cydatec.io.B64DecoderInputStream;
import com.cydatec.util.HTTPsupport;

import java.io.ByteArrayInputStream;

public class Service implements Runnable {
	/**
	 * Stage values kept in doing while a connection is handled; DOING_ENDED marks an idle service.
	 */
	public static final int DOING_START =1;
	public static final int DOING_SERVE =2;
	public static final int DOING_SOURC =3;
	public static final int DOING_AUTHR =4;
	public static final int DOING_REQST =5;
	public static final int DOING_RELAY =6;
	public static final int DOING_RNEXT =9;

	public static final int DOING_ENDED =   0;

	  Tauron tau;
	Thread runner=null;
	public Context genctx=null;
        public int doing= 0;

	public Service(Tauron t)
	{
	  tau=t;
	  // The thread starts at once and parks in run until Execute supplies a context.
	  runner=new Thread(this);
	  runner.start();
	}

	/**
	 * Both Execute and run synchronize on this service, so this notify wakes the wait in run.
	 */
	public synchronized void Execute(Context o)
	{
	  genctx=o;
	  notify();
	}
	
	public synchronized void run() {
	  while (true) {
	    try {
	      while (true) {
	        while (genctx==null) wait();
                doing= DOING_START;
	        try {
	        switch (genctx.proto) {
	          case Connector.PROTO_HTTP:
	          case Connector.PROTO_HTTPS:
	            ServeHTTP();
	            break;
	          case Connector.PROTO_FTP:
	            ServeFTP();
	            break;
	          }
	        } catch (Throwable e) { genctx.Finish(); } // a failed connection is closed, and the service goes back to idle

                // The move from the active to the idle pool happens under the idlepool lock, so
                // genctx is already cleared before another caller can take this service from the
                // idle pool.
                synchronized (tau.idlepool) {
                  doing= DOING_ENDED;
                  tau.actvpool.removeElement(this);
                  genctx=null;
                  tau.idlepool.addLast(this);
                }
	      }
	    } catch (Exception e) {  }
        }
	}

	private void ServeHTTP()
	{
          doing= DOING_SERVE;
	  ContextHTTP httpctx= (ContextHTTP)genctx;
	  while (true) {
	    String kw[]= httpctx.readHTTPHead();
	    if (kw==null) break; //strange probably broken connection
	    httpctx.initAnsHeader(httpctx.base_ansheader);
	    String obj= HTTPsupport.SubstituteHTTPQuotes(kw[5]);
	    Tauron.tau.stats.AddRequest(httpctx.sock, obj);

	    // A non-null fourth request field is answered with 501, and the loop goes on to read the
	    // next request on the same connection.
	    if (kw[3]!=null) {
	      httpctx.anscode=501;
	      httpctx.sendAnswer(null);
                doing= DOING_RNEXT;
	      continue;
              }

            doing= DOING_SOURC;

	    Source src=null;
	    int rtl=0;
            // Only the first replaceURL entry whose suffix ends the object is applied; an entry
            // {".htm", ".html"} turns "/a/b.htm" into "/a/b.html".
            for (int n=0; n<(tau.replaceURL.size()); n++) {
              String rep[]= (String[])tau.replaceURL.elementAt(n);
              if (obj.endsWith(rep[0])) {
                obj= obj.substring(0,(obj.length()-rep[0].length()))+rep[1];
                break;
              }
            }
	    char co[]= obj.toCharArray();
	    // The strict comparison keeps the earlier source on equal scores, and a score of 0 never
	    // selects a source.
	    for (int i=0; i<tau.sources.size(); i++) {
	      Source s= (Source)tau.sources.elementAt(i);
	      int t= s.TestMatch(obj, co);
	      if (rtl<t) { rtl=t; src=s; }
	    }
	    if (src==null) src= tau.fallbacksource;
	    if (src==null) {
	      httpctx.anscode=503;
	      httpctx.sendAnswer(null);
                doing= DOING_RNEXT;
              continue;
	    }
	    //authenticate against source
              doing= DOING_AUTHR;

 	    boolean ok= false;
	    String usr= null;
	    switch (src.auth_type) {
	      case Source.AUTH_NONE:
	        ok= true;
	        break;
	      case Source.AUTH_BASIC:
                // Any exception, such as a missing Authorization header, leaves ok false and leads
                // to 401. Any auth_type other than these two cases, AUTH_DIGEST included, also
                // leaves ok false.
                try {
	          if (httpctx.getAuthType().equals("BASIC")) {
	            String s= httpctx.getReqHEntry("authorization");
	            // Skips the six-character scheme word and its space, leaving the Base64
	            // credentials. After decoding, the text is split at the first colon, so the
	            // password may itself contain colons.
	            s= s.substring(6);
	            B64DecoderInputStream z= new B64DecoderInputStream(new ByteArrayInputStream(s.getBytes()));
	            byte p[]= new byte[1024];
	            int n= z.read(p);
	            s= new String(p, 0, n);
	            n= s.indexOf(":");
	            if (n>=0) {
	              usr= s.substring(0,n);
	              ok= src.VerifyAuth(usr, s.substring(n+1));
	            }
	          }
	        } catch (Exception e) {  }
	        break;
	      }
	    //process on source
              doing= DOING_REQST;
	    if (ok) {
              Tauron.tau.stats.AddCredential(httpctx.sock, usr);
              httpctx.auth_user= usr;
	      if (src.striprefix!=null) {
	        if (obj.startsWith(src.striprefix)) {
	          obj=obj.substring(src.striprefix.length());
	          }
	        }
	      // Leading slashes are removed so the path is relative to a docroot; if nothing remains,
	      // defdoc is used instead.
	      for (; obj.startsWith("/"); obj=obj.substring(1));
	      if (obj.length()==0) { //empty URL
	        if (src.defdoc!=null) obj= src.defdoc;
	        }
	      httpctx.SetPathInfo(obj);
              httpctx.doing= 0;
              doing= DOING_RELAY;
	      if (!src.Serve(obj, httpctx)) { // nothing sent, 404 not-found
	        httpctx.anscode=404;
	        httpctx.sendAnswer(null);
	        }
	      }
	    else { //auth problem, not done
	      httpctx.anscode=401;
	      httpctx.ansheader.addElement("WWW-Authenticate: Basic realm=\"Tauron HTTPD/1.0.0001\"");
	      httpctx.sendAnswer(null);
	      }
            doing= DOING_RNEXT;
	    }
	  //close connection
	  genctx.Finish();
	  genctx=null;

	}
	
	private void ServeFTP()
	{
          doing= DOING_SERVE;
	  }

	}
