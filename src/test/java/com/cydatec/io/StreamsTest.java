/*
 * Round-trips data through the package's stream wrappers and checks the bytes they put on the
 * wire. The Base64 encoder and decoders are compared with java.util.Base64. The crypto streams are
 * tested with a fixed key and with a handshake over a pipe, where the test plays the peer. Cutting
 * and merging are tested as inverses, and the push-back inflater must hand back what it read past
 * a deflate stream. Each input wrapper is read through readAll, so it is always drained in small
 * pieces.
 */
package com.cydatec.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PushbackInputStream;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/** The Base64, crypto, cutter/merger and push-back streams. */
public class StreamsTest {
	/**
	 * Reads until read returns 0 or -1. The three-byte buffer makes a wrapper split its output
	 * over many calls, and ISO-8859-1 maps each byte to one char.
	 */
	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[3];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		return out.toString("ISO-8859-1");
	}

	@Test
	public void base64() throws Exception {
		for (String s : new String[] {"Man", "Ma", "M", "any carnal pleasure."}) {
			String enc = Base64.getEncoder().encodeToString(s.getBytes());
			assertEquals(enc, readAll(new B64EncoderInputStream(new ByteArrayInputStream(s.getBytes()))));
			assertEquals(s, readAll(new B64DecoderInputStream(new ByteArrayInputStream(enc.getBytes()))));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new B64DecoderOutputStream(out).write(enc.getBytes());
			assertEquals(s, out.toString());
		}
		// '!' is outside the Base64 set. The input decoder stops after "TW", which yields "M", and
		// keeps the '!' for GetUnhandledChar. The output decoder throws IOException instead.
		B64DecoderInputStream din = new B64DecoderInputStream(new ByteArrayInputStream("TW!u".getBytes()));
		assertEquals("M", readAll(din));
		assertEquals('!', din.GetUnhandledChar());
		try {
			new B64DecoderOutputStream(new ByteArrayOutputStream()).write("TW!u".getBytes());
			fail("a character outside the set must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void cryptoChannel() throws Exception {
		assertNull(CryptoSupport.MakeCryptoKey("not hex"));
		// Seven hex byte pairs become an eight-int key with a leading 0, while text that is not
		// hex gives null.
		int[] key = CryptoSupport.MakeCryptoKey("1f2e3d4c5b6a79");
		assertArrayEquals(new int[] {0, 0x1f, 0x2e, 0x3d, 0x4c, 0x5b, 0x6a, 0x79}, key);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CryptoOutputStream out = new CryptoOutputStream(wire);
		out.setCode(key);
		out.write("attack at dawn, attack at dawn".getBytes());
		// Writing 30 bytes of text puts 64 extra bytes ahead of them on the wire, and the plain
		// text must not show in any of it.
		assertTrue(wire.size() == 64 + 30 && !wire.toString("ISO-8859-1").contains("attack"));
		CryptoInputStream in = new CryptoInputStream(new ByteArrayInputStream(wire.toByteArray()));
		in.setCode(key);
		assertEquals("attack at dawn, attack at dawn", readAll(in));
	}

	@Test
	public void cryptoHandshake() throws Exception {
		int[] code = {1, 2, 3, 4, 5, 6, 7, 9};
		for (boolean chunk : new boolean[] {false, true}) {
			PipedOutputStream peerOut = new PipedOutputStream();
			CryptoInputStream in = new CryptoInputStream(new PipedInputStream(peerOut));
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			CryptoOutputStream out = new CryptoOutputStream(wire);
			// The peer's byte, written before setCode, is what the handshake reads as the answer.
			// 3 leads to the 11-byte exchange checked below. 2 leads to a lone 0 byte, after which
			// data goes out unchanged.
			peerOut.write(3);
			out.setCode(chunk, code, in);
			// The handshake bytes are a 0, eight key bytes, a check byte and one byte not checked
			// here. The key bytes are masked with code, or in chunk mode with code[i]^code[7-i],
			// and main recovers the session key from them.
			byte[] w = wire.toByteArray();
			assertEquals(11, w.length);
			assertEquals(0, w[0]);
			int[] main = new int[8];
			for (int i = 0; i < 8; i++) main[i] = (w[i + 1] & 255) ^ (chunk ? code[i] ^ code[7 - i] : code[i]);
			// The check byte is main[0]^main[2]^main[4]^main[6], masked the same way as the first
			// key byte.
			assertEquals(main[0] ^ main[2] ^ main[4] ^ main[6], (w[9] & 255) ^ (chunk ? code[0] ^ code[7] : code[0]));
			out.write("hello, peer".getBytes());
			byte[] sent = wire.toByteArray();
			// Data after the 11 handshake bytes is XORed with main, cycling every 8 bytes. The
			// peer's reply below is masked the same way and must decode through in.
			for (int i = 0; i < 11; i++) assertEquals("hello, peer".charAt(i), (sent[11 + i] & 255) ^ main[i % 8]);
			for (int i = 0; i < 5; i++) peerOut.write("reply".charAt(i) ^ main[i]);
			peerOut.close();
			assertEquals("reply", readAll(in));
		}
		PipedOutputStream peerOut = new PipedOutputStream();
		CryptoInputStream in = new CryptoInputStream(new PipedInputStream(peerOut));
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CryptoOutputStream out = new CryptoOutputStream(wire);
		peerOut.write(2);
		out.setCode(false, code, in);
		out.write('x');
		assertArrayEquals(new byte[] {0, 'x'}, wire.toByteArray());
		peerOut.close();
		try {
			// With the pipe closed, the second handshake reads no answer and has to fail with
			// IOException.
			out.setCode(true, code, in);
			fail("a handshake without an answer must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void cutterAndMerger() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Width 4 and a third argument of 1 give four-byte lines, each after a tab and separated
		// by CRLF, with no CRLF after the last. MergerInputStream strips these back out.
		new CutterOutputStream(out, 4, 1).write("abcdefghij".getBytes());
		assertEquals("\tabcd\r\n\tefgh\r\n\tij", out.toString());
		assertEquals("abcdefghij", readAll(new MergerInputStream(new ByteArrayInputStream(out.toByteArray()))));
	}

	@Test
	public void pushBackAfterDeflateStream() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream def = new DeflaterOutputStream(data);
		def.write("compressed payload".getBytes());
		def.close();
		data.write("TAIL".getBytes());
		// 512 bytes of push-back room let PBInfInputStream return the bytes the inflater read past
		// the deflate data. PushBack reports 4, the length of "TAIL", and raw then yields exactly
		// those bytes.
		PushbackInputStream raw = new PushbackInputStream(new ByteArrayInputStream(data.toByteArray()), 512);
		PBInfInputStream inf = new PBInfInputStream(raw);
		assertEquals("compressed payload", readAll(inf));
		assertEquals(4, inf.PushBack());
		assertEquals("TAIL", readAll(raw));
	}
}
