/*
 * Renders an HTML status page of the server's service pool, read from the shared Tauron.tau
 * instance. service builds the page only when the request has no extra path. It writes the pool
 * sizes, then one list item per active Service showing its protocol name and current state. escape
 * encodes the request method and object taken from each HTTP context before they enter the markup.
 * The listing is written while holding the actvpool monitor, and the stream is closed at the end
 * of every request, so a request with a path gets an empty response.
 */
package com.cydatec.servlets;

import com.cydatec.tauron.Connector;
import com.cydatec.tauron.ContextFTP;
import com.cydatec.tauron.ContextHTTP;
import com.cydatec.tauron.Service;
import com.cydatec.tauron.Tauron;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class for providing diagnostics informations
 */
public class Diagnostics extends HttpServlet {
    // This is the init method.
    public void init(ServletConfig cfg) throws ServletException {
        super.init(cfg);
    }
    
    // Escapes text for use inside HTML content
    private String escape(String text) {
        // Walks the text one char at a time, replacing the five HTML-significant characters with
        // entities and copying the rest, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; an
        // empty string yields an empty string, and null throws NullPointerException on length().
        StringBuffer buf=new StringBuffer();
        for (int i=0; i<text.length(); i++) {
            char c=text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
    
    // This method will be called upon each new client request.
    public void service(HttpServletRequest req,HttpServletResponse rsp) throws IOException,ServletException {
        ContextHTTP  httpctx;
        ContextFTP   ftpctx;
        OutputStream ostr;
        Service      srv;
        long         vrefer;
        int          loop1;
        
        // A 64 KB buffer lets a long listing be assembled before the container has to commit the
        // response.
        rsp.setBufferSize(64*1024);
        ostr=rsp.getOutputStream();
        
        if (req.getPathInfo() == null) {
    
            ostr.write("<html>".getBytes());
            ostr.write("<head>".getBytes());
            ostr.write("<title>Tauron HTTPD Diagnostics</title>".getBytes());
            ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
            ostr.write("</head>".getBytes());
            ostr.write("<body bgcolor=\"#E8E8E8\">".getBytes());

            // Write pool status
            
            ostr.write("<strong>Service Pool</strong><br>".getBytes());
            ostr.write(("Max pool size = "+Tauron.tau.maxpoolsize+"<br>").getBytes());
            // Locking actvpool keeps the sizes and the element-by-element walk consistent with any
            // other code that changes the list under the same lock.
            synchronized (Tauron.tau.actvpool) {
                ostr.write(("Service: "
                    +"Idle = <strong>"+Tauron.tau.idlepool.size()+"</strong> "
                    +"Active = <strong>"+Tauron.tau.actvpool.size()+"</strong> "
                    +"Total = <strong>"+Tauron.tau.poolcnt+"</strong>"
                    +"<br>").getBytes());
                
                ostr.write("<ul>".getBytes());
                
                // Taken once before the loop so every WAITING entry is measured against the same
                // instant.
                vrefer = System.currentTimeMillis();
                for (loop1=0; loop1<Tauron.tau.actvpool.size(); loop1++) {
                    srv=(Service) Tauron.tau.actvpool.elementAt(loop1);
                    
                    // PROTO_NAME is indexed by the protocol code, so proto must be a valid index
                    // into it.
                    ostr.write(("<li>"+Connector.PROTO_NAME[srv.genctx.proto]).getBytes());
                    // HTTP and HTTPS both use an HTTP context. FTP adds nothing after the name.
                    switch (srv.genctx.proto) {
                        case Connector.PROTO_HTTP:
                        case Connector.PROTO_HTTPS:
                            httpctx=(ContextHTTP) srv.genctx;
                            // The service is waiting for the next request
                            if (srv.doing == Service.DOING_RNEXT) {
                                // Whole seconds since the context last read, truncated: vrefer
                                // 10000 and lastread 2500 print 7 secs.
                                ostr.write((": WAITING since "+((vrefer-srv.genctx.lastread)/1000)+" secs ago").getBytes());
                            } else {
                                // While the source serves (DOING_RELAY), the context's sub-state is
                                // shown too, e.g. "6.3 GET /x".
                                // String.valueOf turns a null entry into "null", so escape never
                                // receives null.
                                ostr.write((": "+srv.doing+(srv.doing == Service.DOING_RELAY?"."+srv.genctx.doing+" ":" ")+escape(String.valueOf(httpctx.getReqHEntry("METHOD")))+" "+escape(String.valueOf(httpctx.getHeader("OBJECT"))))
                                  .getBytes());
                            }
                            break;
                        case Connector.PROTO_FTP:
                            // The cast is made but no text is written, so an FTP entry shows only
                            // its protocol name.
                            ftpctx=(ContextFTP) srv.genctx;
                            
                            break;
                    }
                    ostr.write("</li>".getBytes());
                }
                ostr.write("</ul>".getBytes());
            }
            
            ostr.write("</body>".getBytes());
            ostr.write("</html>".getBytes());
        }

        ostr.close();
    }
}
