package com.cydatec.io;

import java.io.IOException;
import java.io.InputStream;

/** base64 decoding stream.<br>
*/
public class B64DecoderInputStream extends InputStream
{
	InputStream in=null;
	int bitCount, bitBuffer, value;
	int unhandled=-1;

	/** open a directed base64 input stream.<br>
	* @param in directed input stream.
	* @throws IOException
	*/
	public B64DecoderInputStream(InputStream in) throws IOException
	{
		bitCount=0;
		this.in=in;
		unhandled=-1;
	}
	/** return the invalid character.<br>
	*/
	public int GetUnhandledChar()
	{
		return unhandled;	
	}
	/** read a value from input.<br>
	*
	* @return value read
	* @throws IOException
	*/
	public int read() throws IOException
	{
		while (bitCount<8)
		{
			if (unhandled>=0)
			{
				return -1;	
			}			
			value=in.read();
			if (value<0)
			{
				break;
			}
			if (value=='=')
			{
				break;
			}
			else if (value=='+') value=62;
			else if (value=='/') value=63;
			else if (value>='A' && value<='Z') value-='A';
			else if (value>='a' && value<='z') value-='G';
			else if (value>='0' && value<='9') value+=4;
			else 
			{
				unhandled=value;
				break;
			}
			bitBuffer |= value << (10-bitCount);
			bitCount+=6;
		}
		if (bitCount<8)
		{
			return -1;
		}
		value=(bitBuffer>>8)&255;
		bitBuffer<<=8;
		bitCount-=8;

		return value;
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
	{return in.available()+(bitCount>>3);}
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
