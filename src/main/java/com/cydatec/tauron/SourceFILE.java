/*
 * Serves a static file from the first docroot that holds it, with a MIME type taken from the
 * extension and a Last-Modified header, or answers 304 when the client's copy is current.
 */
package com.cydatec.tauron;

import com.cydatec.util.FILEsupport;
import com.cydatec.util.HTTPsupport;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class SourceFILE extends Source {

     private static boolean isUnderRoot(File root, File f) {
       try {
         String r= root.getCanonicalPath();
         String p= f.getCanonicalPath();
         if (!r.endsWith(File.separator)) r= r+File.separator;
         return p.startsWith(r);
       } catch (IOException e) { return false; }
     }
     
     public boolean Serve(String uri, ContextHTTP h) {
       int x= uri.lastIndexOf('.');
       String typ="";
       if (x>0) typ= uri.substring(x+1);
       x= 0;
       File f= null;
       while (x<docroots.size()) {
         File root= (File)docroots.elementAt(x);
         f= new File(root, uri);
         if (isUnderRoot(root, f) && f.exists() && f.isFile()) break;
         x++;
         }
       if (x>=docroots.size()) return false; //does not exist
       boolean d=true;
       Date fmod= new Date(f.lastModified());
       Date mod= h.getReq_IfModifiedSince();
       // One second is added because If-Modified-Since has whole seconds while lastModified has
       // milliseconds. A file changed at 12:00:00.500 and checked against 12:00:00 is compared
       // with 12:00:01, so it gets 304.
       if (mod!=null) {
         mod.setSeconds(mod.getSeconds()+1);
         if (mod.after(fmod)) {
           h.anscode=304;
           d=false;
           }
         }
       byte data[]= null;
       if (d) {
         data= FILEsupport.FullRead(f);
         // A null read result returns false, so Service answers 404.
         if (data==null) return false;
         }
       h.ansheader.addElement("Content-type: "+HTTPsupport.GetMimeType(typ));
       h.ansheader.addElement("Last-Modified: "+HTTPsupport.GetTimeStamp(fmod));
       h.sendAnswer(data);
       return true;
     }

   }
