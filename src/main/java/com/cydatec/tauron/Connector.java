/*
 * Listens for one protocol on a TCP port, optionally over TLS with keys from a JKS key store, and
 * passes each accepted socket to the owning Tauron as a protocol-specific Context. The name,
 * proto, port, iadd, keystore and password fields must be set before StartUp. StartUp resolves the
 * port, builds the listening socket and starts a thread that runs the accept loop in run. That
 * loop never ends, and an exception during one accept is printed before the loop continues.
 */
package com.cydatec.tauron;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class Connector implements Runnable {
	/**
	 * Each PROTO_ value is an index into the three parallel arrays below, so a new protocol needs
	 * an entry in every one of them.
	 */
	public static final int PROTO_HTTP		= 0;
	public static final int PROTO_HTTPS		= 1;
	public static final int PROTO_FTP		= 2;
	public static final String[] PROTO_NAME	=	{"HTTP","HTTPS","FTP"};
	public static final int[]    PROTO_DEFPORT=	{      80,     443,    21};
	public static final boolean[]PROTO_SSL	=	{   false,    true, false};





	Tauron tau;

	String					name;			//for connections reporting and logging purpose
	int						proto;			//PROTO_defs listed above
	int						port;			//-1 => use PROTO_DEFPORT listed above
	InetAddress				iadd;			//null = bind on any IP address

	File					keystore			= null;
	char[]					strpass				= null, keypass = null;
	KeyStore				kst					= null;
	KeyManagerFactory		kmf					= null;
	SSLContext				scx					= null;
	SSLServerSocketFactory	ssl					= null;
	ServerSocket			listen				= null;
	Thread					listener			= null;





	public Connector(Tauron iam, String nick){
		tau		= iam;
		name	= nick;
		proto	= PROTO_HTTP;
		port	= -1;
		iadd	= null;
	}


	public boolean StartUp(){
		// A negative port falls back to the protocol default, so PROTO_HTTPS with port -1 listens
		// on 443; the resolved value is stored, so toString shows it.
		if(port < 0) port = PROTO_DEFPORT[proto];
		try{
			if(PROTO_SSL[proto]){
				// Without its own key password, the key entries are unlocked with the store
				// password.
				if(keypass == null) keypass = strpass;
				kst	= KeyStore.getInstance("JKS");
				// A missing key store file is created empty and saved under strpass, so the store
				// loaded here then holds no keys.
				if(keystore.exists())	kst.load(new FileInputStream(keystore), strpass);
				else{					kst.load(null,strpass);
										kst.store(new FileOutputStream(keystore), strpass);
				}
				//this section is for server SSL sockets
				kmf	= KeyManagerFactory.getInstance("SunX509");
				kmf.init(kst, keypass);
				scx	= SSLContext.getInstance("TLS");
				scx.init(kmf.getKeyManagers(), null,null);
				ssl	= scx.getServerSocketFactory();
				// Allows a backlog of 256 pending connections; with no iadd the socket binds on
				// every local address.
				if(iadd == null)	listen	= ssl.createServerSocket(port,256);
				else				listen	= ssl.createServerSocket(port,256,iadd);
			}
			else{
				if(iadd == null)	listen	= new ServerSocket(port,256);
				else				listen	= new ServerSocket(port,256,iadd);
			}
			// Accepting runs on its own thread, so StartUp returns once bound; any setup exception
			// returns false, and listen stays null if it was never assigned.
			listener	= new Thread(this);
			listener.start();
			return true;
		}catch(Exception ignored){ return false; }
	}


	public String toString(){
		return "Connector "+name
			+" protocol:"+PROTO_NAME[proto]
			+" address:"+(iadd == null ? "0.0.0.0" : iadd.getHostAddress())
			+" port:"+port
			+(listen == null ? " is NOT listening!!!" : " is LISTENING...")
		;
	}

	public void run(){
		for(;;)
		try{
			Socket	s	= listen.accept();
			// Linger on with a zero timeout makes close reset the connection at once and discard
			// unsent data.
			s.setSoLinger(true,0);
			Tauron.tau.stats.AddSocket(s,proto);
			Context	c	= Context.getInstance(tau, proto, s);
			tau.ManageConnection(c);
		}catch(Exception e){ e.printStackTrace(); }
	}


}
