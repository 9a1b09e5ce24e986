package com.cydatec.tauron;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loaded by the SERVLET source from a codebase: shows whether a user is known, its instance,
 * attributes and a real path, flushing its writer partway.
 */
public class ProbeServlet extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		req.setAttribute("echo", req.getQueryString());
		String s = "instance=" + System.identityHashCode(this) + " greeting=" + req.getAttribute("greeting")
			+ " echo=" + req.getAttribute("echo") + " names=" + req.getAttributeNames().hasMoreElements()
			+ " real=" + req.getRealPath("f.txt");
		rsp.setBufferSize(1024);
		PrintWriter out = rsp.getWriter();
		out.print("anonymous=" + (req.getUserPrincipal() == null) + " ");
		out.flush();
		out.print(s);
		out.close();
	}
}
