package com.cydatec.tauron;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class SourceRELAY extends Source {
String target = "127.0.0.1";
int tport = 8080;

/**
 * Add specific parameter
 */

public void loadSpecParams(String[] param) throws Exception{
	if(param[0].equals("target")) {
		target = param[1];
		int portpos = target.indexOf(':');
		if(portpos >= 0) try {
			if(portpos == 0) {
				tport = Integer.parseInt(target.substring(1));
				target = "127.0.0.1";

			} else {
				tport = Integer.parseInt(target.substring(portpos + 1));
				target = target.substring(0, portpos);
			}
		} catch(Exception ex) {tport = 8080;}
	}
}

/**
 * Process an HTTP request
 */


public boolean Serve(String fullpath, ContextHTTP context) {
Socket targetsock = null;
InputStream tin = null;
OutputStream tout = null;
String uid = null;
String pwd = null;
try{
	targetsock = new Socket(target,tport);
	tout = targetsock.getOutputStream();

	// Repeat request
	String meth = (String)context.reqheader.get("METHOD");
	if(meth == null) meth = "";
	String obj = (String)context.reqheader.get("OBJECT");
	if(obj == null) obj = "";
	String prot = (String)context.reqheader.get("PROTOCOL");
	if(prot == null) prot = "";

	tout.write((meth + " " + obj + " " + prot + "\r\n").getBytes());
	Enumeration henum = context.getHeaderNames();
	while(henum.hasMoreElements()) {
		String hn = (String)henum.nextElement();
		// These three were already sent as the request line, and the client's connection header
		// gives way to the one below.
		if((hn.equals("METHOD"))
		|| (hn.equals("OBJECT"))
		|| (hn.equals("PROTOCOL"))
		|| (hn.equals("connection"))) continue;
		String hv = context.getHeader(hn);
		tout.write((hn + ": " + hv + "\r\n").getBytes());
	}
	// This socket carries one request, so the target closes after its answer, which ends the copy
	// below also for a chunked answer or one without a length.
	tout.write("Connection: close\r\n\r\n".getBytes());

	// Repeat content
	context.setBufferizedAnswer(false); // Let the stream be processed
	context.ansent = true;				// Even if empty
	InputStream sin = context.in;
	OutputStream sout = context.sock.getOutputStream();
	tin = targetsock.getInputStream();
	int contdim = context.getContentLength();
	int ch = 0;
	// A length of zero or less sends no body, and the copy stops early if the client closes.
	while(contdim > 0) {
		ch = sin.read();
		if(ch < 0) break;
		tout.write(ch);
		contdim--;
	}

	// Process the answer

boolean cont = true;
String line = null;
Vector reslines = new Vector();
StringBuffer buff = new StringBuffer(); 
while(cont) {
	buff.setLength(0);
	// Lines over MAXLINESIZE characters are split. trim drops the CR, which is written back as
	// CRLF.
	while(buff.length() < MAXLINESIZE) {
		ch = tin.read();
		if((ch < 0) || (ch == '\n')) break;
		buff.append((char)ch);
	}
	// If the stream ends with nothing pending, no body follows.
	if((buff.length() == 0) && (ch == -1)) {cont = false; break;}
	line = buff.toString().trim();
	reslines.addElement(line);

	if(line.length() == 0) break; // End of the header
}

contdim = -1;
for(int i=0; i < reslines.size(); i++) {
	line = (String)reslines.elementAt(i);

	// Content Length
	if(line.startsWith("Content-Length:")) contdim = Integer.parseInt(line.substring(15).trim());

	// Output the line
	sout.write((line + "\r\n").getBytes());
}

// The copy stops after Content-Length bytes. When the length is absent or zero, it copies until
// the target closes, as asked above.
while(cont) {
	ch = tin.read();
	if(ch < 0) break;

	sout.write(ch);
	if(contdim > 0){
		contdim--;
		if(contdim == 0) cont = false;
	}
}
	sout.flush(); // Send remaining data
} catch(Exception ex) {
	if(targetsock == null) {context.anscode = 502; context.sendAnswer(null);}	// Target unreachable
}

// Each close has its own try, so a null stream or a failed close does not skip the rest.
try{tin.close();} catch(Exception ex){}
try{tout.close();} catch(Exception ex){}
try{targetsock.close();} catch(Exception ex){}
return true;}

public static final int MAXLINESIZE = 8192;
}
