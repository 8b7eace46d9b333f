/*
 * Answers every request, whatever its method or path, with a redirect to the single target given
 * at construction, because service itself is overridden.
 */
package net.os10000.bldsys.mod_webserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Redirects every request to one target. */
public class RedirectServlet extends HttpServlet
{
  String target;

  public RedirectServlet(String target)
  {
    this.target = target;
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    res.sendRedirect(target);
  }
}
