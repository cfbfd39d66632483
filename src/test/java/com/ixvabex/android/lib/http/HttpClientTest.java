/*
 * Checks HttpClient against the local StubServer, which starts once for the class. A text get
 * returns the served file, and a missing file raises HttpNetworkException with status 404.
 */
package com.ixvabex.android.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private static final String ROOT = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void getReadsAFileListWithTheServersRoot() throws Exception {
		String list = new HttpClient(new HashMap<String, String>()).get(ROOT + "filelist_ja.txt", null);
		// The whole list is the failure message. A reply with fewer than two lines throws here
		// instead of failing the assertion.
		assertTrue(list, list.split("\n")[1].startsWith(ROOT));
	}

	@Test
	public void aMissingFileRaisesHttpNetworkException() throws Exception {
		try {
			new HttpClient(new HashMap<String, String>()).getBinary(ROOT + "no_such_file.json", null);
			// Reached only if getBinary returns normally, with no exception.
			fail("a 404 must raise");
		} catch (HttpNetworkException e) {
			assertEquals(404, e.getStatusCode());
		}
	}
}
