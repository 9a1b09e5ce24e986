/*
 * Reads a servlet request body from the context's input, stopping at the context's content length
 * when that length is zero or more.
 */
package com.cydatec.io;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/** servlet input streaming.<br>
*
*/
public class ServletInputStreamImpl extends ServletInputStream
{
	private ContextInterface ctx;
	int maxsize=-1;
	int counter=0;
	public ServletInputStreamImpl(ContextInterface ctx)
	{
		this.ctx=ctx;
		maxsize=this.ctx.getContentLength();
	}
	public int read() throws IOException
	{
		// A negative maxsize means no limit is applied.
		if (maxsize>=0 && counter>=maxsize) return -1;
		int result=ctx.getCtxInput().read();
		if (result<0) return -1;
		counter++;			
		return result;
	}
	public int read(byte[] buffer) throws IOException
	{return read(buffer,0,buffer.length);}
	public int read(byte[] buffer,int offset,int len) throws IOException
	{
		// Clamps the request to the bytes still allowed; when none remain, len becomes zero and
		// end of stream is reported.
		if (maxsize>=0 && counter+len>maxsize) len=maxsize-counter;
		if (len==0) return -1;
		int result=ctx.getCtxInput().read(buffer,offset,len);
		if (result>0) counter+=result;
		return result;
	}
	public String readLine() throws IOException
	{
		return ctx.readLine();
	}
}
