/*
 * Serves a causal-track rendering for the node path named in the request URL. The constructor
 * fixes the output format, the measure and the summary flag, and maps the format to a MIME type.
 * service then cuts the path segment out of the URI and resolves it with list_to_node. It has
 * root's "Top" child render the resolved nodes into a byte array, which is written back with
 * no-cache headers and the current time as Last-modified.
 */
package net.os10000.bldsys.app_orginfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServCausaltrack extends Serv {

    boolean summary;
    String tpe; 
    String content_type;
    String measure;

    public ServCausaltrack(Logger logger, String jar_prefix, Node root, String tpe, String measure, boolean summary) {

        super(logger, jar_prefix, "Causaltrack", root);

        this.tpe = tpe;
        this.measure = measure;
        this.summary = summary;

        // Only gif, emf, pdf and csv are accepted. Any other tpe is logged and handed to
        // logger.loop_indefinitely instead of setting content_type.
        if( tpe.compareTo("gif")==0) { 
            this.content_type = "image/gif"; 
        }
        else if( tpe.compareTo("emf")==0) {
            this.content_type = "image/emf";
        }
        else if( tpe.compareTo("pdf")==0) {
            this.content_type = "application/pdf";
        }
        else if( tpe.compareTo("csv")==0) {
            this.content_type = "text/CSV";
        }
        else {
            logger.loglnts("attempt to initialise ServCausaltrack with unknown image type '"+tpe+"'.  Halting now!!!");
            logger.loop_indefinitely();
        }
        
    }

    public void service(HttpServletRequest req,  HttpServletResponse res) throws ServletException, IOException {

        String method = req.getMethod();
        boolean headOnly;

        // GET and POST both send the body, HEAD sends the same headers without it, and any other
        // method gets 501.
        if (method.equalsIgnoreCase("get")) { headOnly = false; }
        else if (method.equalsIgnoreCase("post")) { headOnly = false; }
        else if (method.equalsIgnoreCase("head")) { headOnly = true; }
        else { res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED); return; }

        // The path is the second-to-last segment, not the file name. For example,
        // /x/causal_track_EUR_gif_detail/Top%2CSales/causal_track_EUR_detail.gif loses
        // "/causal_track_EUR_detail.gif" first, then yields "Top%2CSales" for URL_Decode.
        String uri = req.getRequestURI().replace(File.separatorChar, '/');
        int beg = uri.lastIndexOf('/');
        uri = uri.substring(0,beg);
        beg = uri.lastIndexOf('/') + 1;
        int end = uri.length();
        String filename = URL_Decode(uri.substring(beg, end));
        
        Vector<Node> nodes = list_to_node(root, filename, "");
        if( nodes==null ) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        else {
            // The chart is always drawn by root's "Top" child, whatever path was asked for. The
            // resolved list is passed to it with the format, measure and summary flag.
            Node node = root.nodes.get("Top");
            byte[] img_file = node.make_causaltrack(nodes, tpe, measure, summary);

            long lastMod = System.currentTimeMillis();
            res.setStatus(HttpServletResponse.SC_OK);
            // HEAD still renders the chart, so Content-Length equals the size of the body a GET
            // would receive.
            res.setContentLength(img_file.length);
            res.setHeader("Cache-Control", "no-cache");
            res.setDateHeader("Last-modified", lastMod);
            res.setContentType(content_type);

            if (!headOnly) {
                OutputStream out = res.getOutputStream();
                out.write( img_file, 0, img_file.length);
                out.close();
            }
        }
    }
}
