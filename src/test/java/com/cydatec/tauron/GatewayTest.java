/*
 * Drives the gateway sources of the shared TestServer through raw sockets and through HTTPShelper.
 * The RELAY tests rely on the backend echoing method, URI, content type and body, so each
 * assertion checks what was forwarded. The CGI tests rely on the scripts TestServer writes. The
 * Basic authentication test checks users and roles from the in-memory table, then finds the
 * logged-in user on the statistics page.
 */
package com.cydatec.tauron;

import static com.cydatec.tauron.TestServer.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydatec.util.HTTPShelper;

/** The RELAY and CGI sources, Basic authentication, the HTTPS connector and the HTTPShelper client. */
public class GatewayTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds a CRLF-terminated Authorization header with user:pass in Base64.
	 */
	static String basic(String user, String pass) {
		return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes()) + "\r\n";
	}

	@Test
	public void relayRepeatsRequestAndBody() throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.http)) {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			// Three requests share one connection. The first is a POST with a 9-byte body. The
			// second is a GET with no content type, whose echo shows null. The third is a GET
			// whose backend answer has no length, so it comes back chunked.
			s.getOutputStream().write("POST /relay/form?a=1 HTTP/1.1\r\nContent-Type: text/x-test\r\nContent-Length: 9\r\n\r\nbody=sent".getBytes());
			assertTrue(TestServer.answer(in).endsWith("POST /relay/form?a=1 text/x-test body=sent"));
			s.getOutputStream().write("GET /relay/next HTTP/1.1\r\n\r\n".getBytes());
			String a = TestServer.answer(in);
			assertTrue(a.startsWith("HTTP/1.1 200 OK\r\n"));
			assertTrue(a.endsWith("GET /relay/next null "));
			s.getOutputStream().write("GET /relay/chunked HTTP/1.1\r\n\r\n".getBytes());
			StringBuilder chunked = new StringBuilder();
			// Reads byte by byte up to the closing zero-length chunk, because a chunked answer has
			// no Content-Length for answer to use.
			for (int c; !chunked.toString().endsWith("\r\n0\r\n\r\n") && (c = in.read()) >= 0;) chunked.append((char) c);
			assertTrue(chunked.toString().contains("\r\nGET /relay/chunked null \r\n0\r\n\r\n"));
		}
	}

	@Test
	public void cgiScript() throws Exception {
		String a = http("POST /cgi/echo.sh?q=1 HTTP/1.1\r\nX-Probe: p\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello");
		assertTrue(a.contains("\r\nContent-type: text/plain\r\n"));
		// echo.sh prints the method, query, path info, the X-Probe header and the content length,
		// then cat copies the body. The doubled "q=" comes from the script's own "q=" prefix.
		assertTrue(a.endsWith("\r\n\r\nPOST q=q=1 p=echo.sh x=p n=5\nhello"));
		assertTrue(http("GET /cgi/with%20space.sh HTTP/1.1\r\n\r\n").endsWith("\r\n\r\nspaced script\n"));
		// The cgih source, with options STRIPHEAD, must carry the script's own header line into
		// the answer head and leave only "body only" after it.
		a = http("GET /cgih/head.sh HTTP/1.1\r\n\r\n");
		assertTrue(a.contains("\r\nX-Script: yes\r\n"));
		assertTrue(a.endsWith("\r\n\r\nbody only"));
	}

	@Test
	public void cgiHeadEndingInALaterRead() throws Exception {
		// late.sh prints a header line and sleeps half a second before the blank line, so the end
		// of the CGI head arrives in a later read.
		String a = http("GET /cgih/late.sh HTTP/1.1\r\n\r\n");
		assertTrue(a.contains("\r\nX-Late: yes\r\n"));
		assertTrue(a.endsWith("\r\n\r\nlate body\n"));
	}

	@Test
	public void basicAuthAgainstDatabase() throws Exception {
		String a = http("GET /secret/page.txt HTTP/1.1\r\n\r\n");
		assertTrue(a.startsWith("HTTP/1.1 401 Unauthorized\r\n") && a.contains("WWW-Authenticate: Basic realm="));
		// A wrong password is refused. bob, whose stored PASS equals alice's, is also refused,
		// because his role guest is not among the auth.role values.
		assertTrue(http("GET /secret/page.txt HTTP/1.1\r\n" + basic("alice", "wrong") + "\r\n").startsWith("HTTP/1.1 401 "));
		assertTrue(http("GET /secret/page.txt HTTP/1.1\r\n" + basic("bob", "secret") + "\r\n").startsWith("HTTP/1.1 401 "));
		assertTrue(http("127.0.0.2", TestServer.http, "GET /secret/page.txt HTTP/1.1\r\n" + basic("alice", "secret") + "\r\n").endsWith("plain page"));
		String now = http("GET /stats/now HTTP/1.1\r\n\r\n");
		now = now.substring(now.indexOf(">127.0.0.2<"));
		assertTrue(now.substring(0, now.indexOf("</tr>")).contains("nowrap>alice</td>"));
	}

	@Test
	public void httpsConnector() throws Exception {
		// The connector presents the self-signed certificate that TestServer generates with
		// keytool.
		byte[] page = new HTTPShelper().RetrieveData("https://127.0.0.1:" + TestServer.https + "/page.txt", null, null, null, null);
		assertEquals("plain page", new String(page));
	}

	@Test
	public void httpClientHelper() throws Exception {
		String base = "http://127.0.0.1:" + TestServer.http;
		HTTPShelper helper = new HTTPShelper(base + "/secret/page.txt", "alice", "secret");
		assertEquals("plain page", new String(helper.RetrieveData(null, null, null, null, null)));
		// A body in the second argument and a content type in the fifth produce a POST, as the
		// backend's echoed line shows.
		byte[] echo = new HTTPShelper().RetrieveData(base + "/relay/post", "x=1".getBytes(), null, null, "text/x-form");
		assertEquals("POST /relay/post text/x-form x=1", new String(echo));
		// The backend's /redirect answers 302 pointing at the main connector's page.txt, so
		// getting the page proves the helper followed Location.
		assertEquals("plain page", new String(new HTTPShelper().RetrieveData("http://127.0.0.1:" + TestServer.backend + "/redirect", null, null, null, null)));
		// A 404, and below it a wrong password in the third and fourth arguments, both give null
		// instead of data.
		assertNull(new HTTPShelper().RetrieveData(base + "/missing.txt", null, null, null, null));
		assertNull(helper.RetrieveData(null, null, "alice", "wrong", null));
	}
}
