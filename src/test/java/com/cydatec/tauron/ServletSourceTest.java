/*
 * Exercises SERVLET sources configured by TestServer: the bundled Statistics, Diagnostics and
 * Whois servlets, and servlets loaded from the classes codebase under TestServer.DIR. ProbeServlet
 * is copied there from the test build, so a change to its file time makes the source reload it. A
 * SingleThreadModel servlet is compiled into the same folder at run time. The whois test starts a
 * stub server on port 43 as a child process, which stopWhois destroys after all tests.
 */
package com.cydatec.tauron;

import static com.cydatec.tauron.TestServer.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SERVLET source and the Statistics, Diagnostics and Whois servlets. */
public class ServletSourceTest {
	/**
	 * Child process started by the whois test and destroyed in stopWhois.
	 */
	static Process whois;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stopWhois() {
		if (whois != null) whois.destroy();
	}

	@Test
	public void statistics() throws Exception {
		assertTrue(http("GET /stats/ HTTP/1.1\r\n\r\n").contains("<frame name=\"mainFrame\" src=\"now\">"));
		assertTrue(http("GET /stats/top HTTP/1.1\r\n\r\n").contains("<a href=\"lastweek\" target=\"mainFrame\">Week</a>"));
		String now = http("GET /stats/lasthour HTTP/1.1\r\n\r\n");
		assertTrue(now.contains("<td width=\"12%\" nowrap>127.0.0.1</td>"));
		assertTrue(now.contains("<img src=\"/flags/zz.gif\">&nbsp;ZZZ</td>"));
		assertTrue(http("GET /stats/lastweek HTTP/1.1\r\n\r\n").contains("<a href=\"/whois/ripe?127.0.0.1\">whois</a>"));
		int pos = now.indexOf("details?", now.indexOf(">127.0.0.1<"));
		String details = http("GET /stats/" + now.substring(pos, now.indexOf('"', pos)) + " HTTP/1.1\r\n\r\n");
		assertTrue(details.contains("/stats/lasthour<br>"));
	}

	@Test
	public void diagnostics() throws Exception {
		String a = http("GET /diag/ HTTP/1.1\r\n\r\n");
		assertTrue(a.contains("Max pool size = 1000<br>"));
		assertTrue(a.contains("<li>HTTP: 6.0 GET /diag/</li>"));
	}

	@Test
	public void whois() throws Exception {
		// A missing register and address, or the unknown register nic, is answered with a message,
		// so these two requests need no whois server.
		assertTrue(http("GET /whois/ HTTP/1.1\r\n\r\n").contains("A Whois register and IP address must be provided"));
		assertTrue(http("GET /whois/nic?192.0.2.7 HTTP/1.1\r\n\r\n").contains("Invalid Whois register provided"));
		// Runs the stub from source in a separate JVM, then polls port 43 up to 100 times, 200 ms
		// apart, until it accepts.
		whois = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WhoisServer.java").inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 43)) { break; } catch (Exception e) { Thread.sleep(200); }
		}
		String a = http("GET /whois/apnic?192.0.2.7 HTTP/1.1\r\n\r\n");
		assertTrue(a.contains("<a href=\"/whois/afrinic?192.0.2.7\">[afrinic]</a>"));
		// Whois text is HTML-escaped with line breaks as <br>, and the page links to the other
		// registers.
		assertTrue(a.contains("netname:        TEST-NET-1<br>descr:          Documentation &amp; examples &lt;RFC 5737&gt;"));
	}

	/** Puts ProbeServlet into the codebase folder that the probe source loads it from. */
	static File installProbe() throws Exception {
		// The path mirrors the class's package under the classes codebase. target/classes does not
		// hold this test class, so the source can only find this copy.
		File cls = new File(TestServer.DIR, "classes/com/cydatec/tauron/ProbeServlet.class");
		cls.getParentFile().mkdirs();
		Files.copy(new File("target/test-classes/com/cydatec/tauron/ProbeServlet.class").toPath(), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return cls;
	}

	@Test
	public void servletReloadAndAttributes() throws Exception {
		File cls = installProbe();
		String a = http("GET /probe/x?one HTTP/1.1\r\n\r\n");
		// The probe must see the greeting init parameter, the request attribute it set itself, and
		// a real path under approot.
		assertTrue(a, a.endsWith(" greeting=hello echo=one names=true real=" + new File(TestServer.DIR, "f.txt")));
		assertTrue(a.contains("\r\n\r\nanonymous=true instance="));
		// Identity hash of the servlet instance; the next request must be served by the same
		// instance.
		String first = a.substring(a.indexOf("instance="), a.indexOf(" greeting"));
		assertTrue(http("GET /probe/x?two HTTP/1.1\r\n\r\n").contains(first + " greeting=hello echo=two"));
		// Moving the class file's time 5 s ahead makes the source load a new instance, so the old
		// identity must not appear.
		assertTrue(cls.setLastModified(cls.lastModified() + 5000));
		assertFalse(http("GET /probe/x HTTP/1.1\r\n\r\n").contains(first));
	}

	@Test
	public void singleThreadServletWithCodebaseHelper() throws Exception {
		File src = new File(TestServer.DIR, "src/Once.java");
		src.getParentFile().mkdirs();
		// Once implements SingleThreadModel and sets gone in destroy. Its Helper class, compiled
		// from the same file, must load from the codebase as well.
		Files.write(src.toPath(), ("package once; public class Once extends javax.servlet.http.HttpServlet implements javax.servlet.SingleThreadModel {"
			+ " boolean gone; public void destroy() { gone = true; }"
			+ " public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) throws java.io.IOException {"
			+ " r.setBufferSize(64); r.getOutputStream().write(Helper.state(gone).getBytes()); } }"
			+ " class Helper { static String state(boolean gone) { return gone ? \"destroyed\" : \"fresh\"; } }").getBytes());
		// The jar or folder that holds the servlet API becomes the compile classpath.
		String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", TestServer.DIR + "/classes", src.getPath()));
		// Both requests answer fresh, so neither is served by an instance whose destroy has
		// already run.
		for (int i = 0; i < 2; i++) assertTrue(http("GET /once/ HTTP/1.1\r\n\r\n").endsWith("\r\n\r\nfresh"));
	}

	@Test
	public void failedServingClosesTheConnection() throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.http)) {
			s.setSoTimeout(5000);
			// The noclass source names no class, so serving fails. The server must close the
			// socket, seen as end of stream or a reset, and not keep it open until the 5 s
			// timeout.
			s.getOutputStream().write("GET /noclass/ HTTP/1.1\r\n\r\n".getBytes());
			assertEquals(-1, s.getInputStream().read());
		} catch (SocketTimeoutException e) {
			fail("the connection of a source that failed stays open");
		} catch (IOException reset) {
		}
	}

	@Test
	public void writerOnKeptAliveConnection() throws Exception {
		installProbe();
		try (Socket s = new Socket("127.0.0.1", TestServer.http)) {
			s.setSoTimeout(15000);
			// Two pipelined requests go in one write. Each answer must be complete and in order,
			// even though the probe flushes its writer partway.
			s.getOutputStream().write("GET /probe/w?one HTTP/1.1\r\n\r\nGET /probe/w?two HTTP/1.1\r\n\r\n".getBytes());
			assertTrue(TestServer.answer(s.getInputStream()).contains(" echo=one "));
			assertTrue(TestServer.answer(s.getInputStream()).contains(" echo=two "));
		}
	}
}
