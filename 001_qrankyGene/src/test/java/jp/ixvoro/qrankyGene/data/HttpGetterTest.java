/*
 * Runs a JDK HttpServer on a free loopback port. It serves two days of prices only for the exact
 * query that setProperty builds for key k, code 7203 and two days, and a header-only reply for any
 * other query. The tests check parsing, date order, the min/max helpers, the empty result and the
 * error path.
 */
package jp.ixvoro.qrankyGene.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpGetterTest {
	static HttpServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/prices", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// The whole query string must match, so a change in parameter order or encoding in
			// HttpGetter gets the header-only reply.
			String body = query.equals("SRC=x&key=k&code=7203&num=2")
					? "7203,トヨタ\n2026/01/05,10,12,9,11,100\n2026/01/06,11,15,10,14,200\n"
					: "9999,\n";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
		});
		server.start();
		// The URL ends inside a query, so HttpGetter's '&' parameters attach to it.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/prices?SRC=x";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void readsTheSeriesOldestFirst() throws Exception {
		HttpGetter sp = new HttpGetter(url);
		sp.setProperty("k", "7203", 2);
		assertEquals(2, sp.size());
		assertEquals("7203", sp.getStockCode());
		assertEquals("トヨタ", sp.getStockName());
		assertArrayEquals(new double[] { 11, 14 }, sp.getClosingPrice());
		assertArrayEquals(new long[] { 100, 200 }, sp.getVolume());
		assertTrue(sp.getDate()[0].before(sp.getDate()[1]));
		// 9 and 15 come from the low and high columns across both days, not from the closes.
		assertEquals(9.0, sp.getLowestPrice());
		assertEquals(15.0, sp.getHighestPrice());
	}

	@Test
	void unknownCodeGivesNoRowsAndAFailedRequestThrows() throws Exception {
		HttpGetter sp = new HttpGetter(url);
		// The reply is a header line only, so there are no data rows.
		sp.setProperty("k", "9999", 2);
		assertEquals(0, sp.size());
		// No context is registered for /none, so the server answers 404 and opening the stream
		// throws an IOException.
		assertThrows(java.io.IOException.class,
				() -> new HttpGetter(url.replace("/prices", "/none")).setProperty("k", "7203", 2));
	}
}
