/*
 * Serves a framed usage-statistics site whose pages are chosen by the request's path info: a
 * frameset, an option bar, a per-hash request list, and connection tables for the last minute,
 * hour, day or week taken from Tauron.tau.stats. init can load a CSV table of IP ranges with
 * country codes into ip2c, packing each row into a long[4]. service then looks up each
 * connection's IPv4 address in that table to show a flag image and code. The flag settings, the
 * country switch and ip2c are set in init and only read by service. The stream is closed at the
 * end of every response, so an unknown path yields an empty body.
 */
package com.cydatec.servlets;

import com.cydatec.tauron.Tauron;
import com.cydatec.util.CSVRead;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class for providing usage statistics
 */
public class Statistics extends HttpServlet {
    /**
     * Directory placed between slashes in flag image URLs, e.g. "flags" gives "/flags/de.gif";
     * only used when country is true.
     */
    String flag_dir;
    /**
     * Suffix appended after the lowercased country code; init overwrites this default with the
     * init parameter, which is null when the parameter is absent.
     */
    String flag_ext;
    
    /**
     * Becomes true only after the CSV table opens in init; it gates the per-row lookup in service.
     */
    boolean country;
    
    /**
     * Rows of {rangeStart, rangeEnd, packed 2-byte code, packed 3-byte code}, kept in file order;
     * stays null until a table opens.
     */
    Vector ip2c;
    
    /**
     * These defaults hold until init runs; country false keeps service away from ip2c while it is
     * null.
     */
    public Statistics() {
        flag_dir="";
        flag_ext=".";
        
        country=false;
        
        ip2c=null;
    }
    
    // Escapes text for use inside HTML content and attributes
    private String escape(String text) {
        // Encodes both quote kinds, so its output can sit inside a double- or single-quoted
        // attribute as well as in element text; null input throws NullPointerException.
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
    
    /**
     * Reads a signed byte as its unsigned value 0..255, e.g. -64 becomes 192, so shifted bytes
     * carry no sign bits into higher positions.
     */
    private int b2i(byte b) {
        if (b<0) {
            return (b+256);
        } else {
            return b;
        }
    }
    
    // This is the init method.
    public void init(ServletConfig cfg) throws ServletException {
        // The do/while(false) block is a scope that break can leave: a missing flag_ext or
        // flag_dir stops before any table is read, leaving country false.
        String    rawdata;
        long[]    vip;
        CSVRead   csv;
        String    realpath;
        String[]  row;
        
        // Get IP2Country database
        do {
            flag_ext=cfg.getInitParameter("flag_ext");
            if (flag_ext == null) {
                break;
            }
            flag_dir=cfg.getInitParameter("flag_dir");
            if (flag_dir == null) {
                break;
            }
            // Configure IP2Country decoder
            rawdata=cfg.getInitParameter("ip2country");
            // Without an ip2country parameter no table is loaded; getRealPath maps the configured
            // web-app path to a file-system path for CSVRead.
            if (rawdata != null) {
                realpath=cfg.getServletContext().getRealPath(rawdata);
                csv=new CSVRead(realpath);
                if (csv.Open()) {
                    country=true;
                    ip2c=new Vector();
                    // Fetch returning null ends the loop; each row gives lower and upper range
                    // bounds as decimal numbers, then two code columns whose first two and first
                    // three bytes are kept.
                    while ((row=csv.Fetch(CSVRead.TRIM_QUOTES)) != null) {
                        try {
                            // A row that is short, non-numeric or has too-short codes throws
                            // before addElement and is skipped by the empty catch.
                            vip=new long[4];
                            vip[0]=Long.parseLong(row[0]);
                            vip[1]=Long.parseLong(row[1]);
                            rawdata=row[2];
                            // Packs the first two bytes big-endian into 16 bits: "DE" gives
                            // (68<<8)+69 = 17477.
                            vip[2]=(b2i(rawdata.getBytes()[0])<<8)+b2i(rawdata.getBytes()[1]);
                            rawdata=row[3];
                            // Packs three bytes into 24 bits the same way: "DEU" gives
                            // (68<<16)+(69<<8)+85 = 4474197.
                            vip[3]=(b2i(rawdata.getBytes()[0])<<16)+(b2i(rawdata.getBytes()[1])<<8)+b2i(rawdata.getBytes()[2]);
                            ip2c.addElement(vip);
                        }
                        catch (Exception e) {
                        }
                    }
                    csv.Close();
                }
            }
        }
        while (false);
        
        // super.init runs last so the base class stores cfg for getServletConfig; the loading
        // above reads cfg directly.
        super.init(cfg);
    }
    
    // This method will be called upon each new client request.
    public void service(HttpServletRequest req,HttpServletResponse rsp) throws IOException,ServletException {
        long         zeit;
        String       uri;
        OutputStream ostr;
        long         trange;
        Vector       vlist;
        int          loop1;
        int          loop2;
        Object[]     vrow;
        long         start;
        InetAddress  iadr;
        String       query;
        String       login;
        Date         vdate;
        String       vvstr,kstr;
        String       ref;
        String       secs;
        long[]       vip;
        long         ip;
        byte[]       rawdata;
        
        rsp.setBufferSize(64*1024);
        ostr=rsp.getOutputStream();
        
        // Frames set depending on whether a button was pressed.
        uri=req.getPathInfo();
        
        // No path info: emit a frameset whose top frame loads "top" and main frame loads "now",
        // both resolved by the browser relative to this page.
        if (uri == null) {
            ostr.write("<html>".getBytes());
            ostr.write("<head>".getBytes());
            ostr.write("<title>Tauron HTTPD Statistics</title>".getBytes());
            ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
            ostr.write("</head>".getBytes());
    
            ostr.write("<frameset rows=\"48,619*\" frameborder=\"NO\" border=\"0\" framespacing=\"0\" cols=\"*\">".getBytes());
            ostr.write("  <frame name=\"topFrame\" scrolling=\"NO\" noresize src=\"top\" >".getBytes());
            ostr.write("  <frame name=\"mainFrame\" src=\"now\">".getBytes());
            ostr.write("</frameset>".getBytes());
            ostr.write("<noframes><body bgcolor=\"#FFFFFF\">".getBytes());
            ostr.write("</body></noframes>".getBytes());
          
            ostr.write("</html>".getBytes());
        } else {
            // Each named page below is matched by exact string equality on the path info.
            if (uri.equals("top")) {
                ostr.write("<html>".getBytes());
                ostr.write("<head>".getBytes());
                ostr.write("<title>Tauron HTTPD Statistics - OptionBar</title>".getBytes());
                ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
                ostr.write("</head>".getBytes());
    
                ostr.write("<body bgcolor=\"#AACCFF\">".getBytes());
                ostr.write("<font face=\"Symbol\" size=\"+7\"> </font> ".getBytes());
    
                ostr.write("<table width=\"700\" border=\"0\" align=\"left\" height=\"37\">".getBytes());
                ostr.write("  <tr valign=\"top\"> ".getBytes());
                ostr.write("    <td width=\"10%\"> ".getBytes());
                ostr.write("      <a href=\"now\" target=\"mainFrame\">Now</a>".getBytes());
                ostr.write("    </td>".getBytes());
                ostr.write("    <td width=\"10%\"> ".getBytes());
                ostr.write("      <a href=\"lasthour\" target=\"mainFrame\">Hour</a>".getBytes());
                ostr.write("    </td>".getBytes());
                ostr.write("    <td width=\"10%\"> ".getBytes());
                ostr.write("      <a href=\"lastday\" target=\"mainFrame\">Day</a>".getBytes());
                ostr.write("    </td>".getBytes());
                ostr.write("    <td width=\"10%\"> ".getBytes());
                ostr.write("      <a href=\"lastweek\" target=\"mainFrame\">Week</a>".getBytes());
                ostr.write("    </td>".getBytes());
                ostr.write("    <td width=\"60%\">&nbsp;</td>".getBytes());
                ostr.write("  </tr>".getBytes());
                ostr.write("</table>".getBytes());
    
                ostr.write("</body>".getBytes());
                ostr.write("</html>".getBytes());
            } else if (uri.equals("details")) {
                // Frame options
                ostr.write("<html>".getBytes());
                ostr.write("<head>".getBytes());
                ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
                ostr.write("</head>".getBytes());
    
                ostr.write("<body bgcolor=\"#E8E8E8\">".getBytes());
    
                try {
                    // The query string must be a plain decimal integer, the hash carried by the
                    // details links below; a missing or non-numeric query throws
                    // NumberFormatException, and the catch leaves the body empty.
                    vlist=Tauron.tau.stats.GetReqListOnHash(Integer.parseInt(req.getQueryString()));
                    for (loop2=0; loop2<vlist.size(); loop2++) {
                        query=(String) vlist.elementAt(loop2);
                        // An empty stored request is shown as "[default]" instead of a blank line.
                        if (query.length() == 0) {
                            query=query+"[default]";
                        }
                        ostr.write((escape(query)+"<br>").getBytes());
                    }
                }
                catch (Exception e) {
                }
                
                ostr.write("</body>".getBytes());
                ostr.write("</html>".getBytes());
            } else {
                // Window length in milliseconds: now 60000, lasthour 3600000, lastday 86400000,
                // lastweek 604800000, which still fits in int arithmetic; any other name leaves 0.
                trange=0;
                if (uri.equals("now")) {
                    trange=60*1000;
                }
                if (uri.equals("lasthour")) {
                    trange=60*60*1000;
                }
                if (uri.equals("lastday")) {
                    trange=24*60*60*1000;
                }
                if (uri.equals("lastweek")) {
                    trange=7*24*60*60*1000;
                }
    
                // With trange 0 nothing is written, and the client receives an empty response.
                if (trange > 0) {
                    // Frame options
                    ostr.write("<html>".getBytes());
                    ostr.write("<head>".getBytes());
                    ostr.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">".getBytes());
                    ostr.write("</head>".getBytes());
        
                    ostr.write("<body bgcolor=\"#E8E8E8\">".getBytes());
        
                    // Each element is an Object[] holding start and end milliseconds as decimal
                    // strings, the client InetAddress, the login or null, and the details hash
                    // string.
                    vlist=Tauron.tau.stats.GetLastSocket(trange);
        
                    ostr.write("<table width=\"800\" border=\"1\" align=\"left\" height=\"37\">".getBytes());
                    ref="";
                    for (loop2=0; loop2<vlist.size(); loop2++) {
                        vrow=(Object[]) vlist.elementAt(loop2);
                        // Any exception in a row, such as a bad cast or an unparsable number,
                        // abandons the rest of that row's cells and moves on to the next row.
                        try {
                            start=Long.parseLong((String) vrow[0]);
                            vdate=new Date(start);
                            // Day/month key with leading zeros, e.g. a start on 3 March gives
                            // "03/03"; Date's getters use the default time zone.
                            kstr=(vdate.getDate() > 9?"":"0")+vdate.getDate()+"/"+(vdate.getMonth()+1 > 9?"":"0")+(vdate.getMonth()+1);
                            // A grey header row is written whenever the key differs from the
                            // previous row's, so consecutive rows of one day share a heading; ref
                            // starts empty, so the first row always gets one.
                            if (!kstr.equals(ref)) {
                                ref=kstr;
                                ostr.write("<tr valign=\"top\">".getBytes());
                                ostr.write("<td width=\"9%\" bgcolor=#B0B0B0 nowrap><strong>".getBytes());
                                ostr.write(kstr.getBytes());
                                ostr.write("</strong></td>".getBytes());
                                ostr.write("<td width=\"9%\" bgcolor=#B0B0B0 nowrap>Time</td>".getBytes());
                                ostr.write("<td width=\"6%\" bgcolor=#B0B0B0 nowrap>Secs</td>".getBytes());
                                ostr.write("<td width=\"12%\" bgcolor=#B0B0B0 nowrap>IP</td>".getBytes());
                                ostr.write("<td width=\"40%\" bgcolor=#B0B0B0 nowrap>HostName</td>".getBytes());
                                ostr.write("<td width=\"10%\" bgcolor=#B0B0B0 nowrap>User</td>".getBytes());
                                ostr.write("<td width=\"14%\" bgcolor=#B0B0B0 nowrap>&nbsp;</td></tr>".getBytes());
                            }
                            zeit=Long.parseLong((String) vrow[1]);
                            iadr=(InetAddress) vrow[2];
                            login=(String) vrow[3];
                            
                            ostr.write("<tr valign=\"top\"> ".getBytes());
                            
                            //XXX:Map decoding not optimized!!!
                            vip=null;
                            // Linear scan over ip2c for every row; the first range containing the
                            // address wins.
                            if (country) {
                                rawdata=iadr.getAddress();
                                ip=((long) b2i(rawdata[0])<<24)+(b2i(rawdata[1])<<16)+(b2i(rawdata[2])<<8)+b2i(rawdata[3]);
                                for (loop1=0; loop1<ip2c.size(); loop1++) {
                                    vip=(long[]) ip2c.elementAt(loop1);
                                    if ((ip >= vip[0]) && (ip <= vip[1])) {
                                        break;
                                    }
                                }
                                // Finishing the loop without a break leaves vip holding the last
                                // row inspected, so it is reset to null to mean no match.
                                if (loop1 >= ip2c.size()) {
                                    vip=null;
                                }
                            }
                            if (vip == null) {
                                ostr.write("<td width=\"9%\" nowrap>&nbsp;</td>".getBytes());
                            } else {
                                // Unpacks the 16-bit code back into two bytes, reversing init, and
                                // lowercases it for the image name, e.g. 17477 gives "de".
                                rawdata=new byte[2];
                                rawdata[0]=(byte) ((vip[2]>>8)&0XFF);
                                rawdata[1]=(byte) ((vip[2]>>0)&0XFF);
                                String fimg="/"+flag_dir+"/"+(new String(rawdata).toLowerCase())+flag_ext;
                                
                                // The 24-bit code is unpacked into three bytes the same way and
                                // shown beside the flag.
                                rawdata=new byte[3];
                                rawdata[0]=(byte) ((vip[3]>>16)&0XFF);
                                rawdata[1]=(byte) ((vip[3]>>8)&0XFF);
                                rawdata[2]=(byte) ((vip[3]>>0)&0XFF);
                                vvstr=new String(rawdata);
                                
                                ostr.write(("<td width=\"9%\" nowrap><img src=\""+fimg+"\">&nbsp;"+vvstr+"</td>").getBytes());
                            }
                            
                            ostr.write("<td width=\"9%\" nowrap>".getBytes());
                            ostr.write(((vdate.getHours() > 9?"":"0")+vdate.getHours()+":"+(vdate.getMinutes() > 9?"":"0")+vdate.getMinutes()+":"+(vdate.getSeconds() > 9?"":"0")+vdate.getSeconds()).getBytes());
                            ostr.write("</td>".getBytes());
                            
                            // Connection duration in whole seconds, truncated: start 1000 and end
                            // 126400 give 125.
                            secs=Long.toString((zeit-start)/1000);
                            ostr.write("<td width=\"6%\" nowrap>".getBytes());
                            ostr.write(secs.getBytes());
                            ostr.write("</td>".getBytes());
                            
                            ostr.write("<td width=\"12%\" nowrap>".getBytes());
                            ostr.write(iadr.getHostAddress().getBytes());
                            ostr.write("</td>".getBytes());
                            
                            ostr.write("<td width=\"40%\" nowrap>".getBytes());
                            // getHostName may do a reverse lookup; names over 46 chars keep only
                            // their last 46 after "...", so the domain end stays visible.
                            vvstr=iadr.getHostName();
                            if (vvstr.length() > 46) {
                                vvstr="..."+vvstr.substring(vvstr.length()-46);
                            }
                            ostr.write(escape(vvstr).getBytes());
                            ostr.write("</td>".getBytes());
                            
                            ostr.write("<td width=\"10%\" nowrap>".getBytes());
                            // A null login is rendered as a non-breaking space so the cell is not
                            // empty.
                            if (login == null) {
                                ostr.write("&nbsp;".getBytes());
                            } else {
                                ostr.write(escape(login).getBytes());
                            }
                            ostr.write("</td>".getBytes());
                            
                            ostr.write("<td width=\"14%\" nowrap>".getBytes());
                            // The details link carries the row's hash as its query, which the
                            // details branch parses back with Integer.parseInt.
                            ostr.write("<a href=\"details?".getBytes());
                            ostr.write(escape((String) vrow[4]).getBytes());
                            ostr.write("\">details</a>".getBytes());
                            
                            ostr.write("&nbsp;".getBytes());
                            // Links to the Whois servlet with "ripe" as its path and the dotted
                            // address as its query.
                            ostr.write("<a href=\"/whois/ripe?".getBytes());
                            ostr.write(iadr.getHostAddress().getBytes());
                            ostr.write("\">whois</a>".getBytes());
                            
                            ostr.write("</td></tr>".getBytes());
                        }
                        catch (Exception e) {
                        }
                    }
                    ostr.write("</table>".getBytes());
        
                    ostr.write("</body>".getBytes());
                    ostr.write("</html>".getBytes());
                }
            }
        }

        ostr.close();
    }
}
