/*
 * Streams a file from the pfx_files directory as an application/octet-stream download. The file is
 * named by the URL-decoded last segment of the request URI. A request whose canonical path falls
 * outside that directory gets 404. HEAD returns only the headers, with Content-Length taken from
 * File.length.
 */
package net.os10000.bldsys.app_orginfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServFile extends Serv {

    public ServFile(Logger logger, String jar_prefix, Node root) {
        super(logger, jar_prefix, "File", root);
    }

    public void service(HttpServletRequest req,  HttpServletResponse res) throws ServletException, IOException {

        String method = req.getMethod();
        boolean headOnly;

        // GET and POST both stream the file, HEAD skips the body, and any other method gets 501.
        if (method.equalsIgnoreCase("get")) { headOnly = false; }
        else if (method.equalsIgnoreCase("post")) { headOnly = false; }
        else if (method.equalsIgnoreCase("head")) { headOnly = true; }
        else { res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED); return; }

        String uri = req.getRequestURI().replace(File.separatorChar, '/');
        // Only the text after the last '/' is used. For example, /file/ev12.zip gives "ev12.zip".
        int beg = uri.lastIndexOf('/') + 1;
        int end = uri.length();
        String filename = URL_Decode(uri.substring(beg, end));
       
        File file = new File(pfx_files + File.separator + filename);
        // only serve files that lie inside the files directory
        if (!file.getCanonicalPath().startsWith(new File(pfx_files + File.separator).getCanonicalPath() + File.separator)) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        long lastMod = System.currentTimeMillis();
        res.setStatus(HttpServletResponse.SC_OK);
        res.setContentLength((int)file.length());
        res.setHeader("Cache-Control", "no-cache");
        res.setDateHeader("Last-modified", lastMod);
        res.setContentType("application/octet-stream");

        if (!headOnly) {
            OutputStream out = res.getOutputStream();
            try (FileInputStream fis = new FileInputStream(file)) {

                // Copies in 4096-byte chunks until read returns -1 at end of file. The try block
                // closes the input stream even if a write fails.
                byte[] buf = new byte[ 4096 ];
                int bytes = 0;
                for(bytes = fis.read(buf); bytes > -1; bytes = fis.read(buf)) {
                    out.write(buf, 0, bytes);
                }
            }
            out.close();
        }
    }
}
