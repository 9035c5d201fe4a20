/*
 * Checks FetchFileSizeHelper and DownloadHelper against StoryServer, which serves one ten-byte
 * file from a temporary folder on port 18080, covering success, a missing file and an invalid URI.
 * Each test gets a fresh folder and server, and the server is stopped afterwards so the fixed port
 * is free again.
 */
package com.alranix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alranix.stub.StoryServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class HttpHelpersTest {
	private static final String URL = "http://localhost:18080/";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		// Ten known ASCII bytes give the expected size and range contents checked below.
		Files.write(new File(mFolder.getRoot(), "a.mp3").toPath(), "0123456789".getBytes("US-ASCII"));
		mServer = StoryServer.start(18080, mFolder.getRoot());
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void fetchFileSizeReadsTheTotalOrFails() {
		FetchFileSizeHelper helper = new FetchFileSizeHelper(URL + "a.mp3");
		assertEquals(FetchFileSizeHelper.OK, helper.request(5000));
		assertEquals(10, helper.getFileSize());

		helper = new FetchFileSizeHelper(URL + "missing.mp3");
		assertEquals(FetchFileSizeHelper.BAD_RESOURCE, helper.request(5000));
		// A failed request leaves the size at zero.
		assertEquals(0, helper.getFileSize());

		assertEquals(FetchFileSizeHelper.INVAL_URI, new FetchFileSizeHelper("no uri").request(5000));
	}

	@Test
	public void downloadReadsTheRangeOrFails() throws Exception {
		// Both bounds are inclusive, so bytes 4 through 9 come back: six bytes, "456789".
		DownloadHelper helper = new DownloadHelper(URL + "a.mp3", 4, 9);
		assertEquals(DownloadHelper.OK, helper.request(5000));
		assertArrayEquals("456789".getBytes("US-ASCII"), helper.getData().readAllBytes());

		assertEquals(DownloadHelper.BAD_RESOURCE, new DownloadHelper(URL + "missing.mp3", 0, 9).request(5000));
		assertEquals(DownloadHelper.INVAL_URI, new DownloadHelper("no uri", 0, 9).request(5000));
	}
}
