/*
 * Builds the whole test environment once per JVM, guarded by the synchronized start and the
 * started flag, so each test class can call start from its @BeforeClass. It writes the served
 * files, CGI scripts and an IP-to-country table under DIR, picks free ports and starts an echoing
 * JDK HttpServer as the relay backend. It then creates a keystore with keytool and an in-memory H2
 * user table, and writes tauron.ini. Finally it launches the bare and main paragraphs through
 * Tauron.main, capturing standard output into startOutput. The http and answer helpers then send
 * raw requests and read one response each.
 */
package com.cydatec.tauron;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts, once for all tests, the Tauron servers of a config that it writes (paragraph @main, and
 * @bare with no fallback source), a backend for the RELAY source, and the files they serve.
 */
public class TestServer {
	/**
	 * Absolute, so paths written into the config and compared in tests do not depend on how they
	 * are later resolved.
	 */
	public static final File DIR = new File("target/tauron-test").getAbsoluteFile();
	/**
	 * http, https and bare come from freePort before the config is written. backend is the port
	 * the JDK server actually bound.
	 */
	public static int http, https, bare, backend;
	public static String startOutput;
	/**
	 * Set before any work, so a start that fails partway is not retried by later test classes.
	 */
	static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		for (String d : new String[] {"www", "docs", "deep", "cgi", "classes"}) new File(DIR, d).mkdirs();
		write("www/index.html", "<h1>home</h1>");
		write("www/page.txt", "plain page");
		write("www/with space.txt", "spaced");
		write("outside.txt", "not served");
		write("docs/a.css", "body{}");
		write("deep/a.css", "deep{}");
		write("cgi/echo.sh", "echo \"$REQUEST_METHOD q=$QUERY_STRING p=$PATH_INFO x=$HTTP_X_PROBE n=$CONTENT_LENGTH\"\ncat\n");
		write("cgi/head.sh", "printf 'X-Script: yes\\r\\n\\r\\nbody only'\n");
		write("cgi/late.sh", "echo 'X-Late: yes'\nsleep 0.5\necho\necho late body\n");
		write("cgi/with space.sh", "echo spaced script\n");
		write("ip2c.csv", "16777216,16777471,\"AU\",\"AUS\"\n\n2130706432,2130706687,\"ZZ\",\"ZZZ\"\n");
		http = freePort(); https = freePort(); bare = freePort();

		HttpServer be = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echo handler: the body is the method, URI, Content-type header and request body joined
		// by spaces, which the relay and helper tests compare.
		be.createContext("/", ex -> {
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-type")
				+ " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
			// /redirect answers 302 with no body (length -1) and a Location pointing at the main
			// connector's page.txt.
			if (ex.getRequestURI().getPath().equals("/redirect")) {
				ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + http + "/page.txt");
				ex.sendResponseHeaders(302, -1);
			} else ex.sendResponseHeaders(200, ex.getRequestURI().getPath().endsWith("/chunked") ? 0 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		be.start();
		backend = be.getAddress().getPort();

		File jks = new File(DIR, "test.jks");
		// keytool fails on an alias that already exists, so the old keystore is deleted first.
		// waitFor ensures the file is complete before the https connector loads it.
		jks.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", jks.getPath(),
			"-storepass", "storesecret", "-keypass", "storesecret", "-alias", "tauron",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start().waitFor();

		Class.forName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive, so Tauron's own connection to
		// jdbc:h2:mem:auth sees the table created here.
		Connection db = DriverManager.getConnection("jdbc:h2:mem:auth;DB_CLOSE_DELAY=-1", "sa", "");
		// Both rows hold the same PASS value and differ only in ROLE, which is what separates
		// alice from bob in the auth test.
		db.createStatement().execute("CREATE TABLE USERS(NAME VARCHAR(20), PASS VARCHAR(32), ROLE VARCHAR(10));"
			+ "INSERT INTO USERS VALUES('alice','5ebe2294ecd0e0f08eab7690d2a6ee69','admin'),('bob','5ebe2294ecd0e0f08eab7690d2a6ee69','guest')");

		// Lines shared by each SERVLET source: two codebases, and approot set to DIR, against
		// which the probe's getRealPath is resolved.
		String servlet = "type = SERVLET\ncodebase = target/classes\ncodebase = " + DIR + "/classes\napproot = " + DIR + "\n";
		// The files source has no pattern and, per the class comment, is @main's fallback. @bare
		// defines a second paragraph whose only source serves /only/.
		write("tauron.ini", String.join("\n",
			"' Written by TestServer", "@main", "print = tauron test config read", "welcome = Tauron test server",
			"idletimeout = 1", "replace.URL = /old.txt => /page.txt",
			"[connector web", "port = " + http, "]",
			"[connector tls", "protocol = https", "port = " + https, "keystore = " + jks, "storepass = storesecret", "keypass = storesecret", "]",
			"[source files", "docroot = " + DIR + "/www", "defdoc = index.html", "]",
			"[source docs", "type = FILE", "pattern = /docs/*", "striprefix = /docs/", "docroot = " + DIR + "/docs", "]",
			"[source deep", "type = FILE", "pattern = /docs/deep/*", "striprefix = /docs/deep/", "docroot = " + DIR + "/deep", "]",
			"[source stats", servlet + "pattern = /stats/*", "striprefix = /stats/", "class = com.cydatec.servlets.Statistics",
			"paramflag_dir = flags", "paramflag_ext = .gif", "paramip2country = ip2c.csv", "]",
			"[source diag", servlet + "pattern = /diag/*", "striprefix = /diag/", "class = com.cydatec.servlets.Diagnostics", "]",
			"[source whois", servlet + "pattern = /whois/*", "striprefix = /whois/", "class = com.cydatec.servlets.Whois", "]",
			"[source probe", servlet + "pattern = /probe/*", "class = com.cydatec.tauron.ProbeServlet", "paramgreeting = hello", "]",
			"[source once", servlet + "pattern = /once/*", "class = once.Once", "]",
			"[source noclass", servlet + "pattern = /noclass/*", "]",
			"[source cgi", "type = CGI", "pattern = /cgi/*", "striprefix = /cgi/", "docroot = " + DIR + "/cgi", "cgiexec = /bin/sh", "defctyp = text/plain", "]",
			"[source cgih", "type = CGI", "pattern = /cgih/*", "striprefix = /cgih/", "docroot = " + DIR + "/cgi", "cgiexec = /bin/sh", "options = STRIPHEAD", "]",
			"[source relay", "type = RELAY", "pattern = /relay/*", "target = :" + backend, "]",
			"[source secret", "type = FILE", "pattern = /secret/*", "striprefix = /secret/", "docroot = " + DIR + "/www",
			"auth.mode = BASIC", "auth.dbconn = users", "auth.table = USERS", "auth.usercol = NAME", "auth.passcol = PASS",
			"auth.rolecol = ROLE", "auth.role = admin", "auth.role = staff", "]",
			"[dbconn users", "class = org.h2.Driver", "url = jdbc:h2:mem:auth", "user = sa", "pass = ", "]",
			"@bare", "[connector bare", "port = " + bare, "]",
			"[source only", "type = FILE", "pattern = /only/*", "striprefix = /only/", "docroot = " + DIR + "/www", "]", ""));

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			// bare starts first, then main. Output is captured during both so startOutput holds
			// their messages, and finally restores System.out even if a start throws.
			Tauron.main(new String[] {"file:" + DIR + "/tauron.ini", "bare"});
			Tauron.main(new String[] {"file:" + DIR + "/tauron.ini", "main"});
		} finally {
			System.setOut(out);
		}
		startOutput = captured.toString();
		out.print(startOutput);
	}

	/**
	 * Binds port 0 to get an unused port, then closes the socket at once so Tauron can bind that
	 * port later.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	public static void write(String name, String text) throws Exception {
		// ISO-8859-1 writes each char as one byte.
		Files.write(new File(DIR, name).toPath(), text.getBytes("ISO-8859-1"));
	}

	/** Sends one raw request from 127.0.0.1 to the main HTTP connector and returns the answer. */
	public static String http(String request) throws Exception {
		return http("127.0.0.1", http, request);
	}

	public static String http(String from, int port, String request) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(request.getBytes("ISO-8859-1"));
			return answer(s.getInputStream());
		}
	}

	/** Reads one answer: the head, then Content-Length bytes, or up to the end of the stream without it. */
	public static String answer(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		int c;
		while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) head.append((char) c);
		int pos = head.toString().toLowerCase().indexOf("content-length: ");
		// Without Content-Length the body runs to end of stream, so this waits for the server to
		// close or for the socket timeout.
		if (pos < 0) return head + new String(in.readAllBytes(), "ISO-8859-1");
		// The header is found case-insensitively. Its value is parsed from after the 16-character
		// "content-length: " up to the CR.
		int n = Integer.parseInt(head.substring(pos + 16, head.indexOf("\r", pos)).trim());
		// readNBytes stops after exactly n bytes unless the stream ends, so a kept-alive
		// connection can be read again for the next answer.
		byte[] body = in.readNBytes(n);
		return head + new String(body, "ISO-8859-1");
	}
}
