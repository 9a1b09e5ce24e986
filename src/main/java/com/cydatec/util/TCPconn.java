package com.cydatec.util;

import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

/*

    Handles conversations with services via TCP.

*/
public class TCPconn extends Hashtable
{

    /**
     * Defaults used by OpenTCP() when OpenTCP(String,int) has not been called.
     */
    public String par_host="127.0.0.1";
    public int par_port=80;

    public static final int INIT_NULL=0;   //fresh open
    public static final int INIT_RESP=1;   //open and send keyword RESPONDER
    /**
     * Chooses the handshake OpenTCP sends right after connecting; any value other than INIT_RESP
     * sends nothing.
     */
    public int init_as=INIT_NULL;

    public boolean verbose=true;    //prints stack trace when opening fails

// ****************************  MAIN CODE

    public Socket sock;      //TCP socket
    public boolean isopen;   //monitor socket open/close

    public boolean readerr=false;    //last read failed

// ******** last error

    private String lasterror=null;

// ******** set host and port, then open; returns true on success

    public boolean OpenTCP(String sethost, int setport)
    {
        par_host=sethost;
        par_port=setport;
        return OpenTCP();
    }

    public boolean OpenTCP()
    {
        try
        {
            // The constructor connects at once; if it fails, control goes to the catch block and
            // isopen keeps its previous value.
            sock=new Socket(par_host,par_port);
            isopen=true;

// send handshake keyword RESPONDER

            switch (init_as)
            {
                // Handshake: byte 1, then "RESPONDER" with its length prefix, then one reply byte
                // is read and discarded so it does not reach later reads. Without the reply byte
                // (a failed write closes the socket first) the open fails.
                case INIT_RESP:
                {
                    WriteByte(1);
                    WriteRAStr("RESPONDER");
                    if (ReadByte()<0)
                    {
                        CloseTCP();
                        return false;
                    }
                    break;
                }
            }
            return true;
        }
        catch (Exception e)
        {
            if (verbose) e.printStackTrace();
            lasterror=e.toString();
            return false;
        }
    }

// ******** returns true on success

    public boolean CloseTCP()
    {
        try
        {
            // If sock is null this throws, and the catch block still marks the connection closed.
            sock.close();
            sock=null;
            isopen=false;
            return true;
        }
        catch (Exception e)
        {
            isopen=false;
            lasterror=e.toString();
            return false;
        }
    }

// ******** test wether connection still open

    public boolean TestTCP()
    {
        // isopen only reflects this object's own calls; a remote close is noticed only when a read
        // or write fails and calls CloseTCP.
        return isopen;
    }

// ******** tests if connection open, if not try to open it

    public boolean EnsureOpen()
    {
        if (isopen)
            return true;
        return OpenTCP();
    }

// ******** writes string prefixed with its length as two bytes (lsb first)

    public boolean WriteRAStr(String val)
    {
        // "xx" reserves two bytes that are overwritten with the length. The length counts encoded
        // bytes in the platform charset, not characters, and must stay below 65536 to fit. For
        // example, "RESPONDER" gives 9,0 and a 300-byte string gives 44,1.
        String raval="xx"+val;
        byte[] buff=raval.getBytes();
        int len=buff.length-2;
        buff[0]=XMath.toByte(len&255);
        buff[1]=XMath.toByte(len>>8);

        return Write(buff);
    }

// ******** writes string to socet, returns true on success

    public boolean WriteStr(String val)
    {
        return Write(val.getBytes());
    }

    public boolean Write(byte[] val)
    {
        try
        {
            // Flushing after every write makes short handshake messages leave at once. Any failure
            // closes the connection.
            sock.getOutputStream().write(val);
            sock.getOutputStream().flush();
            return true;
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
            return false;
        }
    }

    public boolean WriteByte(int val)
    {
        try
        {
            sock.getOutputStream().write(val);
            sock.getOutputStream().flush();
            return true;
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
            return false;
        }
    }

// ******** empty socket pipe

    public void CleanInput()
    {
        try
        {
            InputStream in=sock.getInputStream();
            // Discards only bytes already received; it never waits for more.
            while (in.available()>0)
            {
                int ret=in.read();
                if (ret<0)
                {
                    CloseTCP();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
        }
    }

// ******** reads string prefixed with its length as two bytes (lsb first)

    public String ReadRAStr()
    {
        byte[] appbuff=null;
        try
        {
            InputStream in=sock.getInputStream();
            int r1=in.read();
            if (r1<0)
            {
                CloseTCP();
                return null;
            }
            int r2=in.read();
            if (r2<0)
            {
                CloseTCP();
                return null;
            }
            // r1 is the low byte and r2 the high byte; the shift binds tighter than the OR. For
            // example, 44,1 gives 300.
            int rtot=r1|r2<<8;
            int offs=0;

            appbuff=new byte[rtot];

            // read may return fewer bytes than requested, so this loops until the whole length has
            // arrived.
            while (rtot>0)
            {
                int ret=in.read(appbuff,offs,rtot);

                if (ret<0)
                {
                    CloseTCP();
                    return null;
                }

                offs+=ret;
                rtot-=ret;
            }

            // Decodes with the platform charset, matching getBytes in WriteRAStr.
            return new String(appbuff);
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
        }
        return null;
    }


// ******** Read any input from socket until time out / broken connection, return null on error

    public String ReadStr()
    {
         return ReadStr(0,null);
    }

    public String ReadStr(long timeout)
    {
         return ReadStr(timeout,null);
    }

// stop when the input read so far ends with stopstr

    public String ReadStr(long timeout, String stopstr)
    {
        String appret="";
        try
        {
            InputStream in=sock.getInputStream();

// if time out is not positive it is ignored

            long endtime=System.currentTimeMillis()+timeout;

            while (true)
            {
                // Polls available() with 50 ms sleeps instead of blocking in read, so the timeout
                // can still be checked. Without a timeout it blocks in read, which sees the end of
                // the stream.
                if (timeout<=0 || in.available()>0)
                {
                    int ret=in.read(readbuff,0,readbuff.length);
                    if (ret<0)
                    {
                        CloseTCP();
                        break;
                    }
                    // stopstr is matched against all text so far, so it may span two chunks.
                    appret=appret+new String(readbuff,0,ret);
                    if (stopstr!=null && appret.endsWith(stopstr))
                        break;
                }
                else
                {
                    if (timeout>0 && System.currentTimeMillis()>endtime)
                        break;

                    Thread.sleep(50);
                }
            }
            // At end of stream this returns the text read so far, possibly empty; null comes only
            // from an exception.
            return appret;
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
        }
        return null;
    }

     // read raw bytes until time out / broken connection

    public byte[] Read()
    {
         return Read(0);
    }

    public byte[] Read(long timeout)
    {
        int count=0;
        try
        {
            InputStream in=sock.getInputStream();

            long endtime=System.currentTimeMillis()+timeout;

            while (true)
            {
                if (timeout<=0 || in.available()>0)
                {
                    // Stops once readbuff holds 1024 bytes; anything beyond that stays in the
                    // socket for the next call.
                    int ret=in.read(readbuff,count,readbuff.length-count);
                    if (ret<0)
                    {
                        CloseTCP();
                        break;
                    }
                    count+=ret;
                    if (count>=readbuff.length)
                        break;
                }
                else
                {
                    if (timeout>0)
                        if (System.currentTimeMillis()>endtime)
                            break;

                    Thread.sleep(50);
                }
            }
            byte[] outbuff=new byte[count];
            if (count>0)
                System.arraycopy(readbuff,0,outbuff,0,count);
            return outbuff;
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
        }
        return null;
    }                                              

    public int ReadByte()
    {
        try
        {
            // Blocks until a byte arrives; it returns -1 at end of stream without closing the
            // connection.
            return sock.getInputStream().read();
        }
        catch (Exception e)
        {
            lasterror=e.toString();
            CloseTCP();
        }
        return -1;
    }

// ******** standard buffer, only used internally

    byte[] readbuff=new byte[1024];

}
