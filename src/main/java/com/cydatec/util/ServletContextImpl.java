/*
 * Gives servlets a ServletContext whose attributes live in the inherited Hashtable and whose real
 * paths resolve against one root folder. The attribute methods map straight onto get, keys, put
 * and remove, so the context is also a plain synchronized map. Logging goes to standard output,
 * followed by a stack trace when a throwable is given. All lookups of other servlets, resources,
 * dispatchers, MIME types, server info or init parameters return null.
 */
package com.cydatec.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * Implementazione minima di ServletContext con radice approot; gli attributi stanno nella Hashtable.
 */
public class ServletContextImpl extends Hashtable implements ServletContext
{
    /**
     * Root folder fixed at construction; only getRealPath reads it.
     */
    private File approot;
    public ServletContextImpl(File root)
        {
        approot = root;
        }

    public String      getRealPath(String path)
        {
        // The path is appended under approot even when it starts with a slash, so "f.txt" and
        // "/f.txt" both give approot/f.txt; the result is absolute but not normalized.
        return new File(approot, path).getAbsolutePath();
        }
    public void        log(String msg)
        {
        System.out.println(msg);
        }
    public void        log(Exception e, String msg)
        {
        // Swaps the arguments into the Throwable overload, so both forms print the message and
        // then the trace.
        log(msg, e);
        }
    public void        log(String msg, Throwable t)
        {
        System.out.println(msg);
        t.printStackTrace();
        }

    public Object      getAttribute(String name)
        {
        return this.get(name);
        }
    public Enumeration getAttributeNames()
        {
        return this.keys();
        }
    public void        setAttribute(String name, Object value)
        {
        // Hashtable rejects null keys and values, so a null name or value throws
        // NullPointerException here.
        this.put(name, value);
        }
    public void        removeAttribute(String name)
        {
        this.remove(name);
        }

    /**
     * Together with getMinorVersion this reports Servlet API 2.3.
     */
    public int         getMajorVersion()                { return 2; }
    public int         getMinorVersion()                { return 3; }
    public ServletContext getContext(String uri)        { return null; }
    public String      getMimeType(String file)         { return null; }
    public Set         getResourcePaths(String path)    { return null; }
    public URL         getResource(String path)         { return null; }
    public InputStream getResourceAsStream(String path) { return null; }
    public RequestDispatcher getRequestDispatcher(String path) { return null; }
    public RequestDispatcher getNamedDispatcher(String name)   { return null; }
    public Servlet     getServlet(String name)          { return null; }
    public Enumeration getServlets()                    { return null; }
    public Enumeration getServletNames()                { return null; }
    public String      getServerInfo()                  { return null; }
    public String      getInitParameter(String name)    { return null; }
    public Enumeration getInitParameterNames()          { return null; }
    public String      getServletContextName()          { return null; }
}
