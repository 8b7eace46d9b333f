/*
 * Serves an organisation chart for the node path named in the request URL, drawn to a fixed depth.
 * The constructor fixes the depth and output format and maps the format to a MIME type. service
 * extracts the path segment, resolves it with list_to_node, and has the last resolved node render
 * the chart. The bytes are written back with no-cache headers and the current time as
 * Last-modified.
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

public class ServOrg extends Serv {

    int depth;
    String tpe; 
    String content_type;

    public ServOrg(Logger logger, String jar_prefix, Node root, int depth, String tpe) {

        super(logger, jar_prefix, "Org", root);

        this.tpe = tpe;
        this.depth = depth;

        // Accepts gif, emf and pdf only, with no csv. Any other tpe is logged and passed to
        // logger.loop_indefinitely without setting content_type.
        if( tpe.compareTo("gif")==0) { 
            this.content_type = "image/gif"; 
        }
        else if( tpe.compareTo("emf")==0) {
            this.content_type = "image/emf";
        }
        else if( tpe.compareTo("pdf")==0) {
            this.content_type = "application/pdf";
        }
        else {
            logger.loglnts("attempt to initialise ServOrg with unknown image type '"+tpe+"'.  Halting now!!!");
            logger.loop_indefinitely();
        }
        
    }

    public void service(HttpServletRequest req,  HttpServletResponse res) throws ServletException, IOException {

        String method = req.getMethod();
        boolean headOnly;

        if (method.equalsIgnoreCase("get")) { headOnly = false; }
        else if (method.equalsIgnoreCase("post")) { headOnly = false; }
        else if (method.equalsIgnoreCase("head")) { headOnly = true; }
        else { res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED); return; }

        String uri = req.getRequestURI().replace(File.separatorChar, '/');
        // The path is the second-to-last URI segment. For example,
        // /x/org_chart_3_gif/Top%2CSales/org-3.gif yields "Top%2CSales" before URL_Decode.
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
            // The chart is drawn from the end of the resolved list, with the full list and the
            // configured depth passed along.
            Node node = nodes.lastElement();
            byte[] img_file = node.make_orgchart(nodes, depth, tpe);

            long lastMod = System.currentTimeMillis();
            res.setStatus(HttpServletResponse.SC_OK);
            // The length of the rendered bytes is sent for HEAD as well, because the chart is
            // built before the method is checked.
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
