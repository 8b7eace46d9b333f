package net.os10000.bldsys.mod_webserver;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

/**
 * Embedded web server: each servlet answers its path and everything below it, the servlet at "/"
 * every request no other path takes, and "/jar/<file>" the static file found on the class path
 * under jar_prefix.
 */
public class Server
{
  Logger logger;
  org.eclipse.jetty.server.Server server;
  ServletContextHandler context = new ServletContextHandler();

  public Server(Logger logger, String jar_prefix)
  {
    this.logger = logger;
    ServletHolder jar = new ServletHolder(new DefaultServlet());
    // getResource returns null when jar_prefix is not on the class path, and this line then throws
    // NullPointerException.
    jar.setInitParameter("resourceBase", Thread.currentThread().getContextClassLoader().getResource(jar_prefix).toExternalForm());
    // With pathInfoOnly, /jar/a.css is looked up as a.css under the resource base.
    jar.setInitParameter("pathInfoOnly", "true");
    // Directory listings are turned off.
    jar.setInitParameter("dirAllowed", "false");
    context.addServlet(jar, "/jar/*");
  }

  public void addServlet(String path, HttpServlet servlet)
  {
    // "/x/*" also matches "/x" itself.
    context.addServlet(new ServletHolder(servlet), path.equals("/") ? path : path + "/*");
  }

  /** Starts listening on the port of the setting "port" and returns. */
  public void start()
  {
    // The key is net.os10000.bldsys.mod_webserver.Server.port, with a default of 8080. A
    // non-numeric value throws NumberFormatException.
    int port = Integer.parseInt(Properties.get(Server.class, "port", "8080"));
    server = new org.eclipse.jetty.server.Server(port);
    server.setHandler(context);
    try
    {
      server.start();
    }
    catch (Exception e)
    {
      // A failure to start surfaces unchecked, with the port named in the message.
      throw new IllegalStateException("cannot listen on port " + port, e);
    }
    logger.loglnts("listening on port " + port);
  }

  public static String replace(String src, String what, String with)
  {
    // This replaces every occurrence literally, with no regular expressions.
    return src.replace(what, with);
  }
}
