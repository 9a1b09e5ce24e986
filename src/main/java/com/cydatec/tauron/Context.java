/*
 * Holds the state of one client connection: its socket, lazily created buffered streams, the time
 * of the last read and line-based input and output. getInstance chooses the subclass by protocol
 * and fills the shared fields. At class load the process environment is also captured once by
 * running the platform's set or env command. Finish closes the streams and the socket.
 */
package com.cydatec.tauron;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;

public class Context {
	public static final int		MAXLINESIZE	= 8192;


	/**
	 * Parses the command output into a name-to-value table; on any exception it returns whatever
	 * was parsed before it, possibly empty.
	 */
	public static Hashtable getEnvVars(){
		Process		pro	= null;
		Hashtable	ret	= new Hashtable();
		try{
			Runtime		r	= Runtime.getRuntime();
			String		ost	= System.getProperty("os.name").toLowerCase();
			if(ost.indexOf("windows 9") > -1)		pro	= r.exec("command.com /c set");
			else if(ost.indexOf("windows") > -1)	pro	= r.exec("cmd.exe /c set");
			else									pro	= r.exec("env");

			BufferedReader	br	= new BufferedReader(new InputStreamReader(pro.getInputStream()));
			String			line;
			while((line = br.readLine()) != null){
				int i	= line.indexOf('=');
				if(i < 0) continue;	//continuation of a multi-line value
				// Splits at the first '=' only, so "A=b=c" gives key A and value "b=c"; a repeated
				// name keeps its last value.
				ret.put(line.substring(0,i),line.substring(i+1));
			}
			br.close();	pro.waitFor();
		}catch(Exception e){ e.printStackTrace(); }
		return ret;
	}
	public static final Hashtable environ	= getEnvVars();



	/**
	 * Returns null for an unknown protocol; HTTP and HTTPS share ContextHTTP.
	 */
	public static Context getInstance(Tauron tau, int proto, Socket s){
		Context	ret	= null;
		switch(proto){
			case Connector.PROTO_HTTP:
			case Connector.PROTO_HTTPS:	ret	= new ContextHTTP(tau);	break;
			case Connector.PROTO_FTP:	ret	= new ContextFTP();			break;
			default:	return null;
		}
		ret.tau		= tau;
		ret.proto	= proto;
		ret.sock	= s;
		ret.lastread= System.currentTimeMillis();
		return ret;
	}


	Tauron					tau			= null;
	public int				proto		= 0;
	public Socket			sock		= null;
	public BufferedInputStream	in		= null;
	public BufferedOutputStream	out		= null;
	/**
	 * Reused across readLine calls; each call returns its own String copy.
	 */
	private StringBuffer	linesb		= null;
	public int				doing		= 0;


/**
 * this variable holds the time at which last input data was received for this context.
 */
	public long lastread;


	public String readLine(){ return readLine(MAXLINESIZE); }

	/**
	 * Reads single bytes up to a LF, at most maxSize chars, with each byte cast straight to a
	 * char. For "GET /\r\n" it returns "GET /". A blank line gives "", and EOF with nothing read
	 * or an I/O error gives null. Reaching maxSize returns that many chars and leaves the rest for
	 * the next call.
	 */
	public String readLine(int maxSize){
		int	data	= 0;
		if(linesb == null)	linesb	= new StringBuffer();
		else				linesb.setLength(0);
		try{
			if(in == null) in	= new BufferedInputStream(sock.getInputStream());
			while(linesb.length() < maxSize){
				data	= in.read();
				lastread = System.currentTimeMillis();
				if(data < 0 || data == '\n') break;			//EOF or EOL condition encountered
				linesb.append((char)data);
			}
		}catch(Exception ignored){ return null; }		//I/O problem occured
		if(linesb.length() == 0){
			if(data == -1)						return null;
		}
		else if(linesb.charAt(linesb.length()-1) == '\r')
			linesb.setLength(linesb.length()-1);

		return linesb.toString();
	}



	public void writeLine(String linestr){
		try{
			if(out == null) out	= new BufferedOutputStream(sock.getOutputStream());
			// Encodes with the platform default charset.
			byte[]	line	= linestr.getBytes();
			out.write(line);
			// Bytes stay in the buffer until it fills or out is flushed or closed.
			out.write(13);	out.write(10);	//CRLF explicit is required...
		}catch(Exception ignored){}
	}


	public void Finish(){
		// Each close has its own try so one failure does not skip the rest; out is closed first so
		// buffered output is flushed.
		try{ out.close(); }catch(Exception ignored){}
		try{ in.close(); }catch(Exception ignored){}
		try{ sock.shutdownOutput(); sock.shutdownInput(); sock.close(); }catch(Exception ignored){}
	}


}
