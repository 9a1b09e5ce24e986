/*
 * Runs a script found under a docroot through the configured cgiexec program and relays its output
 * as the HTTP answer. Serve finds the file, builds a CGI environment from Context.environ plus the
 * request headers, starts cgiexec with the script path as its argument, feeds it the request body,
 * and copies its standard output to the client. With the STRIPHEAD option, the script's leading
 * header block is moved into the answer headers. h.doing is stepped from 1 to 13 to mark progress.
 */
package com.cydatec.tauron;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SourceCGI extends Source {
     File cgiexec= null;
     String defctyp= null;
     File workdir= null;
     /**
      * Only its length is used; each request allocates its own arrays of this size.
      */
     byte buff[]= new byte[4096];

     /**
      * Compares canonical paths with a trailing separator added, so root /www accepts /www/a but
      * rejects /www2/a and any uri that uses ../ to leave the root. An IOException counts as
      * outside.
      */
     private static boolean isUnderRoot(File root, File f) {
       try {
         String r= root.getCanonicalPath();
         String p= f.getCanonicalPath();
         if (!r.endsWith(File.separator)) r= r+File.separator;
         return p.startsWith(r);
       } catch (IOException e) { return false; }
     }

     public void loadSpecParams(String e[])
       throws Exception
       {
       if (e[0].equals("cgiexec")) {
         cgiexec= new File(e[1]);
         }
       else if (e[0].equals("defctyp")) {
         defctyp= e[1];
         }
       else if (e[0].equals("workdir")) {
         workdir= new File(e[1]);
         }

       }
     public boolean Serve(String uri, ContextHTTP h) {
       h.doing= 1;
       int x= uri.lastIndexOf('.');
       String typ="";
       if (x>0) typ= uri.substring(x+1);
       x= 0;
       File f= null;
       // The first docroot that holds a regular file at uri is used.
       while (x<docroots.size()) {
         File root= (File)docroots.elementAt(x);
         f= new File(root, uri);
         if (isUnderRoot(root, f) && f.exists() && f.isFile()) break;
         x++;
         }
       if (x>=docroots.size()) return false; //does not exist
       h.doing= 2;
       Hashtable env=null;
       try {
         // The shared environment is cloned so that per-request entries don't reach it.
         env= (Hashtable)Context.environ.clone();
         } catch (Exception e) {
         env= new Hashtable();
         }
       h.doing= 3;
       try {
         env.put("GATEWAY_INTERFACE", "CGI/1.1");
         env.put("SERVER_SOFTWARE", "TAURON/1.2");
         env.put("SERVER_PROTOCOL", "HTTP/1.1");
         env.put("SERVER_PORT_SECURE","0");
         env.put("SERVER_PORT","80");
         h.doing= 4;
         Enumeration eenv= h.getHeaderNames();
         while (eenv.hasMoreElements()) {
           String n= (String)eenv.nextElement();
           if (n.equals("OBJECT")) {
             env.put("REQUEST_URI",h.getHeader(n));
             }
           else if (n.equals("METHOD")) {
             env.put("REQUEST_METHOD",h.getHeader(n));
             }
           else if (n.equals("PATHINFO")) {
             env.put("PATH_INFO",h.getHeader(n));
             env.put("PATH_TRANSLATED", f.getAbsolutePath());
             env.put("SCRIPT_NAME", h.getHeader(n));
             }
           else if (n.equals("PROTOCOL")) continue;
           else {
             // Other headers become HTTP_ variables; for example, "User-Agent" gives
             // HTTP_USER_AGENT.
             env.put("HTTP_"+n.toUpperCase().replace('-','_').trim(), h.getHeader(n));
             }
           }
         h.doing= 5;
         if (h.hasInput()) {
           if (h.getContentType()!=null) env.put("CONTENT_TYPE", h.getContentType());
           env.put("CONTENT_LENGTH", Integer.toString(h.getContentLength()));
           }
         env.put("QUERY_STRING", h.getQueryString());
         } catch (Exception z) { z.printStackTrace(); }

       h.doing= 6;
       Process p=null;
       try {
         String envs[]= new String[env.size()];
         Enumeration e= env.keys();
         int n=0;
         while (e.hasMoreElements()) {
           String k= (String)e.nextElement();
           envs[n++]= k+"="+env.get(k);
           }
         // The script path is passed as the argument to cgiexec, and workdir, when set, becomes
         // the process's working directory.
         h.doing= 7;
         if (workdir==null)
         p= Runtime.getRuntime().exec(new String[] {cgiexec.getAbsolutePath(), f.getAbsolutePath()}, envs);
         else p= Runtime.getRuntime().exec(new String[] {cgiexec.getAbsolutePath(), f.getAbsolutePath()}, envs, workdir);
         if (defctyp!=null) h.ansheader.addElement("Content-type: "+defctyp);
	 h.setBufferizedAnswer(true);
         h.setBufferSize(2048);
         h.doing= 8;
         try {
         // Standard error is closed at once, so the process's error output is not read.
         InputStream pe= p.getErrorStream();
         pe.close();
         h.doing= 9;
         OutputStream pi= p.getOutputStream();
         if (h.hasInput()) {
           x= h.getContentLength();
           // Exactly Content-Length bytes are copied to the process's input in chunks of up to
           // 4096, stopping early at the end of the client input. Closing the input afterwards
           // signals the end of the body to the script.
           byte b[]= (new byte[Math.min(x,buff.length)]);
           while (x>0) {
             int k= h.in.read(b,0,Math.min(x,b.length));
             if (k<0) break;
             pi.write(b,0,k);
             x-=k;
             }
           }
         pi.close();
         h.doing= 10;
         InputStream pp= p.getInputStream();
         OutputStream out= h.getOutputStream();
         byte b[]= new byte[buff.length];	// one buffer for each request
         String headr="";
         boolean header= TestOption("STRIPHEAD");
         h.doing= 11;
         while (true) {
           int k= pp.read(b);
           boolean r= true;
           if (k<0) break;
           // A zero-byte read sleeps 100 ms before retrying.
           if (k==0) { r= false; }
           else if (header) {
             int hl= 4;
             String s= headr+new String(b,0,k);
             // The header search runs over text carried from earlier reads plus this chunk, trying
             // CRLF CRLF first and then LF LF.
             x= s.indexOf("\r\n\r\n");
             if (x<0) { hl= 2; x= s.indexOf("\n\n"); }
             if (x>=0) {
               h.ansheader.addElement(s.substring(0,x));
               header=false;
               // x is an index into s, and subtracting the carried length turns it into an offset
               // in b. For the chunk "A: 1\r\n\r\nbody" with nothing carried, x becomes 4+4=8, so
               // "body" is written.
               x+= hl-headr.length();
               out.write(b, x, k-x);
               }
             else {
               headr= s;
               }
             }
           else {
             out.write(b, 0, k);
             }
           if (r==false) Thread.sleep(100);
           }
         pp.close();
         h.doing= 12;
         } catch (Exception ex) { ex.printStackTrace(); p.destroy(); }
       h.flushBuffer();
       h.doing= 13;
       } catch (Exception e) { e.printStackTrace(); }
  
       // true is returned once the file is found, even if the process failed, so Service sends no
       // 404 in that case.
       return true;
     }

   }
