/*
 * Base servlet that fills an HTML template with a header, a footer and a body that subclasses
 * supply through make_body. The constructor loads the template named after the page from the class
 * loader at jar_prefix and sets the shared file root once. Each request goes through service, then
 * make_page, which records the path parameter in arg_path, then render_page. walk_to_node resolves
 * comma-separated names into a Node tree so subclasses can find the data they present.
 */
package net.os10000.bldsys.app_orginfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public abstract class Serv extends HttpServlet {
	protected String title;
	protected String page;
	protected String arg_path;
	protected String jar_prefix;
	protected String content_type;
	protected Logger logger;
	/**
	 * Static, so every servlet shares the first value set by any constructor.
	 */
	protected static String pfx_files = null;
	protected static final String quote = "\"";

	protected Node root;

	/**
	 * Tries the whole remaining string as one key first, so a child whose name holds commas is
	 * matched before splitting. Otherwise it consumes the text before the first comma, appends
	 * that child even if the lookup gave null, and recurses on the rest. For "a,b" with no such
	 * key it adds child a, then looks up "b" under it. A null node yields false, as does any
	 * exception, which is logged.
	 */
	boolean list_to_node(Vector<Node> res, Node my_node, String ap, String fn) {
		boolean success = false;
		try {
			if (my_node != null) {
				Node n = my_node.nodes.get(ap);
				if (n != null) {
					res.add(n);
					success = true;
				} else {
					if (ap.startsWith(",")) {
						success = list_to_node(res, my_node, ap.substring(1), fn);
					} else {
						int off = ap.indexOf(",");
						String nme = off > 0 ? ap.substring(0, off) : ap;
						my_node = my_node.nodes.get(nme);
						res.add(my_node);
						ap = off > 0 ? ap.substring(off + 1) : "";
						success = list_to_node(res, my_node, ap, fn);
					}
				}
			}
		} catch (Exception e) {
			logger.log_stacktrace(e);
		};
		return success;
	}

	Vector<Node> list_to_node(Node my_node, String ap, String fn) {
		Vector<Node> res = new Vector<Node>();
		// Yields null instead of a partial list when any step fails.
		return !list_to_node(res, my_node, ap, fn) ? null : res;
	}

	// given a list of pseudo-path-components separated by commas (in the String ap)
	// return the Node corresponding to the last entry in the list
	Node walk_to_node(Node my_node, String ap, String fn) {
		Vector<Node> l = list_to_node(my_node, ap, fn);
		return l == null ? null : l.lastElement();
	}

	protected String URL_Encode(String x) {
		String res = "";
		try {
			res = URLEncoder.encode(x, "UTF-8");
		} catch (Exception e) {
			logger.log_stacktrace(e);
		} ;
		return res;
	}

	protected String URL_Decode(String x) {
		String res = "";
		try {
			res = URLDecoder.decode(x, "UTF-8");
		} catch (Exception e) {
			logger.log_stacktrace(e);
		} ;
		return res;
	}

	protected List file_list(String path) {
		List res = null;
		try {
			res = Arrays.asList(new File(path).list());
			Collections.sort(res);
		} catch (Exception e) {
			logger.log_stacktrace(e);
		} ;
		return res;
	}

	/**
	 * Reads at most 10000 characters, from a single read call, of the classpath resource
	 * jar_prefix/fn. On any failure it logs and hands control to loop_indefinitely.
	 */
	public String fetch(String fn) {
		String filename = ""+jar_prefix+"/"+fn;
		int cnt = 0;
		char[] buf = new char[10000];
		try {
			URL u = Thread.currentThread().getContextClassLoader().getResource(filename);
			try (InputStreamReader in = new InputStreamReader(u.openStream())) {
				cnt = in.read(buf, 0, 10000);
			}
		} catch (Exception e) {
			logger.logln("Serv.java/fetch(" + filename + "): exception (streamreader didn't work).");
			logger.log_stacktrace(e);
			logger.loop_indefinitely();
		};
		return new String(buf,0,cnt);
	}

	protected String make_header(String title) {
		String up = "";
		return "" +
				"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">\n" +
				"<html>\n" +
				"<head>\n" +
				"<meta http-equiv=\"expires\" content=\"0\">\n" +
				"<title> " + title + " </title>\n" +
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"" + up + "jar/format.css\">\n" +
				"</head>\n" +
				"<body>\n" +
				"<table width=\"100%\">\n" +
				"        <tr>\n" +
				"		<td width=\"20%\" align=\"center\"><a href=\"http://www.project-home.example/fs/java/app_orginfo/index.html\"><img src=\""+up+"jar/copyleft.gif\"></img></a></td>\n" +
				"		<td width=\"60%\" align=\"center\"><h1>Organisational Information</h1></td>\n" +
				"		<td width=\"20%\" align=\"center\"><a href=\"help.html\">Help</a></td>\n" +
				"</table>\n" +
				 "<hr>\n" +
				"";
	}

	protected String make_footer() {
		return "" +
		"<hr>\n" +
		"</body>\n" +
		"</html>\n" +
		"";
	}

	public Serv(Logger logger, String jar_prefix, String fn, Node root) {
		this.logger = logger;
		this.jar_prefix = jar_prefix;
		title = fn;
		// Loads the page template once, at construction, from the name passed in.
		page = fetch(fn+".html");
		this.root = root;
		if (pfx_files == null) {
			Class cls = Serv.class;
			// The files property of this class is read with the working directory as default.
			pfx_files = Properties.get(cls, "files", System.getProperty("user.dir"));
		}
	}


	@Override
	public String getServletInfo() {
		return "servlet to provide Infopack Wiki functionality";
	}

	/**
	 * Synchronized, so one instance handles one request at a time; HEAD runs the full page build
	 * but sends only the headers.
	 */
	@Override
	public synchronized void service(HttpServletRequest req, HttpServletResponse res)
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
		// content_type and arg_path are instance fields set per request, so one servlet serves
		// one request at a time.
		content_type = getServletContext().getMimeType(req.getRequestURI());
		byte[] output = make_page(req);
		// When make_page returns null nothing is set or written on the response.
		if (output != null) {
			long lastMod = System.currentTimeMillis();
			res.setStatus(HttpServletResponse.SC_OK);
			res.setContentLength(output.length);
			res.setHeader("Cache-Control", "no-cache");
			res.setDateHeader("Last-modified", lastMod);
			res.setContentType(content_type);
			if (!headOnly) {
				OutputStream out = res.getOutputStream();
				out.write(output);
				out.close();
			}
		}
	}

	public byte[] render_page() {
		String out_page, body, header, footer = null;

		// The body is built before the template is filled, and it is substituted last, so
		// placeholder text inside the body stays untouched.
		body = make_body();
		header = make_header(title);
		footer = make_footer();
		out_page = page;

		out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
		out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);
		out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
		// getBytes uses the platform default charset.
		return out_page.getBytes();
	}

	public byte[] make_page(HttpServletRequest req)
			throws ServletException, IOException {
		String[] p = req.getParameterValues("path");

		// Only the first path parameter is kept; null when none is given.
		arg_path = p == null ? null : p[0];

		return render_page();
	}

	public String make_body() {
		return "you should never get here!";
	}
}
