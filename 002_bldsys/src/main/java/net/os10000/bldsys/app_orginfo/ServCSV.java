/*
 * Servlet that returns a node's data as CSV, bypassing the template. It takes the comma-separated
 * node path from the URL segment before the last one, walks the tree from root with walk_to_node,
 * and passes the last path name to the node's make_csv_file. A path with no matching node still
 * yields status 200 with an empty body.
 */
package net.os10000.bldsys.app_orginfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServCSV extends Serv {
	public ServCSV(Logger logger, String jar_prefix, Node root) {
		super(logger, jar_prefix, "CSV", root);
	}

	/**
	 * Unlike the base class this override is not synchronized.
	 */
	@Override
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		boolean headOnly;

		String method = req.getMethod();
		if (method.equalsIgnoreCase("get")) {
			headOnly = false;
		} else if (method.equalsIgnoreCase("post")) {
			headOnly = false;
		} else if (method.equalsIgnoreCase("head")) {
			headOnly = true;
		} else {
			res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}

		// For /x/a%2Cb/data.csv the last segment is dropped and "a,b" is decoded as the node path.
		String uri = req.getRequestURI().replace(File.separatorChar,'/');
		int beg = uri.lastIndexOf('/');
		uri = uri.substring(0,beg);
		beg = uri.lastIndexOf('/')+1;
		int end = uri.length();
		String filename = URL_Decode(uri.substring(beg, end));
		Node n = walk_to_node(root, filename, "");
		while (filename.indexOf(',') > 0) filename = filename.substring(filename.indexOf(',') + 1);
		byte [] csv_file = (n == null ? "".getBytes() : n.make_csv_file(filename).getBytes());

		long lastMod = System.currentTimeMillis();

		res.setStatus(HttpServletResponse.SC_OK);
		res.setContentLength(csv_file.length);
		res.setHeader("Cache-Control", "no-cache");
		res.setDateHeader("Last-modified", lastMod);
		res.setContentType("text/CSV");
		if (!headOnly) {
			OutputStream out = res.getOutputStream();
			out.write(csv_file, 0, csv_file.length);
			out.close();
		}
	}
}
