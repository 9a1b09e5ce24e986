package com.cydatec.tauron;

import com.cydatec.util.FILEsupport;
import com.cydatec.util.ServletConfigImpl;
import com.cydatec.util.ServletContextImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;

/**
 * Class used to process dynamic contents with Servlets
 */

public class SourceSERVLET extends Source {
/**
 * Keyed by class file path and shared by all servlet sources, so sources naming one class share
 * one instance.
 */
public static Hashtable servinst = new Hashtable(); // Singleton servlet instances

File approot = null;					// General approot
String sclass = null;					// Servlet class
Vector codebase = new Vector (); 		// Codebase(s)
Hashtable params = new Hashtable();		// Servlet parameters
ServletContextImpl scxt = null;			// Servlet context
/**
 * Shared by all servlet sources. The first Serve call creates it with that source's codebases.
 */
public static ServletClassLoader scl = null;	// Servlet class loader

/**
 * Add specific parameter
 */

public void loadSpecParams(String[] param) throws Exception{

	if(param[0].equals("approot")) {
		approot = new File(param[1]); // Approot
		scxt = new ServletContextImpl(approot);

	} else if(param[0].equals("codebase")) {
		codebase.addElement (new File(param[1])); // Codebase(s)

	} else if(param[0].equals("class")) {
		sclass = param[1];								// Servlet class
		// "a.b.C" becomes "a/b/C.class", a path relative to each codebase that also serves as the
		// cache key.
		sclass = sclass.replace('.','/');				// Convert to path
		sclass = sclass + (".class");

	} else if(param[0].startsWith("param")) {
		// "paramfoo" sets the init parameter "foo".
		String pname = param[0].substring(5).trim();	// Servlet parameter name
		params.put(pname,param[1]);						// Servlet parameter value
	}
}

/**
 * Process an HTTP request
 */

public boolean Serve(String fullpath, ContextHTTP context) {
if(scl == null) scl = new ServletClassLoader(this,codebase);

ServletConfigImpl servconf = null;
Object[] clinf = null;
Class cls = null;
Servlet serv  = (Servlet)servinst.get(sclass);
// A loader cannot define the same class twice, so a changed class needs a new loader.
if(serv != null)
	if(! scl.Verify(sclass)) {				// The class has changed
		scl = scl.Discard(sclass);
		serv = null;	// => Force reload
	}

// Load the servlet
if(serv == null){
	try{
		// A class found in no codebase gives null here, and the request fails with false.
		clinf = scl.MakeClass(sclass);
		cls = (Class)clinf[1];
		serv = (Servlet)cls.newInstance();

		servconf = new ServletConfigImpl(scxt);
		servconf.setInitArgs(params);

		servinst.put(sclass,serv);
		serv.init(servconf);

	} catch(Exception ex) {ex.printStackTrace(); return false;}
}
context.lastsci = (ServletConfigImpl)serv.getServletConfig();

// Now let's process the request
try{
	// The answer is buffered only when the request carries a content length.
	boolean bufnow = (context.getContentLength() >= 0);
	context.setBufferizedAnswer(bufnow);

	if(serv instanceof SingleThreadModel) {
		synchronized (serv) {
			serv.service(context,context);
			serv.destroy();
			servinst.remove(sclass);	// A destroyed instance is not served again
		}
	} else serv.service(context,context);
	context.flushBuffer();

} catch(Exception ex) {ex.printStackTrace(); return false;}

return true;
}

/**
 * Servlet class loader
 */

static class ServletClassLoader extends ClassLoader{
Hashtable classes = new Hashtable();
Vector cbase = null;
private final SourceSERVLET owner;	// Source that created the loader
public ServletClassLoader(SourceSERVLET owner, Vector cbase){
	this.owner = owner;
	this.cbase = cbase;
}

public synchronized Object[] MakeClass (String cname) {
Object[] ar = null;
File fi = null;
// The first codebase holding the file wins. A cached class whose file is gone gives null.
for(int i=0; i < cbase.size(); i++) {
	fi = new File((File)cbase.elementAt(i),cname);
	if(fi.exists()) break;
	else fi = null;
}
if(fi == null) return null; // This class isn't available

ar = (Object[])classes.get(cname);	// Load from cache
if(ar == null) {
	byte[] data = FILEsupport.FullRead(fi);
	ar =  LoadDefClass(cname,data,new Long(fi.lastModified()));
}
return ar;
}

/**
 * Resolve a class that a servlet refers to from the codebase(s)
 */

protected Class findClass(String name) throws ClassNotFoundException {
Object[] ar = MakeClass(name.replace('.','/') + ".class");
if(ar == null) throw new ClassNotFoundException(name);
return (Class)ar[1];}

/**
 * Load the class defined by a byte array 
 */

public Object[] LoadDefClass(String cname, byte[] data, Long tim){
// Remove heading characters
String clname = cname.replace('/','.');
while(clname.startsWith(".")) clname = clname.substring(1);
// Example: "/a/b/C.class" becomes ".a.b.C.class", then "a.b.C".
if(clname.endsWith(".class")) {
	clname = clname.substring(0,clname.length() - 6);
}

Class cls = defineClass(clname,data,0,data.length);
Object[] ar = new Object[4];
ar[0] = tim;					// (0) Last modification time
ar[1] = cls;					// (1) Class object
ar[2] = new Hashtable();		// (2) Hashtable
ar[3] = data;					// (3) Class data

classes.put(cname,ar);	// Store in cache
return ar;}

/**
 * Verify if the class is new, or different from the one already loaded
 */

public boolean Verify(String cname) {
File fi = null;
for(int i=0; i < cbase.size(); i++) {
	fi  = new File((File)cbase.elementAt(i),cname);
	if(fi.exists()) break;
	else fi = null;
}
// True means no reload. Only a file newer than the cached time returns false.
if(fi == null) return true;	// This class is no more available

Object[] ar = (Object[])classes.get(cname);
if(ar == null) return true;	// The class hasn't been loaded yet

Long cachetime = (Long)ar[0];
long filetime = fi.lastModified();	// Get last modification time
return cachetime.longValue() >= filetime; // True if it hasn't changed
}

/**
 * Discard the class loader in order to load a single class again
 */

public ServletClassLoader Discard(String cname) {
// Every other cached class is redefined from its stored bytes and time, so only the discarded one
// is read from disk on next use.
ServletClassLoader ret = new ServletClassLoader(owner,cbase);
String key = null;
Object[] ar = null;
Enumeration enu = classes.keys();
while(enu.hasMoreElements()) {	// Copy all classes except the one to discard
	key = (String)enu.nextElement();
	if(key.equals(cname)) continue;	// Leave out the discarded one(s)
	if(ret.classes.containsKey(key)) continue;	// Already defined while resolving another

	ar = (Object[])classes.get(key);
	ret.LoadDefClass(key,(byte[])ar[3],(Long)ar[0]);
}
return ret;}

}	// End of servlet class loader

}
