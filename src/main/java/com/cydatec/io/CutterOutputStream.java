package com.cydatec.io;

import java.io.IOException;
import java.io.OutputStream;

/** line-cutting output stream including a simple
* indentation mechanism. 
**/
public class CutterOutputStream extends OutputStream
{
	OutputStream out=null;
	int len=64;
	int tabs=0;
	public int cnt=0;

	/** create with output stream.<br> 
	*/
	public CutterOutputStream(OutputStream out)
	{this.out=out;}
	/**	create with output stream.<br>
	*
	* @param out used output stream
	* @param len line-length of output
	*/
	public CutterOutputStream(OutputStream out,int len)
	{this(out);this.len=len;}
	/** create with output stream.<br>
	*
	* @param out used output stream
	* @param len line-length of output
	* @param tabs count of preceeding indentation tabulators
	*/
	public CutterOutputStream(OutputStream out, int len, int tabs)
	{this(out,len);this.tabs=tabs;}
	/**	write an integer presentation.<br>
	* while writing the line-length and tabulator settings are applied.
	*
	* @param i value to write
	*/
	public void write(int i) throws IOException
	{
		if (cnt==0)
		for (int j=0;j<tabs;j++)
		{
			out.write('\t');
		}
		out.write(i);
		cnt++;
		if (cnt==len)
		{
			out.write('\r');
			out.write('\n');
			cnt=0;
		}
	}
	/** flush stream.<br>
	* @throws IOException
	*/
	public void flush() throws IOException
	{
		out.flush();
	}
	/** close the stream.<br>
	* @throws IOException
	*/
	public void close() throws IOException
	{out.close();}
	/** write bytes to the stream.<br>
	* see {@link #write(byte[],int,int) write(byte[],int,int)}.
	*
	* @param buffer buffer to store the characters
	* @throws IOException
	*/
	public void write(byte[] buffer) throws IOException
	{write(buffer,0,buffer.length);}
	/** write bytes to the stream.<br>
	*
	* @param buffer buffer to store the characters
	* @param start start position in the buffer
	* @param length number of requested characters
	* @throws IOException
	*/
	public void write(byte[] buffer,int start, int length) throws IOException
	{
		int i;
		for (i=0;i<length;i++)
		{
			int tmp=buffer[start+i];
			if (tmp<0) tmp+=256;
			write(tmp);
		}
	}
}
