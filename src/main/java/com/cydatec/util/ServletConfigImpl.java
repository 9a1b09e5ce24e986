/*
 * Minimal ServletConfig whose init parameters are the entries of the Hashtable it extends, paired
 * with the ServletContext given at construction. setInitArgs copies entries in from another table
 * and overwrites equal keys. getInitParameter and getInitParameterNames read those entries back.
 */
package com.cydatec.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Implementazione minima di ServletConfig basata su Hashtable.
 */
public class ServletConfigImpl extends Hashtable implements ServletConfig
{
    private ServletContext context;
    public ServletConfigImpl(ServletContext con)
        {
        context = con;
        }
    
    public void setInitArgs(Hashtable map)
        {
        Enumeration keys = map.keys();
   		while (keys.hasMoreElements()) 
   			{
   			Object key = keys.nextElement();
   			this.put(key, map.get(key));
            }    
        }
    
    public String      getServletName()
        {
        // Always null, because no servlet name is stored.
        return null;
        }
    public ServletContext getServletContext()
        {
        return context;
        }
    public String      getInitParameter(String name)
        {
        // Casts the stored value, so only String values can be read back this way.
        return (String)this.get(name);
        }
    public Enumeration getInitParameterNames()
        {
        return this.keys();
        }
}
