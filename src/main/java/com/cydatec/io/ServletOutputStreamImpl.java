/*
 * Writes a servlet response through the context, either straight to its output once an answer has
 * been started, or into a byte buffer that close sends as one answer.
 */
package com.cydatec.io;

public class ServletOutputStreamImpl extends javax.servlet.ServletOutputStream
{
	private ContextInterface ctx;
	private boolean closed;
	private java.io.ByteArrayOutputStream baos;

	public ServletOutputStreamImpl(ContextInterface ctx, boolean buffered)
	{
		this.ctx=ctx;
		closed=false;
		baos=null;
		if (buffered) baos=new java.io.ByteArrayOutputStream();
	}
	public void setBufferSize(int buffersize)
	{
		// This only turns buffering on; a zero size leaves an existing buffer in place.
		if (buffersize!=0 && baos==null) baos=new java.io.ByteArrayOutputStream();
		if (buffersize==0 && baos!=null) 
		{
		}
	}
	public  void write(int i) throws java.io.IOException
	{
		if (closed) return;
		if (baos==null)
		{
			// An empty, non-final answer is sent first, so that the answer has started before any
			// body byte reaches the context output.
			if (ctx.AnSent()==false) ctx.sendAnswer(null,false);
			ctx.getCtxOutput().write(i);
		}
		else baos.write(i);
	}
	public void write(byte[] b,int offset,int len) throws java.io.IOException
	{
		if (closed) return;
		if (baos==null)
		{
			if (ctx.AnSent()==false) ctx.sendAnswer(null,false);
			ctx.getCtxOutput().write(b,offset,len);
		}
		else baos.write(b,offset,len);
	}
	public void write(byte[] b) throws java.io.IOException
	{write(b,0,b.length);}
	public void flush() throws java.io.IOException
	{
		if (closed) return;
		if (baos==null)
		{
			if (ctx.AnSent()==false) ctx.sendAnswer(null,false);
		}
		else return;	// a buffered answer is sent whole by close
		ctx.getCtxOutput().flush();
	}
	public void close() throws java.io.IOException
	{
		if (baos!=null && !closed)
		{baos.close();
		ctx.sendAnswer(baos.toByteArray());
		}
	// Flush runs before closed is set, so unbuffered output is flushed once, and later writes are
	// ignored.
	flush();closed=true;}
}
