/*
 * Starts the server from an INI configuration and hands each connection to a pooled Service. init
 * reads key/value lines and builds database, TCP, connector and source settings keyed by the
 * nickname inside each key. It then turns the grouped source lines into Source instances, starts
 * every connector and, when idletimeout is positive, creates an IdleRunner. ManageConnection takes
 * an idle Service or creates one up to maxpoolsize, and waits otherwise; poolcnt counts the
 * services created.
 */
package com.cydatec.tauron;

import com.cydatec.text.INIFile;
import com.cydatec.text.TextFile;
import com.cydatec.util.DBconn;
import com.cydatec.util.TCPconn;

import java.io.File;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class Tauron {

/**
 * main stores the instance here before calling init, so it is reachable as Tauron.tau.
 */
public static Tauron tau=null;		// Instance of main class
public static void main(String[] args) {
	tau = new Tauron();

// Initialize
	tau.init(args);

}

public static final String VERSION = "1.0.0001";

public static final int MAXPOOLSIZE = 1000;
public int poolcnt = 0;
public int maxpoolsize = MAXPOOLSIZE;
/**
 * In seconds; 0 or less means no IdleRunner is created.
 */
public int idletimeout = 0;
public LinkedList idlepool = new LinkedList();
public Vector actvpool = new Vector();
public Hashtable connectors = new Hashtable();
public Vector sources = new Vector();
public Hashtable dbconns = new Hashtable();
public Hashtable tcpconns = new Hashtable();
public Source fallbacksource = null;
public String welcome = "Tauron server rel 1.0";
public IdleRunner idlerun = null;
public Statistics stats = new Statistics();
public Vector replaceURL = new Vector();

/**
 * Load settings 
 */
public void init(String[] args){
TextFile itf = null;
if(args.length == 0) {
	System.out.println("FATAL ERROR: Missing config file");
	return;
}

String cfgfile = args[0];
// The optional second argument names the INI paragraph to read.
String paragraph = (args.length > 1)? args[1] : null;
itf = new INIFile(cfgfile,paragraph);
Hashtable slinestab = new Hashtable();

if(itf.Open()) {
	String[] keyval = new String[2];
	while(itf.FetchKeyVal(keyval)) {
	// A value that fails to parse only skips its own line, because each line's exception is caught
	// and printed.
	try {

	if(keyval[0].equals("print")) {

		System.out.println(keyval[1]);

	} else if(keyval[0].startsWith("dbconn")) {

		// The nickname is the text between the prefix and the first dot, so "dbconnmain.url" gives
		// nick "main", and the ".url" suffix chooses the field to set.
		String nick = keyval[0].substring(6).trim();
		int dotpos = nick.indexOf('.');
		if(dotpos >= 0) nick = nick.substring(0,dotpos).trim();
		DBconn dbc = (DBconn)dbconns.get(nick);
		if(dbc == null) {
			dbc = new DBconn();
			dbconns.put(nick,dbc);
		}
		if(keyval[0].endsWith(".class"))		dbc.par_drv = keyval[1];
		else if(keyval[0].endsWith(".url"))		dbc.par_url = keyval[1];
		else if(keyval[0].endsWith(".user"))	dbc.par_user = keyval[1];
		else if(keyval[0].endsWith(".pass"))	dbc.par_pass = keyval[1];
		else if(keyval[0].endsWith(".tout"))	dbc.par_tout = Integer.parseInt(keyval[1]);

	} else if(keyval[0].startsWith("tcpconn")) {

		String nick = keyval[0].substring(7).trim();
		int dotpos = nick.indexOf('.');
		if(dotpos >= 0) nick = nick.substring(0,dotpos).trim();
		TCPconn tcc = (TCPconn)tcpconns.get(nick);
		if(tcc == null) {
			tcc = new TCPconn();
			tcpconns.put(nick,tcc);
		}
		if(keyval[0].endsWith(".host")) {
			tcc.par_host = keyval[1];
		} else if(keyval[0].endsWith(".port")) {
			tcc.par_port = Integer.parseInt(keyval[1]);
		} else if(keyval[0].endsWith(".init"))
			if(keyval[1].equals("RESPONDER"))
				tcc.init_as = TCPconn.INIT_RESP;

	} else if(keyval[0].startsWith("connector")) {

		String nick = keyval[0].substring(9).trim();
		int dotpos = nick.indexOf('.');
		if(dotpos >= 0) nick = nick.substring(0,dotpos).trim();
		Connector conn = (Connector)connectors.get(nick);
		if(conn == null) {
			conn = new Connector(this,nick);
			connectors.put(nick,conn);
		}

		if(keyval[0].endsWith(".port")) {
			conn.port = Integer.parseInt(keyval[1]);
		} else if(keyval[0].endsWith(".host"))  {
			conn.iadd = InetAddress.getByName(keyval[1]);
		} else if(keyval[0].endsWith(".protocol"))  {	
			String proto = keyval[1].toUpperCase();
			// The connector's proto becomes the index of the matching name; an unknown name leaves
			// it unchanged.
			for (int i=0; i < Connector.PROTO_NAME.length; i++)
				if(proto.equals(Connector.PROTO_NAME[i])) conn.proto = i;

		} else if(keyval[0].endsWith(".keystore"))  {
			conn.keystore = new File(keyval[1]);
		} else if(keyval[0].endsWith(".storepass"))  {
			conn.strpass = keyval[1].toCharArray();
		} else if(keyval[0].endsWith(".keypass"))  {
			conn.keypass = keyval[1].toCharArray();
		}
	} else if(keyval[0].startsWith("source")) {

		String nick = keyval[0].substring(6).trim();
		int dotpos = nick.indexOf('.');
		// A source key without a dot is ignored. With a dot, the part after the dot and the value
		// are queued under that source's nick and are only read after the whole file is parsed.
		if(dotpos >= 0) {
			String[] mekv = new String[2];
			mekv[0] = nick.substring(dotpos + 1).trim();
			mekv[1] = keyval[1];
			nick = nick.substring(0,dotpos).trim();

			Source slin = (Source)slinestab.get(nick);
			if(slin == null) {
				slin = new Source(this,nick);
				slinestab.put(nick,slin);
			}
			slin.addElement(mekv);
		}

	} else if(keyval[0].startsWith("replace.")) {

		String nick = keyval[0].substring(8).trim();
		// The value has the form "from => to". arrowpos > 0 skips an empty left side, and only
		// "replace.URL" is kept.
		int arrowpos = keyval[1].indexOf("=>");
		if(arrowpos > 0) {
			String[] mekv = new String[2];
			mekv[0] = keyval[1].substring(0,arrowpos).trim();
			mekv[1] = keyval[1].substring(arrowpos + 2).trim();

			if(nick.equals("URL")) replaceURL.addElement(mekv);
		}

	} else if(keyval[0].equals("maxpoolsize")) {
		maxpoolsize = Integer.parseInt(keyval[1]);
	} else if(keyval[0].equals("idletimeout")) {
		idletimeout = Integer.parseInt(keyval[1]);
	} else if(keyval[0].equals("welcome")) {
		welcome = keyval[1];
	}
	} catch(Exception ex){ex.printStackTrace();}
	}
	itf.Close();

	try{// Generate source(s)
	Enumeration enu = slinestab.elements();
	while(enu.hasMoreElements()) {
		Source slin = (Source)enu.nextElement();
		slin = Source.getInstance(slin);
		if(slin != null) {
			// When several sources lack a pattern, the one enumerated last becomes the fallback.
			if(slin.pattern == null) fallbacksource = slin; // It's the fallback source
			else sources.addElement(slin);
		}
	}
	} catch (Exception ex) {ex.printStackTrace();}

	try{// Startup
	// Connectors are started only after all sources and the fallback are built.
	Enumeration enu = connectors.elements();
	while(enu.hasMoreElements()) {
		Connector conn = (Connector)enu.nextElement();
		conn.StartUp();
		System.out.println(conn);	// Verbose
	}
	} catch (Exception ex) {ex.printStackTrace();}

	// Converts seconds to milliseconds, so idletimeout = 30 gives 30000; the long literal keeps
	// the product out of int overflow.
	if(idletimeout > 0) idlerun = new IdleRunner (this,idletimeout * 1000L);

} else System.out.println("FATAL ERROR: Unable to open config file");}


/**
 * Process an HTTP request 
 */
public void ManageConnection(Context context) {
Service serv = null;
// The caller blocks here until a Service is available, polling every 10 ms when the pool is empty
// and maxpoolsize services already exist; an exception is printed and the loop tries again.
while(true){try{
synchronized(idlepool) {
	if(idlepool.size() == 0) {
		// poolcnt is checked and raised under the idlepool lock, so concurrent callers of this
		// method cannot create more than maxpoolsize services.
		if(poolcnt < maxpoolsize) {
			serv = new Service(this);		// Create a new service
			poolcnt++;
		}
	} else {
		serv = (Service)idlepool.removeFirst();
	}
}

if (serv != null) {
	// The service is listed as active before Execute runs the request.
	actvpool.addElement(serv);
	serv.Execute(context);
	return;
}

Thread.sleep(10);

} catch (Exception ex) {ex.printStackTrace();}
}
}

}
