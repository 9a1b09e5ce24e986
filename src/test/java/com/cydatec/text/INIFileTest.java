/*
 * Checks INIFile against in-memory lines. The expected text shows several behaviours: setinivar
 * lines define variables that %%NAME%% expands, and comment and blank lines drop out. Nested [
 * sections prefix keys with dots, and an @ paragraph is kept only when the second constructor
 * argument names it or is null. TextFile yields whole lines.
 */
package com.cydatec.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** INIFile sections, comments, paragraphs and variables, and TextFile over lines. */
public class INIFileTest {
	static final Vector LINES = new Vector(Arrays.asList("setinivar = ROOT /srv", "setinivar = SELF <%%SELF%%>", "' a comment", "top = %%ROOT%%/a",
		"self = %%SELF%%%%SELF%%",
		"[server", "port = 80", "[tls", "key = k", "]", "name = n", "]", "", "@other", "skip = 1", "@mine", "mine = %%ROOT%%%%ROOT%%"));

	/**
	 * Reuses one two-slot array for every pair and appends key=value; so a null value shows as the
	 * text null.
	 */
	static String keys(TextFile tf) {
		StringBuilder out = new StringBuilder();
		String[] kv = new String[2];
		assertTrue(tf.Open());
		while (tf.FetchKeyVal(kv)) out.append(kv[0]).append('=').append(kv[1]).append(';');
		tf.Close();
		return out.toString();
	}

	@Test(timeout = 10000)
	public void iniFile() {
		// SELF's value itself contains %%SELF%%, yet it is expected to be inserted as is, not
		// expanded again.
		assertEquals("top=/srv/a;self=<%%SELF%%><%%SELF%%>;server.port=80;server.tls.key=k;server.name=n;skip=1;mine=/srv/srv;", keys(new INIFile(LINES, null)));
		assertEquals("mine=/srv/srv;", keys(new INIFile(LINES, "mine")));
		assertFalse(new INIFile("file:/no/such/file.ini", null).Open());
	}

	@Test
	public void textFileLines() {
		TextFile tf = new TextFile(LINES);
		assertTrue(keys(tf).startsWith("setinivar = ROOT /srv=null;setinivar = SELF <%%SELF%%>=null;' a comment=null;top = %%ROOT%%/a=null;"));
		// Opening again after keys closed it starts over at the first line.
		assertTrue(tf.Open());
		assertEquals("setinivar = ROOT /srv", tf.FetchLine());
	}
}
