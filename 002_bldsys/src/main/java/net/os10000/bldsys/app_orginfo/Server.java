package net.os10000.bldsys.app_orginfo;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_webserver.RedirectServlet;

/**
 * Webserver which serves the OrgInfo data to the end-user.
 */
public class Server {
  net.os10000.bldsys.mod_webserver.Server server;

  /**
   * Initialize.
   *
   * @param my_logger The debug log.
   * @param jar_prefix Path in JAR where static files are located.
   * @param my_node The top-level node of the data tree.
   */
  public Server(Logger my_logger, String jar_prefix, Node my_node) {
    // Every servlet shares the same logger, jar prefix and data tree.
    this.server = new net.os10000.bldsys.mod_webserver.Server(my_logger, jar_prefix);

    this.server.addServlet("/totals.html", new ServTotals(my_logger, jar_prefix, my_node));
    this.server.addServlet("/help.html", new ServHelp(my_logger, jar_prefix, my_node));

    this.server.addServlet("/file", new ServFile(my_logger, jar_prefix, my_node));
    this.server.addServlet("/csv_file", new ServCSV(my_logger, jar_prefix, my_node));

    // The path encodes unit, output format and the summary flag; detail routes pass false, summary
    // routes true.
    this.server.addServlet("/causal_track_EUR_gif_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "gif", "EUR", false));
    this.server.addServlet("/causal_track_EUR_emf_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "emf", "EUR", false));
    this.server.addServlet("/causal_track_EUR_pdf_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "pdf", "EUR", false));
    this.server.addServlet("/causal_track_EUR_csv_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "csv", "EUR", false));

    this.server.addServlet("/causal_track_EMP_gif_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "gif", "EMP", false));
    this.server.addServlet("/causal_track_EMP_emf_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "emf", "EMP", false));
    this.server.addServlet("/causal_track_EMP_pdf_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "pdf", "EMP", false));
    this.server.addServlet("/causal_track_EMP_csv_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "csv", "EMP", false));

    this.server.addServlet("/causal_track_FTE_gif_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "gif", "FTE", false));
    this.server.addServlet("/causal_track_FTE_emf_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "emf", "FTE", false));
    this.server.addServlet("/causal_track_FTE_pdf_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "pdf", "FTE", false));
    this.server.addServlet("/causal_track_FTE_csv_detail", new ServCausaltrack(my_logger, jar_prefix, my_node, "csv", "FTE", false));

    this.server.addServlet("/causal_track_EUR_gif_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "gif", "EUR", true));
    this.server.addServlet("/causal_track_EUR_emf_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "emf", "EUR", true));
    this.server.addServlet("/causal_track_EUR_pdf_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "pdf", "EUR", true));
    this.server.addServlet("/causal_track_EUR_csv_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "csv", "EUR", true));

    this.server.addServlet("/causal_track_EMP_gif_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "gif", "EMP", true));
    this.server.addServlet("/causal_track_EMP_emf_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "emf", "EMP", true));
    this.server.addServlet("/causal_track_EMP_pdf_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "pdf", "EMP", true));
    this.server.addServlet("/causal_track_EMP_csv_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "csv", "EMP", true));

    this.server.addServlet("/causal_track_FTE_gif_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "gif", "FTE", true));
    this.server.addServlet("/causal_track_FTE_emf_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "emf", "FTE", true));
    this.server.addServlet("/causal_track_FTE_pdf_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "pdf", "FTE", true));
    this.server.addServlet("/causal_track_FTE_csv_summary", new ServCausaltrack(my_logger, jar_prefix, my_node, "csv", "FTE", true));

    // The number after org_chart is passed as the second ServOrg argument; 99 is used for the
    // largest setting.
    this.server.addServlet("/org_chart_2_gif", new ServOrg(my_logger, jar_prefix, my_node, 2, "gif"));
    this.server.addServlet("/org_chart_2_emf", new ServOrg(my_logger, jar_prefix, my_node, 2, "emf"));
    this.server.addServlet("/org_chart_2_pdf", new ServOrg(my_logger, jar_prefix, my_node, 2, "pdf"));

    this.server.addServlet("/org_chart_3_gif", new ServOrg(my_logger, jar_prefix, my_node, 3, "gif"));
    this.server.addServlet("/org_chart_3_emf", new ServOrg(my_logger, jar_prefix, my_node, 3, "emf"));
    this.server.addServlet("/org_chart_3_pdf", new ServOrg(my_logger, jar_prefix, my_node, 3, "pdf"));

    this.server.addServlet("/org_chart_99_gif", new ServOrg(my_logger, jar_prefix, my_node, 99, "gif"));
    this.server.addServlet("/org_chart_99_emf", new ServOrg(my_logger, jar_prefix, my_node, 99, "emf"));
    this.server.addServlet("/org_chart_99_pdf", new ServOrg(my_logger, jar_prefix, my_node, 99, "pdf"));

    // The root path and any unmatched path redirect to the totals page.
    this.server.addServlet("/", new RedirectServlet("/totals.html"));
  }

  /**
   * Start the server.  This is not implicitly done from new().
   */
  public void start() {
    this.server.start();
  }

  /**
   * Find all filenames ending on .zip from a directory.
   *
   * @param current The directory (and subdirectories) which will be scanned.
   * @param names The List used to return the matched values.
   */
  public static void find_zip_files(File current, List<String> names) {
    if (current.isFile()) {
      String fn = current.getAbsolutePath();
      // The match ignores case, so ".ZIP" files are included too.
      if (fn.toLowerCase().endsWith(".zip")) names.add(fn);
    } else if (current.isDirectory()){
      File[] list = current.listFiles();
      // listFiles returns null when the directory cannot be read; such directories are skipped.
      if (list==null) return;
      for (int i=0, j=list.length; i<j; i++) {
        find_zip_files(list[i], names);
      }
    }
  }

  /**
   * Returns the basename of a filename.
   *
   * @param fn The filename which to extract the basename from.
   * @return The basename.
   */
  public static String basename(String fn) {
    int off = fn.lastIndexOf(File.separatorChar);
    return (off<0) ? fn : fn.substring(off+1);
  }

  /**
   * Return the version part of a filename.  The version is the first 6
   * characters of the basename, which must be followed by a '-'; characters
   * 1 to 5 must be digits.
   *
   * @param fn The filename to extract the version number from.
   * @return The version number, or null if no match.
   */
  public static String extract_version(String fn) {
    fn = basename(fn);
    String res = null;
    int off = fn.indexOf('-');
    // The version must fill exactly the first six characters, so a dash anywhere else rejects the
    // name; e.g. "123456-foo.zip" passes, "12345-foo.zip" does not.
    if (off==6) {
      // Checks positions 5 down to 1 only; character 0 may be any character, so "A12345-x.zip"
      // yields version "A12345".
      while (off-- > 1) {
        // Setting off to -1 both ends the loop and marks failure; after a full pass of digits the
        // loop leaves off at 0.
        if (! Character.isDigit(fn.charAt(off))) off = -1;
      }
      if (off>-1) res = fn.substring(0,6);
    }
    return res;
  }

  /**
   * Return the label part of a filename, between the '-' after the version
   * and the extension.
   *
   * @param fn The filename to extract the label from.
   * @return The label, or null if no match.
   */
  public static String extract_label(String fn) {
    fn = basename(fn);
    String res = null;
    int off = fn.indexOf('-');
    if (off==6) {
      // Skips the six version characters and the dash, leaving the label plus extension.
      fn = fn.substring(7);
      // The last dot is used, so "123456-a.b.zip" gives label "a.b"; a name with no dot makes off
      // -1 and substring throws.
      off = fn.lastIndexOf('.');
      res = fn.substring(0, off);
    }
    return res;
  }

  /**
   * Read the tree.sx file in a zip archive, and add data to the root node.
   *
   * @param root The node to which the data is added.
   * @param fn The filename of the zip archive.
   * @param my_logger The debug reporting object.
   */
  public static void process_one(Node root, String fn, Logger my_logger) {
    my_logger.loglnts("processing file '"+fn+"' ...");
    try {
      String version = extract_version(fn);
      my_logger.loglnts("version="+version);
      if (version==null) return;
      String label = extract_label(fn);
      my_logger.loglnts("label="+label);
      if (label==null) return;
      String bn = basename(fn);
      // All archives share one "Top" node under the root, created on the first file and reused by
      // later ones.
      Node tnd = root.nodes.get("Top");
      if (tnd==null) {
        tnd = new Node(null, "Top", 0.0, "top", "(null)", "Top");
        root.nodes.put("Top", tnd);
      }
      // Registers the version-label pair before the archive is opened, so an unreadable archive
      // still leaves its version entry.
      Node.make_or_get_ver(tnd, version+"-"+label, bn);
      // Any failure from here on, including a missing tree.sx entry, is caught below; the zip,
      // and with it its streams, is closed either way.
      try (ZipFile zf = new ZipFile(fn)) {
        ZipEntry ze = zf.getEntry("tree.sx");
        InputStream is = zf.getInputStream(ze);
        InputStreamReader isr = new InputStreamReader(is);
        LineNumberReader lnr = new LineNumberReader(isr);
        Node.read(root, my_logger, lnr, bn, fn);
        lnr.close();
        isr.close();
        is.close();
      }
    } catch (Exception e) {
      my_logger.log_stacktrace(e);
    }
  }

  public static Node root = null;
  public static Class cls = Server.class;

  /**
   * Program main.  The program reads all .zip files in and below the working
   * directory, and assembles a tree with the data read from this.
   */
  public static void main(String[] args) {
    Properties.load("app_orginfo.properties");

    Logger my_logger = new Logger("OrgInfo Application");

/**
 * If -Xmx is small, try to re-launch myself and exit.
 */

    long minmem = Long.parseLong(Properties.get(cls, "minimum_memory", "800000000"));
    Runtime r = Runtime.getRuntime();
    if (r.maxMemory() < minmem) {
      // The child is started from the working directory, so the jar name is resolved relative to
      // it.
      String[] cmdarray = {"java","dummy","-jar", "app_orginfo-bin.jar"};
      long mm = minmem / 1000000L;
      String minmem_arg = "-Xmx"+mm+"m";
      // Slot 1 holds a placeholder until the computed heap option is known.
      cmdarray[1] = minmem_arg;
      my_logger.loglnts("I do not have enough memory ...");
      my_logger.loglnts("Attempting to re-start myself with more memory: "+String.join(" ", cmdarray));
      int rc = 32;
      // rc never changes and System.exit ends the loop, so this body runs once.
      while (rc==32) {
        try {
          // A failed launch is logged and ends this process with status 1.
          r.exec(cmdarray);
        } catch (Exception e) {
          my_logger.log_stacktrace(e);
          System.exit(1);
        }
        my_logger.loglnts("new instance started with more memory, exiting in 5 seconds ...");
        // The parent waits five seconds before exiting.
        my_logger.msleep(5000L);
        System.exit(0);
      }
      return;
    } else {
      // This message is fixed text and does not reflect a changed minimum_memory setting.
      my_logger.loglnts("At least .75gb of memory is available.");
    }

/**
 * Find all filenames ending on .zip in and below the current directory, and
 * sort the names.
 */

    File current_dir = new File(System.getProperty("user.dir"));
    List<String> names = new ArrayList<String>();
    find_zip_files(current_dir, names);
    // Sorting by full path fixes the order in which archives are merged into the tree.
    Collections.sort(names);

/**
 * Read data from all files into the tree.
 */

    root = new Node(null, "Root", 0.0, "top", "(null)", "Top");
    Iterator i = names.iterator();
    while (i.hasNext()) {
      String fn = (String) i.next();
      process_one(root, fn, my_logger);
    }
    my_logger.logln("done.");

/**
 * Pass the tree to an instance of the main server.
 */

    Server s = new Server(my_logger, "net/os10000/bldsys/app_orginfo/data", root);
    s.start();
  }
}
