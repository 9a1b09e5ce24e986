/*
 * Proxies a whois lookup and renders the answer as HTML. service takes the registry name from the
 * path info and the lookup text from the query string, then maps the name to a registry host. It
 * writes links that repeat the same query against each of the five registries. It then opens a TCP
 * connection, sends the query line and copies the reply byte by byte into the page, encoding HTML
 * special characters and turning newlines into <br>. Missing input, an unknown registry or a
 * failed connection each produce an explanatory heading instead, and the stream is closed in every
 * case.
 */
package com.cydatec.servlets;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class for retrieving whois informations
 */
public class Whois extends HttpServlet {
    // This is the init method.
    public void init() throws ServletException {
    }
    
    // Escapes text for use inside HTML attributes
    private String escape(String text) {
        // Replaces the five HTML-significant characters with entities so the query can sit inside
        // the double-quoted href values below; null input throws NullPointerException.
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
        OutputStream ostr;
        String       host;
        String       uri;
        String       qury,vres;
        Socket       skt;
        int          dato;
        BufferedInputStream istr;
        
        rsp.setBufferSize(64*1024);
        ostr=rsp.getOutputStream();
        
        // do/while(false) gives a scope that break can leave, so the missing-input page skips the
        // normal page and goes straight to the close.
        do {
            uri=req.getPathInfo();
            qury=req.getQueryString();
            // A request needs both a path naming the registry and a query string holding the
            // lookup text; without either, only this notice is sent.
            if ((uri == null) || (qury == null)) {
                ostr.write("<html>".getBytes());
                ostr.write("<head>".getBytes());
                ostr.write("<title>Whois</title>".getBytes());
                ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
                ostr.write("</head>".getBytes());
                ostr.write("<body bgcolor=\"#FFFFFF\">".getBytes());
                
                ostr.write("<h1>A Whois register and IP address must be provided</h1>".getBytes());
                
                ostr.write("</body>".getBytes());
                ostr.write("</html>".getBytes());
                break;
            }
    
            ostr.write("<html>".getBytes());
            ostr.write("<head>".getBytes());
            ostr.write("<title>Tauron HTTPD Statistics - OptionBar</title>".getBytes());
            ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
            ostr.write("</head>".getBytes());
    
            ostr.write("<body bgcolor=\"#E8E8E8\">".getBytes());
            ostr.write("<font face=\"Symbol\" size=\"+7\"> </font> ".getBytes());
    
            // Connect to proper Whois server
            host=null;
            // Exact matches select the host; an unknown name leaves host null and produces the
            // invalid-register heading.
            if (uri.equals("ripe")) {
                host="whois.ripe.net";
            }
            if (uri.equals("arin")) {
                host="whois.arin.net";
            }
            if (uri.equals("apnic")) {
                host="whois.apnic.net";
            }
            if (uri.equals("lacnic")) {
                host="whois.lacnic.net";
            }
            if (uri.equals("afrinic")) {
                host="whois.afrinic.net";
            }
            if (host == null) {
                ostr.write("<h1>Invalid Whois register provided</h1>".getBytes());
            } else {
                // The query is escaped inside each href so a quote in it can't end the attribute.
                ostr.write("<a href=\"/whois/ripe?".getBytes());
                ostr.write(escape(qury).getBytes());
                ostr.write("\">[ripe]</a>".getBytes());
                ostr.write("&nbsp;".getBytes());
                ostr.write("<a href=\"/whois/arin?".getBytes());
                ostr.write(escape(qury).getBytes());
                ostr.write("\">[arin]</a>".getBytes());
                ostr.write("&nbsp;".getBytes());
                ostr.write("<a href=\"/whois/apnic?".getBytes());
                ostr.write(escape(qury).getBytes());
                ostr.write("\">[apnic]</a>".getBytes());
                ostr.write("&nbsp;".getBytes());
                ostr.write("<a href=\"/whois/lacnic?".getBytes());
                ostr.write(escape(qury).getBytes());
                ostr.write("\">[lacnic]</a>".getBytes());
                ostr.write("&nbsp;".getBytes());
                ostr.write("<a href=\"/whois/afrinic?".getBytes());
                ostr.write(escape(qury).getBytes());
                ostr.write("\">[afrinic]</a>".getBytes());
                ostr.write("<br><br>".getBytes());
            
                // Whois servers read one query line ending in CRLF and close the connection after
                // replying, which ends the read loop below.
                vres=qury+"\r\n";
                try {
                    // Port 43 is the standard whois port; a failed host lookup or connect throws
                    // into the outer catch.
                    skt=new Socket(host,43);
                    try {
                        // Send query
                        istr=new BufferedInputStream(skt.getInputStream());
                        
                        // The query goes out unescaped, as received, encoded with the platform
                        // default charset.
                        skt.getOutputStream().write(vres.getBytes());
                        skt.getOutputStream().flush();
                        // Read data back from server
                        while (true) {
                            // Reads one byte at a time until -1 at end of stream; '\r' passes
                            // through unchanged while '\n' becomes a line break.
                            dato=istr.read();
                            if (dato<0) {
                                istr.close();
                                break;
                            } else if (dato == '\n') {
                                ostr.write("<br>".getBytes());
                            } else if (dato == '&') {
                                ostr.write("&amp;".getBytes());
                            } else if (dato == '<') {
                                ostr.write("&lt;".getBytes());
                            } else if (dato == '>') {
                                ostr.write("&gt;".getBytes());
                            } else if (dato == '"') {
                                ostr.write("&quot;".getBytes());
                            } else if (dato == '\'') {
                                ostr.write("&#39;".getBytes());
                            } else {
                                // write(int) emits the low eight bits, so every other reply byte
                                // is copied unchanged.
                                ostr.write(dato);
                            }
                        }
                    }
                    catch (Exception e2) {
                        // An error after connecting adds this heading after whatever reply text
                        // was already copied.
                        ostr.write("<h1>Whois query failed</h1>".getBytes());
                    }
                    // Runs after both a normal and a failed read; if close itself throws, the
                    // outer catch adds a second failure heading.
                    skt.close();
                }
                catch (Exception e) {
                    ostr.write("<h1>Whois query failed</h1>".getBytes());
                }
            }
    
            ostr.write("</body>".getBytes());
            ostr.write("</html>".getBytes());
        }
        while (false);

        ostr.close();
    }
}
