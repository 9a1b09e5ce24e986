/*
 * Inflates a pushback stream and can push unused compressed input back into it.
 */
package com.cydatec.io;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;

public class PBInfInputStream extends InflaterInputStream
{
	PushbackInputStream ins=null;

	public PBInfInputStream(PushbackInputStream in)
	{super(in);
	 ins=in;
	}
	public int PushBack() throws IOException
	{
	int result=inf.getRemaining();
		// The leftover input is the last result bytes of the len bytes filled in buf.
		if (result>0)
		{ins.unread(buf,len-result,result);
		}
		return result;
	}
}
