package com.cydatec.io;

import com.cydatec.util.XMath;

import java.io.IOException;
import java.io.InputStream;

/** mini-crypto application for input.<br>
* it also implements a chunk-size mechanism for interactions.
* <p>
* Crypto-modes:<br>
* 0 - No crypto<br>
* 1 - communication channel encryption<br> 
* 2 - relation agent encryption<br>
* <p>
* Mode 1 scrambles the bytes with the code and a byte-state table. Mode 2 is
* set up by the handshake of the associated {@link CryptoOutputStream} and
* xors the bytes with a cyclic code of 8 entries.
* <br>
**/
public class CryptoInputStream extends InputStream
{
	InputStream in=null;

	int mode=CryptoSupport.CRMODE_CLEAR;
	int code[]=null;
	int cnt=0;
	int chunksize=-1;
	byte[] tab=null;

	/** create a new decrypting input stream.<br>
	*/
	public CryptoInputStream(InputStream in) throws IOException
	{mode=CryptoSupport.CRMODE_CLEAR;
	this.in=in;
	}
	/** sets the code for the input.<br>
	*/
	public void setCode(int[] code) throws IOException
	{mode=CryptoSupport.CRMODE_CHANNEL;
	this.code=code;
	cnt=0;
	tab=new byte[256];
		for (int i=0;i<256;i++) tab[i]=(byte)(i&7);
	inTable();
	}
	/** set the allowed chunk size for reading.<br>
	*/
	public void setChunkSize(int n)
	{chunksize=n;
	}
	/** return the allowed chunk size for reading.<br>
	*/
	public int getChunkSize()
	{return chunksize;
	}
	
	private int in_read() throws IOException
	{
		if (chunksize==0) return -1;
		if (chunksize>0)
		{ chunksize--;
		}
		return in.read();
	}
	public int read() throws IOException
	{
		int i;
		switch (mode)
		{	// code table with state table
			case CryptoSupport.CRMODE_CHANNEL: i=in_read();
				if (i<0) return i;
				int main=i^code[tab[cnt++]];
				if (cnt==256) cnt=0;
				tab[i]=(byte)((tab[i]^main)&7);
				return main;
			// handshaked short code
			case CryptoSupport.CRMODE_RAGENT: 
				i=in_read();
				if (i<0) return i;
				i^=code[cnt++];
				if (cnt==8) cnt=0;	
				return i;
			// clear
			default: return in_read();
		}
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
		int cnt=0;
		for (i=0;i<length;i++)
		{
			int tmp=read();
			if (tmp>=0)
			{
				buffer[start+i]=XMath.toByte(tmp);
				cnt++;	
				continue;	
			}
			if (cnt==0) cnt=-1;
			break;
		}
		return cnt;		
	}
	/** return the available number of characters.<br>
	*
	* @return available number of characters
	* @throws IOException
	*/
	public int available() throws IOException
	{
		if (chunksize>0)
		{	int k=in.available();
			if (k>chunksize) k=chunksize;
			return k;
		}
		return in.available();
	}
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

	// consume the 64 random bytes sent by the output stream's table setup
	private void inTable() throws IOException
	{
		for (byte i=0;i<8;i++)
		{
			read();
			read();
			read();
			read();
			read();
			read();
			read();
			read();
		}
	}
}
