package com.cydatec.io;

import java.io.IOException;
import java.io.InputStream;

/** re-formatting input stream.<br>
* the class implements the removal of tabulators and lineformating characters.
**/
public class MergerInputStream extends InputStream
{
	InputStream in=null;

	/** open a merger input stream.<br>
	* @param in originating input stream.
	* @throws IOException
	*/
	public MergerInputStream(InputStream in) throws IOException
	{
		this.in=in;
	}
	/** read a character from input.<br>
	*
	* @return character read
	* @throws IOException
	*/
	public int read() throws IOException
	{
		int tmp;
		do
		{
			tmp=in.read();
		}
		while (tmp=='\t' || tmp=='\r' || tmp=='\n');
		return tmp;
	}
	/** read bytes from the stream.<br>
	* see {@link #read(byte[],int,int) read(byte[],int,int)}.
	*
	* @param buffer buffer to store the characters
	* @return number of characters read
	* @throws IOException
	*/
	public int read(byte[] buffer) throws IOException
	{return read(buffer,0,buffer.length);}
	/** read bytes from the stream.<br>
	*
	* @param buffer buffer to store the characters
	* @param start start position in the buffer
	* @param length number of requested characters
	* @return number of characters read
	* @throws IOException
	*/
	public int read(byte[] buffer,int start, int length) throws IOException
	{
		int i;
		int result=0;
		for (i=0;i<length;i++)
		{
			int tmp=read();
			if (tmp>=0)
			{
				if (tmp>127)
					buffer[start+i]=(byte)(tmp-256);
				else
					buffer[start+i]=(byte)tmp;
				result++;
				continue;	
			}
			if (result==0) result=-1;
			break;
		}
		return result;
	}
	/** return the available number of characters.<br>
	*
	* @return available number of characters
	* @throws IOException
	*/
	public int available() throws IOException
	{return in.available();}
	/** close the stream.<br>
	* @throws IOException
	*/
	public void close() throws IOException
	{in.close();}
	/** check if mark is supported.<br>
	*/
	public boolean markSupported()
	{return false;}
	/** skip some characters.<br>
	*
	* @param num number of characters to skip
	* @return number of characters skipped
	* @throws IOException
	*/
	public long skip(long num) throws IOException
	{
	long result=0;
		for (long i=0;i<num && read()>=0;i++)
			result++;
		return result;
	}
}
