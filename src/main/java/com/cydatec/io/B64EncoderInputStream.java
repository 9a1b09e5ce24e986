package com.cydatec.io;

import java.io.IOException;
import java.io.InputStream;

/** base64 encoding stream.<br>
*/
public class B64EncoderInputStream extends InputStream
{
	public final static int EncodeLookUp [] = {
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
		'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f',
		'g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v',
		'w','x','y','z','0','1','2','3','4','5','6','7','8','9','+','/'
	};
	InputStream in=null;
	int bitCount, bitBuffer, count, value;

	/** open a directed base64 input stream.<br>
	* @param in directed input stream.
	* @throws IOException
	*/
	public B64EncoderInputStream(InputStream in) throws IOException
	{
		bitCount=count=0;
		this.in=in;
	}
	/** read a value from input.<br>
	*
	* @return value read
	* @throws IOException
	*/
	public int read() throws IOException
	{
		if (bitCount<6)
		{
			value=in.read();
			if (value<0)
			{
				if (bitCount<=0) {
					if ((count&3)==0) return value;
					// End-padding is required
					count++;
					return '=';
				}
			}
			// enqueue new code
			else
			{
				// fill bit-buffer
				bitBuffer |= value << (8-bitCount);
				bitCount+=8;
			}
		}
		// take input
		value=(bitBuffer>>10)&63;
		bitBuffer<<=6;
		bitCount-=6;
		count++;	
		return EncodeLookUp[value];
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
	{return in.available()+(bitCount>=6?1:0);}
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
