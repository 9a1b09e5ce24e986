package com.cydatec.io;

import com.cydatec.util.XMath;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

/** mini-crypto application for output.<br>
* <p>
* Crypto-modes:<br>
* 0 - No crypto<br>
* 1 - communication channel encryption<br> 
* 2 - relation agent encryption<br>
* <p>
* Mode 1 scrambles the bytes with the code and a byte-state table. Mode 2 is
* set up by a handshake which sends a randomly generated code of 10 entries
* and then xors the bytes with its first 8 entries.
* <br>
**/
public class CryptoOutputStream extends OutputStream
{
	OutputStream out=null;

	int mode=CryptoSupport.CRMODE_CLEAR;
	int code[]=null;
	int outercode[]=null;
	int cnt=0;
	byte[] tab=null;

	/** create a new encrypting output stream.<br>
	*/
	public CryptoOutputStream(OutputStream out)
	{mode=CryptoSupport.CRMODE_CLEAR;
	this.out=out;
	}
	/** sets the code for the output.<br>
	*/
	public void setCode(int[] code) throws IOException
	{mode=CryptoSupport.CRMODE_CHANNEL;
	this.code=code;
	cnt=0;
	tab=new byte[256];
		for (int i=0;i<256;i++) tab[i]=(byte)(i&7);
	outTable();
	}
	/** enables the handshake-encryption.<br>
	* 
	* @param ChunkMode if true the code is folded with its mirrored copy before use.
	* @param code code for handshake for relation agent encryption (8 entries are used).
	* @param in associated crypto input stream.
	*/
	public void setCode(boolean ChunkMode, int[] code,CryptoInputStream in) throws IOException
	{
		// write start marker
		out.write(0);
		out.flush();
		// get extended handshake
		int first=in.read();
		if (first<0) throw new IOException("Invalid handshake answer");
		if ((first&1)==1)
		{
			mode=CryptoSupport.CRMODE_RAGENT;
			in.mode=CryptoSupport.CRMODE_RAGENT;
			this.code=code;
			cnt=0; 
			if (ChunkMode==true)
			{
				// fold the code with its mirrored copy
				int[] tmp=new int[16];
				for (int i=0;i<8;i++)
				{
					tmp[i]=tmp[8+i]=this.code[i];
				}				
				this.code=new int[8];
				for (int i=0;i<8;i++)
				{
					int u=tmp[i]^tmp[15-i];
					this.code[i]=u;
				}
			}
			// send new handshake
			int[] main=new int[10];
			Random r=new SecureRandom();
			for (int i=0;i<8;i++) main[i]=r.nextInt(256);
			main[8]=main[0]^main[2]^main[4]^main[6];
			main[9]=main[1]^main[3]^main[5]^main[7];
			for (int i=0;i<10;i++) write(main[i]);
			// now switch over to handshake
			outercode=this.code;				
			this.code=main;
			in.code=main;
			cnt=0;
			in.cnt=0;
		}
	}
	/** write a byte representation to output stream.<br>
	*
	* @param i value to write
	*/
	public void write(int i) throws IOException
	{
		int main;
		switch (mode)
		{	// calculate translation
			case CryptoSupport.CRMODE_CHANNEL: i&=255;	// only the low eight bits are written
				main=i^code[tab[cnt++]];
				if (cnt==256) cnt=0;
				tab[main]=(byte)((tab[main]^i)&7);
				out.write(main);
				break;
			case CryptoSupport.CRMODE_RAGENT: if (i<0) i+=256;
				main=i^code[cnt++];
				out.write(main);
				if (cnt==8) cnt=0;	
				break;
			default: out.write(i);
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
			write(XMath.toInt(buffer[start+i]));
		}
	}
	private void outTable() throws IOException
	{
		Random r=new SecureRandom();
		for (int i=0; i<8;i++)
		{
			long k=r.nextLong();
			// low byte first
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
			k>>=8;
			write((int)(k&255));
		}
	}
}
