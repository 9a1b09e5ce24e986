/*
 * Declares the request context that the servlet streams read input from and send answers through.
 */
package com.cydatec.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface ContextInterface
{
	InputStream getCtxInput();
	OutputStream getCtxOutput();
	String readLine();
	boolean AnSent();
	int getContentLength();
	boolean sendAnswer(byte[] data);
	boolean sendAnswer(byte[] data,boolean final_answer);
}
