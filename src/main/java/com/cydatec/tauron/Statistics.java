/*
 * Tracks client connections per IP address, along with the requests and credentials seen on them.
 * AddSocket creates or refreshes a SokEntry, which it keeps both in connlist, in order of
 * creation, and in lookup, keyed by host address. AddRequest and AddCredential only reach entries
 * that are still in lookup. A background run, started at most once a minute from AddSocket, drops
 * lookup entries idle for 10 minutes and connlist entries created more than 10 minutes plus 7 days
 * ago. GetLastSocket and GetReqListOnHash read connlist and use an entry's hashCode as its
 * identifier.
 */
package com.cydatec.tauron;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Statistics implements Runnable{
Object synch = new Object();
public Vector connlist = new Vector(); 
public Hashtable lookup = new Hashtable();

public class SokEntry {
	public long time;
	/**
	 * Time of the last activity on this address; it is set on creation, on reuse in AddSocket, and
	 * by each request and credential.
	 */
	public long over;
	public int type;
	public InetAddress addr;
	public String user;
	public Vector reqlist;
	
	public SokEntry(long time, Socket sock, int type) {

		this.time = time;
		this.type = type;
		addr = sock.getInetAddress();
		reqlist = new Vector();
		over = time;
		user = null;
	}
	
}

public class ReqEntry {
	public long time;
	public String object;
	
	public ReqEntry (String obj) {
		this.time = System.currentTimeMillis();
		this.object = obj;
	}
	
}

/**
 * Add socket information 
 */

public long lastaddsock = 0;
public void AddSocket(Socket sock, int type) {
long now = System.currentTimeMillis();
String ipadd = sock.getInetAddress().getHostAddress();
SokEntry se = (SokEntry)lookup.get(ipadd);

// An entry idle for no longer than 600000 ms (10 minutes) is reused. Otherwise a new one is
// appended and replaces the old one in lookup, while the old one stays in connlist until its own
// age limit.
if((se != null) && (se.over >= now - 600000)) {
	se.over = now;
} else {
	se = new SokEntry(now,sock,type);
	connlist.addElement(se);
	lookup.put(ipadd,se);
}

synchronized(synch) {
	// The first call always starts a cleanup, since lastaddsock begins at 0. Later calls start one
	// when the last cleanup started more than 60000 ms ago.
	if(now > (lastaddsock + 60000)) {
		(new Thread(this)).start();	// Run a thread for cleanup
		lastaddsock = now;
	}
}
}
  
public void run() {
long dif = System.currentTimeMillis() - 600000;	// 10 minuti
Enumeration enu = lookup.keys();
while(enu.hasMoreElements()) {
	String ipadd = (String)enu.nextElement();
	SokEntry se = (SokEntry)lookup.get(ipadd);
	if(se.over < dif) lookup.remove(ipadd); // Remove
}

// Example: at now = 1,000,000,000 the lookup cutoff is 999,400,000 and this cutoff becomes
// 394,600,000, so connection history is kept for 10 minutes plus 7 days.
dif = dif - 604800000;	// 7 giorni
for(int i=connlist.size() - 1; i >= 0; i--) {
	SokEntry se = (SokEntry)connlist.elementAt(i);
	if(se.time < dif) connlist.removeElementAt(i);
}
}


/**
 * Add request information
 */

public void AddRequest (Socket sock, String object) {
String ipadd = sock.getInetAddress().getHostAddress();
SokEntry se = (SokEntry)lookup.get(ipadd);
if(se == null) return; // Information not available

se.reqlist.addElement(new ReqEntry(object));
se.over = System.currentTimeMillis();
}

/**
 * Add credentials information
 */

public void AddCredential (Socket sock, String credential) {
String ipadd = sock.getInetAddress().getHostAddress();
SokEntry se = (SokEntry)lookup.get(ipadd);
if(se == null) return; // Information not available

se.user = credential;
se.over = System.currentTimeMillis();
}

/**
 * Get the last connected socks 
 */

public Vector GetLastSocket (long msec) {
Vector ret = new Vector();
long dif = System.currentTimeMillis() - msec;
for(int i=0; i < connlist.size(); i++) {
	SokEntry se = (SokEntry)connlist.elementAt(i);
	if(se.time >= dif) {
		Object[] ar = new Object[5];
		ar[0] = Long.toString(se.time);
		ar[1] = Long.toString(se.over);
		ar[2] = se.addr;
		ar[3] = se.user;
		// This hash is the key that GetReqListOnHash later matches on.
		ar[4] = Integer.toString(se.hashCode());

		ret.addElement(ar);
	}
}

return ret;}

/**
 * Get the list of requests made from a certain connection
 */

public Vector GetReqListOnHash (int hash){
// Returns null when no entry has this hash; only the first matching entry's requests are listed.
Vector ret = null;
SokEntry se = null;
String val = null;
for(int i=0; i < connlist.size(); i++){
	se = (SokEntry)connlist.elementAt(i);
	if(se.hashCode() != hash) continue;

	ret = new Vector();
	for(int j=0; j < se.reqlist.size(); j++) {
		val = ((ReqEntry)se.reqlist.elementAt(j)).object;
		ret.addElement(val);
	}
	break;
}

return ret;}

}
