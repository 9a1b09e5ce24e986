/*
 * Checks start-up, FILE sources, request routing, keep-alive and the cleanup of client statistics
 * against the shared TestServer. Most tests send one raw request and inspect the status line,
 * headers or body, with status cutting out the first line. The cleanup test reads and writes
 * Statistics state directly through Tauron.tau.stats.
 */
package com.cydatec.tauron;

import static com.cydatec.tauron.TestServer.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the FILE source, the routing of requests, keep-alive connections and the client statistics. */
public class TauronTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	static String status(String answer) {
		return answer.substring(0, answer.indexOf("\r\n"));
	}

	@Test
	public void startReadsConfigAndListens() throws Exception {
		assertTrue(TestServer.startOutput.contains("tauron test config read"));
		assertTrue(TestServer.startOutput.contains("port:" + TestServer.https + " is LISTENING"));
		// The welcome setting is sent as the Server header.
		assertTrue(http("GET /page.txt HTTP/1.1\r\n\r\n").contains("\r\nServer: Tauron test server\r\n"));
	}

	@Test
	public void fileSource() throws Exception {
		String a = http("GET /page.txt HTTP/1.1\r\n\r\n");
		assertEquals("HTTP/1.1 200 OK", status(a));
		assertTrue(a.contains("Content-type: text/plain\r\n"));
		assertTrue(a.endsWith("\r\n\r\nplain page"));
		String modified = a.substring(a.indexOf("Last-Modified: ") + 15, a.indexOf("\r", a.indexOf("Last-Modified: ")));
		// Sending Last-Modified back as If-Modified-Since must give 304.
		assertEquals("HTTP/1.1 304 Not Modified", status(http("GET /page.txt HTTP/1.1\r\nIf-Modified-Since: " + modified + "\r\n\r\n")));
		a = http("GET / HTTP/1.1\r\n\r\n");
		assertTrue(a.contains("Content-type: text/html") && a.endsWith("<h1>home</h1>"));
		assertEquals("HTTP/1.1 404 Not Found", status(http("GET /missing.txt HTTP/1.1\r\n\r\n")));
		// A path that climbs out of docroot towards outside.txt gets 404.
		assertEquals("HTTP/1.1 404 Not Found", status(http("GET /../outside.txt HTTP/1.1\r\n\r\n")));
	}

	@Test
	public void routing() throws Exception {
		String a = http("GET /docs/a.css HTTP/1.1\r\n\r\n");
		assertTrue(a.contains("Content-type: text/css") && a.endsWith("body{}"));
		// For the deeper path, the /docs/deep/ source wins over /docs/.
		assertTrue(http("GET /docs/deep/a.css HTTP/1.1\r\n\r\n").endsWith("deep{}"));
		// replace.URL maps /old.txt to /page.txt, and %20 is decoded before the file lookup.
		assertTrue(http("GET /old.txt HTTP/1.1\r\n\r\n").endsWith("plain page"));
		assertTrue(http("GET /with%20space.txt HTTP/1.1\r\n\r\n").endsWith("spaced"));
		// An absolute URI in the request line gets 501.
		assertEquals("HTTP/1.1 501 Not Implemented", status(http("GET http://example.org/page.txt HTTP/1.1\r\n\r\n")));
		// The bare paragraph has no fallback source, so any path outside /only/ gets 503.
		assertEquals("HTTP/1.1 503 Service Unavailable", status(http("127.0.0.1", TestServer.bare, "GET /page.txt HTTP/1.1\r\n\r\n")));
		assertTrue(http("127.0.0.1", TestServer.bare, "GET /only/page.txt HTTP/1.1\r\n\r\n").endsWith("plain page"));
	}

	@Test
	public void statisticsCleanupUnderSteadyTraffic() throws Exception {
		http("GET /page.txt HTTP/1.1\r\n\r\n");
		Statistics stats = Tauron.tau.stats;
		// Plants an entry with time 0 for an address that never connects. After the cleanup
		// triggered below, it must be gone.
		stats.lookup.put("192.0.2.9", stats.new SokEntry(0, new Socket(), 0));
		// The last cleanup a minute before this client's entry began, and connections kept coming.
		stats.lastaddsock = ((Statistics.SokEntry) stats.lookup.get("127.0.0.1")).time - 60000;
		// The short pause keeps the next connection's time strictly later than the entry's.
		Thread.sleep(5);
		http("GET /page.txt HTTP/1.1\r\n\r\n");
		// Cleanup may finish after the answer arrives, so the loop polls up to 50 times at 20 ms.
		for (int i = 0; i < 50 && stats.lookup.containsKey("192.0.2.9"); i++) Thread.sleep(20);
		assertFalse(stats.lookup.containsKey("192.0.2.9"));
	}

	@Test
	public void keepAliveUntilIdleTimeout() throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.http)) {
			// The config sets idletimeout = 1. After two kept-alive requests, the server must
			// close the idle socket within 6 s, seen as -1 or a reset.
			s.setSoTimeout(6000);
			InputStream in = s.getInputStream();
			for (int i = 0; i < 2; i++) {
				s.getOutputStream().write("GET /page.txt HTTP/1.1\r\n\r\n".getBytes());
				assertTrue(TestServer.answer(in).endsWith("plain page"));
			}
			try {
				assertEquals(-1, in.read());
			} catch (SocketTimeoutException e) {
				fail("idletimeout did not close the connection");
			} catch (java.io.IOException reset) {
			}
		}
	}
}
