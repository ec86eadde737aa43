/*
 * Starts StatusPageServer on a free port with a temporary data file and points ServerRequest at it
 * through the rgitracker.server system property. It then checks that a fetched page parses, that
 * unknown and badly dated requests fail in HtmlParser, and that a stopped server gives RES_ERROR
 * with no data. The property is cleared at the end so it does not carry into later tests in the
 * same JVM.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.net.Result;
import com.selnolor.rgitracker.net.ServerRequest;
import com.selnolor.rgitracker.util.HtmlParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.NoSuchElementException;

import statuspage.StatusPageServer;

/** The status page read through ServerRequest and HtmlParser, against the stand-in. */
public class StatusPageTest {

	/**
	 * Every fetch must return RES_OK, even for an unknown request, because the server answers 200
	 * with a not-found page; the failure only shows when parsing. The raw page becomes the item's
	 * data under a fixed owner and serial.
	 */
	private static TrackedItem fetch(String query) {
		Result result = new ServerRequest().fetch(query);
		assertEquals(Result.ResultStatus.RES_OK, result.getStatus());
		return new TrackedItem("Popescu Ion", "12001_1234_2026", query, 1234, new Date(), false, (String) result.getData());
	}

	@Test
	public void pagesParseOrFailAsTheirContentSays() throws Exception {
		Path data = Files.createTempFile("cereri", ".txt");
		// Adds request 5 after a blank line, as a separate block, with its registration date in
		// ISO form, 2026-12-01, which the parser is expected to reject.
		Files.write(data, (AppTestBase.CLUJ + "\ncerere: 12 | 12001 | 2026 | 5\ninregistrare: 2026-12-01\n")
				.getBytes(StandardCharsets.UTF_8));
		HttpServer server = StatusPageServer.start(0, data);
		// Port 0 lets the system choose a free port, and getAddress reports the one actually
		// bound.
		System.setProperty("rgitracker.server", "http://localhost:" + server.getAddress().getPort() + "/");

		TrackedItem item = fetch("o=12&b=12001&y=2026&a=1234");
		TrackedItemDetail detail = HtmlParser.parseDetail(item);
		assertEquals("In lucru", item.getStatus());
		assertEquals("Intabulare", detail.getCategory());
		assertEquals("Registratura", detail.getHistory().get(0).getLocation());
		assertEquals("Lipsa plan", detail.getNotes().get(0).getText());
		try {
			// Number 9 matches no block, so the page holds only the not-found paragraph and
			// parsing is expected to throw NoSuchElementException.
			HtmlParser.parseDetail(fetch("o=12&b=12001&y=2026&a=9"));
			fail("unknown request parsed");
		} catch (NoSuchElementException expected) {
		}
		try {
			HtmlParser.parseDetail(fetch("o=12&b=12001&y=2026&a=5"));
			fail("bad date parsed");
		} catch (ParseException expected) {
		}

		server.stop(0);
		Result down = new ServerRequest().fetch("o=12&b=12001&y=2026&a=1234");
		assertEquals(Result.ResultStatus.RES_ERROR, down.getStatus());
		assertNull(down.getData());
		System.clearProperty("rgitracker.server");
	}
}
