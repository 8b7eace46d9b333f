/*
 * Fetches one stock's prices over HTTP and replaces the inherited arrays with them. setProperty
 * appends key, code and num to the configured URL. It reads the header line for the code and name,
 * collects the non-blank data rows, and only after the stream is closed sizes the arrays and
 * parses each row in order.
 */
package jp.ixvoro.qrankyGene.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 株価サーバから株価データを取得する
 *
 * 応答(UTF-8): 1行目「銘柄コード,銘柄名」、以降1日1行・古い日付順に
 * 「yyyy/MM/dd,始値,高値,安値,終値,出来高」。未知の銘柄コードには行がない。
 */
public class HttpGetter extends DataGetter {
	// 株価サーバのURL(?SRC=...を含む)
	private String url = null;

	public HttpGetter(String url_) {
		url = url_;
	}

	private static String param(String name, String value) {
		// A null value leaves the parameter out, and other values are URL-encoded as UTF-8, so
		// name k with value "a b" gives "&k=a+b".
		return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	// 銘柄コードの直近days営業日分の株価を取得する(失敗時は例外)
	public void setProperty(String key, String stockCode_, int days) throws IOException, ParseException {
		// The URL must already contain a query, since each added parameter starts with '&'.
		URL u = new URL(url + param("key", key) + param("code", stockCode_) + "&num=" + days);
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream(), StandardCharsets.UTF_8))) {
			String line = in.readLine();
			// A limit of 2 keeps any commas in the name; an empty response keeps the requested
			// code and sets an empty name.
			String[] head = line == null ? new String[0] : line.split(",", 2);
			stockCode = head.length > 0 ? head[0] : stockCode_;
			stockName = head.length > 1 ? head[1] : "";
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					// Blank lines are skipped, and a row with fewer than six fields fails below
					// with ArrayIndexOutOfBoundsException.
					rows.add(line.trim().split(","));
				}
			}
		}
		// The arrays are replaced only after reading succeeds, so an IOException while reading
		// keeps the old data; a parse failure below leaves the new arrays partly filled.
		int n = rows.size();
		date = new Date[n];
		openingPrice = new double[n];
		highPrice = new double[n];
		lowPrice = new double[n];
		closingPrice = new double[n];
		volume = new long[n];
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
		for (int i = 0; i < n; i++) {
			String[] r = rows.get(i);
			date[i] = fmt.parse(r[0]);
			openingPrice[i] = Double.parseDouble(r[1]);
			highPrice[i] = Double.parseDouble(r[2]);
			lowPrice[i] = Double.parseDouble(r[3]);
			closingPrice[i] = Double.parseDouble(r[4]);
			volume[i] = Long.parseLong(r[5]);
		}
	}
}
