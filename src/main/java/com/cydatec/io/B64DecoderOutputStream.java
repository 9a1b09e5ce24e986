package com.cydatec.io;

import java.io.IOException;
import java.io.OutputStream;

/** base64 decoding stream.<br>
*/
public class B64DecoderOutputStream extends OutputStream
{
	OutputStream out=null;
	int bitCount, bitBuffer;

	/** open a directed base64 output stream.<br>
	* @param out directed output stream.
	*/
	public B64DecoderOutputStream(OutputStream out)
	{
		bitCount=0;
		this.out=out;
	}
	/** write a value to output.<br>
	*
	* @param value value write
	* @throws IOException
	*/
	public void write(int value) throws IOException
	{
		if (value=='=') return;
		else if (value=='+') value=62;
		else if (value=='/') value=63;
		else if (value>='A' && value<='Z') value-='A';
		else if (value>='a' && value<='z') value-='G';
		else if (value>='0' && value<='9') value+=4;
		else throw new IOException("Decoding error: value "+value+" is outside charset");
		bitBuffer |= value << (10-bitCount);
		bitCount+=6;
		if (bitCount<8) return;
		value=(bitBuffer>>8)&255;
		bitBuffer<<=8;
		bitCount-=8;
		out.write(value);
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
