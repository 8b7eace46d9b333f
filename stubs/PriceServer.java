/*
 * Stand-in for the price server that the stock-diagnosis window asks for daily prices
 * (the real server cannot be had). Start it from the repository root:
 *
 *     java stubs/PriceServer.java [port]        (default port 80)
 *
 * It answers /servlets/kabumap/Action?SRC=chart/geneChart/lib/stockPrice&key=..&code=..&num=..
 * with the last `num` business days of `code`, read from stubs/<code>.csv: UTF-8 text, first
 * line "code,name", then one line a day, oldest first, "yyyy/MM/dd,open,high,low,close,volume".
 * A code without a file answers its code and no rows.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PriceServer {
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> res = new HashMap<>();
		String q = exchange.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				res.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return res;
	}

	static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		String code = q.getOrDefault("code", "");
		int num = Integer.parseInt(q.getOrDefault("num", "0"));
		Path file = Path.of("stubs", code + ".csv");
		StringBuilder body = new StringBuilder();
		if (code.matches("[0-9A-Za-z]+") && Files.isRegularFile(file)) {
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			body.append(lines.get(0)).append('\n');
			for (String line : lines.subList(Math.max(1, lines.size() - num), lines.size())) {
				body.append(line).append('\n');
			}
		} else {
			body.append(code).append(",\n");
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/servlets/kabumap/Action", PriceServer::answer);
		server.start();
		System.out.println("price server stand-in listening on port " + port);
	}
}
