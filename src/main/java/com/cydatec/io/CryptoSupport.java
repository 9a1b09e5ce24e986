package com.cydatec.io;

/** information and utility functions for cryptography.<br>
*/
public class CryptoSupport
{
	/** no cryptography for the connection.<br>
	*/
	public static final int CRMODE_CLEAR=0;
	/** cryptography of the communication channel.
	*/
	public static final int CRMODE_CHANNEL=1;
	/** cryptography with a relation-agent key.
	*/
	public static final int CRMODE_RAGENT=2;

	/** converts a hexadecimal key text to 8 code bytes.<br>
	* returns null if the text is not valid.
	*/
	public static int [] MakeCryptoKey(String key)
	{
	int result[]=new int[8];
		while (key.length()<16) key="0"+key;
		try 
		{
			for (int i=0;i<8;i++)
				result[i]=Integer.parseInt(key.substring(i<<1,(i<<1)+2),16);
		}
		catch (Exception e)
		{
			result=null;			
		}
		return result;
	}
}
