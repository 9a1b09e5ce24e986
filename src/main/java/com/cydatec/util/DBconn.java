/*
 * Wraps one JDBC connection and statement, and exposes the current row of a query as entries of
 * the Hashtable it extends, keyed by lower-cased column name. Calls go in order: OpenDB, which
 * loads each driver class once per JVM through the shared loaded set, then OpenTable with a query,
 * then Fetch or FetchSTR per row with the Get methods reading values, then CloseTable and CloseDB.
 * A non-null DBName marks an open connection and a non-null TableName an open result, and most
 * methods return false or null when theirs is null. Failures show in return values, with the
 * exception text kept in lasterror and printed when verbose.
 */
package com.cydatec.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Accesso a database mediante driver JDBC.
 */
public class DBconn extends Hashtable
{
    /**
     * Driver class names already loaded, shared by all instances.
     */
    public static HashSet loaded=new HashSet();
    
	public String DBName;
	public String TableName;
	public String[] fieldNames;
	public int nof;
	/**
	 * Cursor for the sequential GetObject(), reset to 0 on each fetched row.
	 */
	int index;
	public Connection conn;
	public Statement stmt;
	public ResultSet rs;
	public ResultSetMetaData rsmd;

	public String par_drv=null,par_url=null,par_user=null,par_pass=null;
	public int par_tout=0;
	public boolean verbose=true;
	/**
	 * Lets callers tell a read failure from the normal end of rows when Fetch returns false.
	 */
	public boolean readerr=false;

	private String lasterror=null;

	public DBconn()
	{
		DBName=null;
		TableName=null;
		fieldNames=null;
		nof=0;
		index=0;
	}

    public boolean OpenDB(String drv,String url,String user,String pass)
    {
       par_drv=drv;
       par_url=url;
       par_user=user;
       par_pass=pass;
       return(OpenDB());
    }
	
	public boolean OpenDB()
	{
	try {
	    if (!loaded.contains(par_drv))
	       {
	       Class.forName(par_drv);
	       loaded.add(par_drv);
	       }
		// Replaces conn and stmt with a new connection each time it succeeds.
		conn = DriverManager.getConnection(par_url,par_user,par_pass);
		stmt = conn.createStatement();
		DBName=par_url;
		return(true);
		}
	catch (Exception e)
	  {
	  if (verbose) e.printStackTrace();
	  lasterror=e.toString();
	  return(false);
	  }
	}

	public boolean CloseDB()
	{
	// DBName is cleared only if the close succeeds.
	try { conn.close(); DBName=null; return(true); }
	catch (SQLException e) { lasterror=e.toString(); return(false); }
	}

	public boolean TestDB()
	{
	try { return(!conn.isClosed()); }
	catch (SQLException e) { lasterror=e.toString(); return(false); }
	}

	public boolean EnsureOpen()
	{
	// An exception, such as conn still null, or a closed connection both lead to a reconnect with
	// the stored par_ values.
	try { if (!conn.isClosed()) return(true); } catch (Exception e) { }
	return(OpenDB());
	}

	public boolean OpenTable(String s)
	{
	if (DBName==null) return(false);
	try {
		rs = stmt.executeQuery(s);
		rsmd = rs.getMetaData();
		nof = rsmd.getColumnCount();
		fieldNames=new String[nof];
		for (int i=0;i<nof;i++) fieldNames[i]=rsmd.getColumnName(i+1);
		// An empty string, not a table name, only marks that a result set is open.
		TableName="";
		return(true);
		}
	catch (SQLException e) { if (verbose) e.printStackTrace(); lasterror=e.toString(); return(false); }
	catch (Exception e) { if (verbose) e.printStackTrace(); return(false); }
	}

	public boolean CloseTable()
	{
	if (DBName==null) return(false);
	try { rs.close(); TableName=null; return(true); }
	catch (SQLException e) { if (verbose) e.printStackTrace(); lasterror=e.toString(); return(false); }
	catch (Exception e) { return(false); }
	}

    public int GetColumnCount()
    {
    if (TableName==null) return(-1);
    return(nof);
    }

    public String[] GetColumnNames()
    {
    if (TableName==null) return(null);
    return(fieldNames);
    }
    
	public boolean Fetch()
	{
	if (TableName==null) return(false);
	try {
	    readerr=false;
	    if (!rs.next()) return(false);
		// Clearing first means a SQL NULL column is absent from the map, so GetObject returns null
		// for it.
		clear();
		index=0;
		for (int c=0;c<nof;c++)
			{
			// Values are looked up by column name, so two columns with the same name read the same
			// value.
			Object o=rs.getObject(fieldNames[c]);
			if (o!=null) put(fieldNames[c].toLowerCase(),o);
			}
		return(true);
		}
	catch (SQLException e) { readerr=true; if (verbose) e.printStackTrace(); lasterror=e.toString(); return(false); }
	catch (Exception e) { readerr=true; if (verbose) e.printStackTrace(); return(false); }
	}

	public boolean FetchSTR()
	{
	if (TableName==null) return(false);
	try {
	    readerr=false;
	    if (!rs.next()) return(false);
		clear();
		index=0;
		for (int c=0;c<nof;c++)
			{
			String o=rs.getString(fieldNames[c]);
			// NULL is stored as "" here; GetRecordSTR casts every value to String, so it expects
			// rows read with FetchSTR.
			if (o==null) put(fieldNames[c].toLowerCase(),""); else put(fieldNames[c].toLowerCase(),o);
			}
		return(true);
		}
	catch (SQLException e) { readerr=true; if (verbose) e.printStackTrace(); lasterror=e.toString(); return(false); }
	catch (Exception e) { readerr=true; if (verbose) e.printStackTrace(); return(false); }
	}

    public Object GetObject(String f)
    {
    if (TableName==null) return(null);
    return(get(f.toLowerCase()));
    }

    public Object GetObject(int c)
    {
    if (TableName==null) return(null);
    return(get(fieldNames[c].toLowerCase()));
    }

    public Object GetObject()
    {
    if (TableName==null) return(null);
    // Returns the columns in query order, one per call, then null after the last; JumpObject skips
    // one.
    if (index<nof) return(get(fieldNames[index++].toLowerCase()));
    return(null);
    }

    public Object[] GetRecord()
    {
    if (TableName==null) return(null);
    Object[] arr=new Object[nof];
    for (int i=0;i<nof;i++) arr[i]=get(fieldNames[i].toLowerCase());
    return(arr);
    }

    public String[] GetRecordSTR()
    {
    if (TableName==null) return(null);
    String[] arr=new String[nof];
    for (int i=0;i<nof;i++) { arr[i]=(String)get(fieldNames[i].toLowerCase()); }
    return(arr);
    }
    
    public void JumpObject()
    {
    if (TableName!=null) index++;
    }

	/**
	 * A JDBC statement closes its current ResultSet when executed again, so this also ends any
	 * result opened by OpenTable on the shared stmt.
	 */
	public synchronized boolean ExecSQL(String s)
	{
	if (DBName==null) return(false);
	try {
		stmt.execute(s);
		return(true);
		}
	catch (SQLException e) { if (verbose) e.printStackTrace(); lasterror=e.toString(); return(false); }
	}

}
