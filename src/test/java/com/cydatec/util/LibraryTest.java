/*
 * Exercises the util classes against real resources: files under target/library-test, a loopback
 * ServerSocket, an in-memory H2 database, and System.out captured while XMLParser prints. On the
 * socket, a peer thread plays five scripted connections. The TCP test depends on client and peer
 * taking turns in exactly the scripted order.
 */
package com.cydatec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** XMath, FILEsupport, CSVRead, TCPconn, DBconn and XMLParser. */
public class LibraryTest {
	static final File DIR = new File("target/library-test");

	@Test
	public void xmath() {
		assertEquals(0.5, XMath.NormCum(0), 1e-6);
		assertEquals(0.975, XMath.NormCum(1.96), 1e-3);
		// NormCum is expected to be symmetric: the lower tail at -1 equals the upper tail at 1.
		assertEquals(1 - XMath.NormCum(1), XMath.NormCum(-1), 1e-12);
		assertEquals(1 / Math.sqrt(2 * Math.PI), XMath.Normale(0), 1e-12);
		assertEquals(255, XMath.toInt((byte) -1));
		// Values wrap modulo 256: 200 becomes 200 - 256 = -56 and 300 becomes 300 - 256 = 44.
		assertEquals(-56, XMath.toByte(200));
		assertEquals(44, XMath.toByte(300));
		assertEquals(2, XMath.log2(12));
		assertEquals(-1, XMath.log2(0));
		// One shifted 31 places lands on the sign bit.
		assertEquals(Integer.MIN_VALUE, XMath.pow2(31));
		assertEquals(-1, XMath.pow2(32));
	}

	@Test
	public void fileSupportAndCsv() throws Exception {
		DIR.mkdirs();
		File f = new File(DIR, "t.csv");
		byte[] text = "a,\"b,c\", d \n\n \"p\" , q\nx;\"y\";z\n".getBytes();
		assertTrue(FILEsupport.FullWrite(f, text));
		assertArrayEquals(text, FILEsupport.FullRead(f));
		assertNull(FILEsupport.FullRead(new File(DIR, "missing")));
		CSVRead csv = new CSVRead(f.getPath());
		assertTrue(csv.Open());
		// Quotes and the leading blank stay by default, and the comma inside quotes does not
		// split.
		assertArrayEquals(new String[] {"a", "\"b,c\"", " d"}, csv.Fetch());
		// The empty second line yields no record, so this call already reads the p, q line.
		assertArrayEquals(new String[] {"p", "q"}, csv.Fetch(CSVRead.TRIM_BLANKS | CSVRead.TRIM_QUOTES));
		// The separator can also be given per call.
		assertArrayEquals(new String[] {"x", "y", "z"}, csv.Fetch(CSVRead.TRIM_QUOTES, ';'));
		assertNull(csv.Fetch());
		csv.Close();
		csv = new CSVRead(f.getPath(), ';');
		assertTrue(csv.Open());
		// With ; as the default the first line has no separator and comes back as a single field.
		assertArrayEquals(new String[] {"a,\"b,c\", d"}, csv.Fetch());
		csv.Fetch();
		assertArrayEquals(new String[] {"x", "y", "z"}, csv.Fetch(CSVRead.TRIM_QUOTES));
		csv.Close();
		assertFalse(new CSVRead(new File(DIR, "missing").getPath()).Open());
	}

	static String readRA(DataInputStream in) throws Exception {
		// A two-byte length, low byte first, then that many bytes: {8, 0} gives 8, the length of
		// hi there.
		byte[] b = new byte[in.read() | in.read() << 8];
		in.readFully(b);
		return new String(b);
	}

	@Test(timeout = 20000)
	public void tcpConnection() throws Exception {
		ServerSocket server = new ServerSocket(0);
		StringBuffer seen = new StringBuffer();
		Thread peer = new Thread(() -> {
			try {
				// Rounds 1 to 3 answer and close; round 4 closes without the handshake reply.
				byte[][] last = {{'b', 'y', 'e'}, {1, 2}, {9, 0, 's', 'h', 'o', 'r', 't'}};
				for (int round = 0; round < 5; round++) {
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					// The expected seen text shows each connection starting with the client
					// sending a byte of value 1 and the length-prefixed string RESPONDER.
					seen.append(in.read()).append(readRA(in));
					if (round < 4) out.write('k');
					if (round > 0) {
						// Round 3 announces 9 bytes but sends only 5 before closing, so the
						// client's ReadRAStr gets null.
						if (round < 4) out.write(last[round - 1]);
						s.close();
						continue;
					}
					out.write(new byte[] {8, 0});
					out.write("hi there".getBytes());
					out.write("abc END".getBytes());
					seen.append(readRA(in));
					out.write("tail".getBytes());
					byte[] b = new byte[4];
					in.readFully(b);
					out.write(new byte[] {7, 8, 9});
					s.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		peer.start();
		TCPconn tcp = new TCPconn();
		tcp.init_as = TCPconn.INIT_RESP;
		assertTrue(tcp.OpenTCP("127.0.0.1", server.getLocalPort()));
		assertEquals("hi there", tcp.ReadRAStr());
		assertEquals("abc END", tcp.ReadStr(5000, "END"));
		assertTrue(tcp.WriteRAStr("ping"));
		assertEquals("tail", tcp.ReadStr(500));
		assertTrue(tcp.WriteStr("more"));
		assertArrayEquals(new byte[] {7, 8, 9}, tcp.Read(500));
		assertTrue(tcp.CloseTCP());
		assertFalse(tcp.TestTCP());
		// Reconnects, which the peer handles as round 1.
		assertTrue(tcp.EnsureOpen());
		assertEquals("bye", tcp.ReadStr());
		assertFalse(tcp.TestTCP());
		assertTrue(tcp.EnsureOpen());
		assertArrayEquals(new byte[] {1, 2}, tcp.Read());
		assertTrue(tcp.EnsureOpen());
		assertNull(tcp.ReadRAStr());
		assertFalse(tcp.TestTCP());
		// Round 4 never sends k, so this reopen fails.
		assertFalse(tcp.EnsureOpen());
		peer.join(5000);
		assertEquals("1RESPONDERping1RESPONDER1RESPONDER1RESPONDER1RESPONDER", seen.toString());
		server.close();
		tcp.verbose = false;
		// The server socket is closed now, so no connection can be made.
		assertFalse(tcp.EnsureOpen());
	}

	@Test
	public void database() {
		DBconn db = new DBconn();
		assertTrue(db.OpenDB("org.h2.Driver", "jdbc:h2:mem:library", "sa", ""));
		assertTrue(db.ExecSQL("CREATE TABLE T(ID INT, NAME VARCHAR(10))"));
		assertTrue(db.ExecSQL("INSERT INTO T VALUES(1,'one'),(2,NULL)"));
		db.verbose = false;
		assertFalse(db.ExecSQL("INSERT INTO NOTABLE VALUES(1)"));
		assertTrue(db.OpenTable("SELECT ID, NAME FROM T ORDER BY ID"));
		assertArrayEquals(new String[] {"ID", "NAME"}, db.GetColumnNames());
		assertTrue(db.Fetch());
		// Lookup by column name ignores case, while index 1 picks the second column.
		assertEquals(1, db.GetObject("id"));
		assertEquals("one", db.GetObject(1));
		assertTrue(db.FetchSTR());
		// SQL NULL comes back as an empty string.
		assertArrayEquals(new String[] {"2", ""}, db.GetRecordSTR());
		assertFalse(db.Fetch());
		assertTrue(db.CloseTable());
		assertNull(db.GetColumnNames());
		assertTrue(db.CloseDB());
		assertFalse(db.OpenTable("SELECT ID FROM T"));
	}

	@Test
	public void xmlParser() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// ParseXML reports through standard output; it is redirected here and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(XMLParser.PERR_OK, XMLParser.ParseXML("<?xml version=\"1.0\"?><a x=\"1\"><b>t &amp; <i>u</i></b><c/></a>"));
			assertEquals(XMLParser.PERR_BADXMLSTR, XMLParser.ParseXML("<a><b></a>"));
			assertEquals(XMLParser.PERR_OK, XMLParser.ParseXML("<a><table><tr><td>x</td></tr></table><b/></a>"));
			assertEquals(XMLParser.PERR_BADXMLSTR, XMLParser.ParseXML("text"));
			assertEquals(XMLParser.PERR_BADXMLSTR, XMLParser.ParseXML("<a"));
			// An empty document gives the I/O error code, not the syntax one.
			assertEquals(XMLParser.PERR_GENERICIO, XMLParser.ParseXML(""));
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		// Each element prints as its path joined with |, attributes are indented below it, and
		// &amp; arrives decoded.
		assertTrue(printed.toString().startsWith(String.join(n, "a", "    x=1", "        DATA is ''", "a|b", "        DATA is 't & '",
			"a|b|i", "        DATA is 'u'", "a|c", "        DATA is ''", "")));
		assertTrue(printed.toString().contains(String.join(n, "a|table|tr|td", "        DATA is 'x'", "a|b", "")));
	}
}
