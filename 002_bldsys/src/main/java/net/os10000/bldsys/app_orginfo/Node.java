/*
 * Holds a tree of named, typed nodes with numeric values, and builds that tree by interpreting a
 * bracketed command script. read() stores the reader, logger and archive name in static fields.
 * read_command() then parses '(' and a symbol, looks the symbol up in the map from get_fs(), lets
 * that Func read its own comma-led arguments, and finally expects ')'. Commands nest by calling
 * read_command() again with another node as context, and all parsing shares one static line buffer
 * and reader, so only one script can be consumed at a time. Parse errors go to fatal(), which logs
 * the reader's line number and calls the logger's loop_indefinitely(). The finished tree is
 * exported as CSV (the header is a common supersequence of the type sequences on root-to-leaf
 * paths), as an org chart through Org, and as a CausalTrack series.
 */
package net.os10000.bldsys.app_orginfo;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_orgchart2.Org;

/**
 * Each instance is one tree node: a name, a type code, a numeric value, a map of children keyed by
 * name, and a map of shortcuts; the static fields below hold parser state shared by every
 * instance.
 */
public class Node
{
  // ---------------------------------------------------------------------------
  // command dispatcher

  public interface Func
  {
    /**
     * Called by read_command() after it has consumed '(' and the command symbol; implementations
     * read their arguments, each led by a comma, and read_command() consumes the ')' afterwards.
     * The node's children form the current context, and fn is the event tag stamped on nodes the
     * command creates.
     */
    public void   doit(Node n1, String fn);
    /**
     * Returns the syntax template shown for the command, with its arguments in the order doit()
     * reads them.
     */
    public String sig ();
    public String dsc ();
  }

  /**
   * Archive name set by read(); Fsource and Fimage open their data files here.
   */
  public static String zip_fn = null;

  /** filled lazily by get_fs(). */
  private static Map fs = null;
  /** @return a map from names to the respective functions. */
  public static Map get_fs()
  {
    // Built on the first call; each command name maps to one shared instance reused for every
    // invocation, so any state an implementation keeps (Fsource's static fields) lasts across
    // commands.
    if (fs == null)
    {
      fs = new HashMap();
      fs.put("bind"             , new Fbind             ());
      fs.put("bind_path"        , new Fbind_path        ());
      fs.put("cmds"             , new Fcmds             ());
      fs.put("copy_max_and_bind", new Fcopy_max_and_bind());
      fs.put("create"           , new Fcreate           ());
      fs.put("create_and_bind"  , new Fcreate_and_bind  ());
      fs.put("create_number"    , new Fcreate_number    ());
      fs.put("debug"            , new Fdebug            ());
      fs.put("delete"           , new Fdelete           ());
      fs.put("image"            , new Fimage            ());
      fs.put("delete_all"       , new Fdelete_all       ());
      fs.put("duplicate_and_bind",new Fduplicate_and_bind());
      fs.put("move"             , new Fmove             ());
      fs.put("scatter"          , new Fscatter          ());
      fs.put("shortcut"         , new Fshortcut         ());
      fs.put("source"           , new Fsource           ());
      fs.put("update_name"      , new Fupdate_name      ());
      fs.put("update_number"    , new Fupdate_number    ());
    }

    return fs;
  }

  /** @return the function with the given name. */
  public static Func get_cmd(String cmd)
  {
    // An unknown name yields null, which read_command() reports through fatal().
    return (Node.Func) get_fs().get(cmd);
  }

  // ---------------------------------------------------------------------------
  // the various functions

  public static class Fcmds implements Func
  {
    public void doit(Node n1, String fn)
    {
      // Reads the comma after the symbol, then one or more nested commands, all run in the same
      // context node; the loop stops at the first token that is not a comma, leaving ')' for
      // read_command(). Example: (cmds,(create,org,"A"),(create,org,"B")) adds two children to n1.
      read_comma();
      do
      {
        read_command(n1, fn);
      }
      while (read_optional_comma());
    }

    public String sig()
    {
      return "(cmds,cmd{,cmd}*)";
    }

    public String dsc()
    {
      return "the sequential invocation of its argument functions.";
    }
  }

  public static class Fdebug implements Func
  {
    public void doit(Node n1, String fn)
    {
      // The flag is read by update_line(), which then logs each raw line it fetches.
      debug = !debug;
    }

    public String sig()
    {
      return "(debug)";
    }

    public String dsc()
    {
      return "the toggling of the 'debug' flag which prints everything as it is parsed.";
    }
  }

  public static class Fcreate_and_bind implements Func
  {
    public void doit(Node n0, String fn)
    {
      // The current context is the map of n0's children; the new node is added there.
      Map context = n0.nodes;

      read_comma();
      String tpe = read_symbol();
      // The type must be a key of tdsc, otherwise fatal() is reached.
      verify_tpe(tpe);

      read_comma();
      String nme = read_string();
      // A duplicate name in this context is fatal rather than replacing the existing node.
      verify_nonexistent(nme, context);

      // Both the current and the modifying event of the new node are set to fn.
      Node n1 = new Node(n0, nme, 0, tpe, fn, fn);
      context.put(nme, n1);

      read_comma();
      // The nested command runs with the new node as context, so a nested create adds
      // grandchildren of n0.
      read_command(n1, fn);
    }

    public String sig()
    {
      return "(create_and_bind,tpe,nme,cmd)";
    }

    public String dsc()
    {
      return "creating a new node of given type and name in the current context, binding to that new context, and executing the argument function.";
    }
  }

  public static class Fcreate implements Func
  {
    public void doit(Node n0, String fn)
    {
      // Same steps as Fcreate_and_bind, minus the nested command.
      Map context = n0.nodes;

      read_comma();
      String  tpe = read_symbol();
      verify_tpe(tpe);

      read_comma();
      String  nme = read_string();
      verify_nonexistent(nme, context);

      Node    n1  = new Node(n0, nme, 0, tpe, fn, fn);
      context.put(nme, n1);
    }

    public String sig()
    {
      return "(create,tpe,nme)";
    }

    public String dsc()
    {
      return "creation of a nod with given type and name.";
    }
  }

  public static class Fduplicate_and_bind implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      // walk_to_path() reads a bracketed list of names and descends from the current context; src
      // is then looked up among the children of the node at the end of that path.
      Node    n1      = walk_to_path(context);
      read_comma();
      String  nme     = read_string();
      Node    src_nde = n1.nodes.get(nme);
      if (src_nde == null)
      {
        fatal("duplicate_and_bind1", "context", n1.nodes, "node '" + nme + "' does not exist.");
      }

      read_comma();
      Node    n2      = walk_to_path(context);
      read_comma();
      String  nme2    = read_string();
      Node    dst_nde = n2.nodes.get(nme2);
      // The destination may already exist only if it has no children; such an empty node is
      // replaced by the copy.
      if ((dst_nde != null) && (dst_nde.nodes.size() > 0))
      {
        fatal("duplicate_and_bind2", "context", n2.nodes, "node '" + nme2 + "' already exists.");
      }

      // Deep copy of the source subtree, parented to n2, the node it is stored in, under its new
      // name.
      dst_nde = new Node(n2, src_nde, fn);
      // The copy constructor takes the source's name, so it is renamed here to match the key it is
      // stored under.
      dst_nde.name = nme2;
      n2.nodes.put(nme2, dst_nde);

      read_comma();
      // The nested command runs inside the copy, so it edits the copy and leaves the source
      // untouched.
      read_command(dst_nde, fn);
    }

    public String sig()
    {
      return "(duplicate_and_bind,[path_to_src],old,[path_to_dst],new,cmd)";
    }

    public String dsc()
    {
      return "the duplication of the old tree at the src-path to the destination path under the new name, with a successive execution of the argument function in that newly created context.";
    }
  }

  public static class Fcopy_max_and_bind implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      // Source and destination paths are both resolved from the same current context n0, not from
      // each other.
      Node n1 = walk_to_path(context);
      // identification of the subtree with lexicographically maximum name.
      String sn      = null;
      Node   src_nde = null;
      if (n1 != null)
      {
        for (Iterator sni = n1.nodes.keySet().iterator(); sni.hasNext(); )
        {
          String tsn = (String) sni.next();
          if (sn == null)
          {
            sn = tsn;
          }
          else
          if (tsn.compareTo(sn) > 0)
          {
            sn = tsn;
          }
        }
        src_nde = n1.nodes.get(sn);
      }

      read_comma();
      Node    n2      = walk_to_path(context);
      read_comma();
      String  dst_nme = read_string();
      Node    tmp     = n2.nodes.get(dst_nme);
      if ((tmp != null) && (tmp.nodes.size() > 0))
      {
        fatal("copy_max_and_bind", "context", n2.nodes, "node '" + dst_nme + "' already exists.");
      }

      // Deep-copies the chosen subtree under n2; the empty-node rule for an existing destination
      // is the same as in Fduplicate_and_bind.
      Node dst_nde = new Node(n2, src_nde, fn);
      dst_nde.name = dst_nme;
      n2.nodes.put(dst_nme, dst_nde);

      read_comma();
      read_command(dst_nde, fn);
    }

    public String sig()
    {
      return "(copy_max_and_bind,[path_to_src],[path_to_dst],new,cmd)";
    }

    public String dsc()
    {
      return "the identification of the subtree with lexicographically maximum name, its copying to the new location with new name, binding to its context and execution of the parameter function.";
    }
  }

  public static class Fmove implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      // Both paths are resolved from the current context; the name that follows is a child of the
      // source node, not part of either path.
      Node   src_ctx = walk_to_path(context);
      read_comma();
      Node   dst_ctx = walk_to_path(context);
      read_comma();
      String nme     = read_string();

      // As with the copy commands, an empty node of the same name at the destination is
      // overwritten; the moved node's parent becomes the destination.
      Node tmp = dst_ctx.nodes.get(nme);
      if ((tmp != null) && (tmp.nodes.size() > 0))
      {
        fatal("move1", "context", dst_ctx.nodes, "node '" + nme + "' already exists.");
      }

      tmp = src_ctx.nodes.get(nme);
      if (tmp == null)
      {
        fatal("move2", "context", src_ctx.nodes, "node '" + nme + "' does not exists.");
      }

      // Remove before put, so moving within the same context leaves the node in place and does not
      // lose it.
      src_ctx.nodes.remove(nme);
      dst_ctx.nodes.put(nme, tmp);
      // The parent link is updated so that find_path() and other parent walks see the new
      // location.
      tmp.parent = dst_ctx;
    }

    public String sig()
    {
      return "(move,[path_to_src],[path_to_dst],nme)";
    }

    public String dsc()
    {
      return "moving a subtree 'nme' from the source to the destination path.";
    }
  }

  public static class Fbind implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      String  nme = read_string();
      // Only direct children of the context are found here; Fbind_path descends several levels.
      Node    n1  = (Node) context.get(nme);
      if (n1 == null)
      {
        fatal("bind", "context", context, "name '" + nme + "' does not exist.");
      }

      read_comma();
      read_command(n1, fn);
    }

    public String sig()
    {
      return "(bind,nme,cmd)";
    }
    public String dsc()
    {
      return "binding to the given name in the current context and execution of the enclosed command.";
    }
  }

  public static class Fbind_path implements Func
  {
    public void doit(Node n1, String fn)
    {
      Map context = n1.nodes;

      read_comma();
      // The context node is replaced by the node at the end of the path, and the nested command
      // runs there.
      n1  = walk_to_path(context);

      read_comma();
      read_command(n1, fn);
    }

    public String sig()
    {
      return "(bind_path,[path],cmd)";
    }
    public String dsc()
    {
      return "binding to the given path in the current context and execution of the enclosed command.";
    }
  }

  public static class Fdelete implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      String  nme = read_string();
      Node    n1  = (Node) context.get(nme);
      if (n1 == null)
      {
        fatal("delete", "context", context, "name '" + nme + "' does not exist.");
      }

      // Removing the key drops the whole subtree, because children are reachable only through
      // their parent's map.
      context.remove(nme);
    }

    public String sig()
    {
      return "(delete,nme)";
    }
    public String dsc()
    {
      return "deletion of a complete sub-tree";
    }
  }
  
  public static class Fimage implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      String  nme = read_string();
      read_comma();
      String  fnm = read_string();
      
      BufferedImage bi = null;
      // zip_fn was set by read(); try-with-resources closes the archive on every exit.
      try (ZipFile zif = new ZipFile(zip_fn))
      {
      	ZipEntry ze = zif.getEntry(fnm);
      	InputStream is = zif.getInputStream(ze);
      	Image i = ImageIO.read(is);
      	int    cnt   = 0;
        int    w = -1;
        int    h = -1;
        // Polls the image size until both sides are known: getWidth(null) and getHeight(null)
        // return -1 while unknown. Each of up to 30 polls is preceded by msleep(100); after that
        // the loop falls back to 100 by 100.
        while ((w < 0) || (h < 0))
        {
          if (cnt++ < 30)
          {
            my_logger.msleep(100);
            w = i.getWidth (null);
            h = i.getHeight(null);
          }
          else
          {
            w = 100;
            h = 100;
          }
        }

      	// Drawing into a TYPE_INT_RGB image keeps only the colour channels and fixes the size
      	// found above.
      	bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) ;
        bi
        .createGraphics()
        .drawImage(i, new AffineTransform(), null);
        
        is.close();
      }
      catch (Exception e)
      {
        // Any failure is only logged and bi stays null; put_face() below is called either way.
        my_logger.log_stacktrace(e);
      }
      
      Org.put_face(nme, bi);
    }

    public String sig()
    {
      return "(image,nme,fnm)";
    }
    public String dsc()
    {
      return "reading of the image file fnm from the archive as the face of manager nme in the org charts.";
    }
  }
  
  public static class Fcreate_number implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      // The type is fixed to "mre", so this check always passes.
      String  tpe = "mre";
      verify_tpe(tpe);

      read_comma();
      String  nme = read_string();
      verify_nonexistent(nme, context);

      read_comma();
      // read_number() takes everything up to ')', so the number must be the last argument.
      double  num = read_number();

      Node    n1  = new Node(n0, nme, num, tpe, fn, fn);
      context.put(nme, n1);
    }

    public String sig()
    {
      return "(create_number,nme,num)";
    }

    public String dsc()
    {
      return "creation of a node of type 'number' with the given name and the given value.";
    }
  }

  public static class Fscatter implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      String  nme = read_string();

      read_comma();
      String  nnm = read_string();

      read_comma();
      double  num = read_number();

      // Counts nodes at any depth below the context whose type is "mre" and whose key is nme; zero
      // matches is fatal, which also keeps the division below from dividing by zero.
      int leaves = count_leaves(context, "mre", nme);
      if (leaves < 1)
      {
        fatal("scatter", "context", context, "name '" + nme + "' has no instances to scatter over!");
      }

      // Every instance receives the same share; scattering 90 over 3 instances gives each new node
      // the value 30.
      scatter(n0, nme, nnm, num / leaves, fn);
    }

    public void scatter(Node n0, String nme, String nnm, double v, String fn)
    {
      Map context = n0.nodes;
      // Acts on every instance at any depth, as the divisor above counts them; the children are
      // visited before the new node is added, so it is not visited itself.
      for (Iterator i = new ArrayList(context.values()).iterator(); i.hasNext(); )
      {
        scatter((Node) i.next(), nme, nnm, v, fn);
      }
      // Only the key is tested here, not the type of the matching node.
      if (context.containsKey(nme))
      {
        // At each level holding nme, a new "ctg" node named nnm is added beside it; an existing
        // nnm at that level is fatal.
        verify_nonexistent(nnm, context);
        Node n1 = new Node(n0, nnm, 0, "ctg", fn, fn);
        context.put(nnm, n1);
        // The share is stored in a fresh "mre" node named nme inside the new category, so the
        // original nme node keeps its value.
        Node n2 = new Node(n0, nme, v, "mre", fn, fn);
        n1.nodes.put(nme, n2);
      }
    }

    public String sig()
    {
      return "(scatter,nme,nnm,num)";
    }

    public String dsc()
    {
      return "the scattering of value 'num' over all subordinate instances of 'nme'; new nodes with name 'nnm' are going to be created besides the 'nme' nodes.";
    }
  }

  public static class Fshortcut implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      Node    n1  = walk_to_path(context);
      // find_path() gives the comma-joined names from just below n0 down to n1, for example
      // "A,B,C".
      String  path = find_path(n0, n1);

      read_comma();
      String  name = read_string();

      my_logger.loglnts("shortcut my_node=" + n0);
      my_logger.loglnts("shortcut name=" + name);
      my_logger.loglnts("shortcut path=" + path);
      // Stored on n0 keyed by name; a second shortcut with the same name replaces the first.
      n0.shortcuts.put(name, path);
    }

    public String sig()
    {
      return "(shortcut,[path_to_node],name)";
    }

    public String dsc()
    {
      return "the creation of a separate entry on the node page that links straight to a lower node many steps down.";
    }
  }

  public static class Fdelete_all implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      String  nme = read_string();

      // Removes every node keyed nme at any depth below n0, but not n0 itself.
      do_delete_all_internal(nme, n0);
    }

    static void do_delete_all_internal(String nme, Node n0)
    {
      Map context = n0.nodes;

      // The match is removed before recursing, so a deleted subtree is not searched; the surviving
      // children are then visited in turn.
      context.remove(nme);
      for (Iterator i = context.values().iterator(); i.hasNext(); )
      {
        Node chd = (Node) i.next();
        do_delete_all_internal(nme, chd);
      }
    }

    public String sig()
    {
      return "(delete_all,nme)";
    }

    public String dsc()
    {
      return "traversal of all nodes in the current context and deletion of those matching the given name.";
    }
  }

  public static class Fupdate_name implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      read_comma();
      String nme = read_string();
      Node   n1  = (Node) context.get(nme);
      if (n1 == null)
      {
        fatal("update_name", "context", context, "name '" + nme + "' does not exist.");
      }

      read_comma();
      // The node's own name field follows the key in the context. Renaming to an existing name
      // replaces that node.
      context.remove(nme);
      // The new name is read after the old key has been removed.
      String nnme = read_string();
      n1.name = nnme;
      context.put(nnme, n1);
    }

    public String sig()
    {
      return "(update_name,old,new)";
    }
    public String dsc()
    {
      return "the renaming of a node in the current context.";
    }
  }

  public static class Fupdate_number implements Func
  {
    public void doit(Node n0, String fn)
    {
      Map context = n0.nodes;

      String  tpe = "mre";
      verify_tpe(tpe);

      read_comma();
      String  nme = read_string();
      Node    n1  = (Node) context.get(nme);
      if (n1 == null)
      {
        fatal("update_number1", "context", context, "name '" + nme + "' does not exist.");
      }

      read_comma();
      double num = read_number();
      // Setting the value it already has is fatal.
      if (num == n1.num)
      {
        fatal("update_number2", "context", context, "attempt to update to same value (" + num + ").");
      }

      // Only num changes; the node's event fields keep their values.
      n1.num = num;
    }

    public String sig()
    {
      return "(update_number,nme,num)";
    }
    public String dsc()
    {
      return "changing of the numerical value of the named 'number' node to ghe given value.";
    }
  }

  public static class Fsource implements Func
  {
    /**
     * Static state shared between doit() and the recursive insert(); it is overwritten by each
     * source command.
     */
    static String fn     = null;
    static String[] types  = null;
    static String[] values = null;

    /**
     * Inserts one CSV row as a path: column off names a node of type types[off] called values[off]
     * under n0, and recursion moves one column deeper. Nodes that already exist are reused, so
     * rows with a common prefix merge into one branch, and an existing node keeps its value.
     */
    public void insert(Node n0, int off)
    {
      Map context = n0.nodes;
      // The last column never becomes a node; it only supplies the value.
      if (off + 1 < types.length)
      {
        String nme = values[off];
        // Only the node for the next-to-last column gets a value. With header "org;ctg;mre;val"
        // and row "A;B;EUR;12,5", A and B get 0.0 and EUR gets 12.5, because the comma is turned
        // into a dot before Double.parseDouble.
        double val = (off + 2 < types.length) ? 0.0 : Double.parseDouble(values[off + 1].replaceAll(",", "."));
        Node   n1  = (Node) context.get(nme);
        if (n1 == null)
        {
          String tpe = types[off];
          verify_tpe(tpe);

          n1 = new Node(n0, nme, val, tpe, fn, fn);
          context.put(nme, n1);
        }
        insert(n1, off + 1);
      }
    }

    public void doit(Node n0, String fn)
    {
      Fsource.fn = fn;
      Map context = n0.nodes;

      read_comma();
      String data_fn = read_string();

      String line = "";
      try (ZipFile     zf   = new ZipFile(zip_fn))
      {
        ZipEntry       ze   = zf.getEntry(data_fn);
        InputStream    is   = zf.getInputStream(ze);
        InputStreamReader isr2
                            = new InputStreamReader(is);
        LineNumberReader  lnr2
                            = new LineNumberReader(isr2);
        // The first line supplies the types, one per ';'-separated column.
        types = lnr2.readLine().split(";");
        line  = lnr2.readLine();
        while (line != null)
        {
          values = line.split(";");
          // Each row starts again from n0 at column 0.
          insert(n0, 0);

          line = lnr2.readLine();
        }
        lnr2.close();
        isr2.close();
        is.close();
      }
      catch (Exception e)
      {
        // The error is logged together with the last line read; nodes inserted from earlier rows
        // stay in the tree.
        my_logger.loglnts("attempt to read file '" + data_fn + "' failed.");
        my_logger.loglnts("line='" + line + "'");
        my_logger.log_stacktrace(e);
      }
    }

    public String sig()
    {
      return "(source,fnm)";
    }
    public String dsc()
    {
      return "reading of a CSV file and compression of its rows into a proper subtree; the first row must give the type names.";
    }
  }

  // ---------------------------------------------------------------------------
  // members

  public static boolean debug = false;

  /**
   * Decimal separator for output, set once by the first Node constructed, from the
   * "DecimalSeparator" property with default ","; used by CSV and causal-track output.
   */
  public static String DecSep = null;

  /** the parent node. */
  public Node    parent;
  /** The map from a names to the child nodes. */
  public Map<String, Node> nodes;
  /** The numerical value assoicated with a node, if data value is 0.0 if this is unassigned. */
  public double  num;
  /** Width of Org-Chart in pixels. */
  public double  pxlwidth;
  /** Height of Org-Chart in pixels. */
  public double  pxlheight;
  /** The name of a node, similar to a Java variable name. */
  public String  name;
  /**
   * The type of a node.
   * The following tpes are allowed:
   * <ul>
   * <li>"top": this is the starting point which bundles all versions.</li>
   * <li>"fyr": this signifies the FISCAL YEAR.</li>
   * <li>"rev": this names the revision.</li>
   * <li>"fle": this gives the file name for downloading the original source information.</li>
   * <li>"org": this is a full organisatiional entity which will be shown in an org-chart.</li>
   * <li>"lbl": this is a general label, naming accounts, projects, etc..</li>
   * <li>"ctg": this is a category -- especially useful as heading in CSV files with dimensions such as Triangle, Build/Run, or Project Name.</li>
   * <li>"mgr": this is the name of a manager -- nodes like this must be located directly below an 'org' node.</li>
   * <li>"acc": this is an account from the Chart of Accounts.</li>
   * <li>"mre": this is a 'measure'.  Examples of measures are: 'EUR' (money), 'FTE' (full time equivalents, agreed positions), 'EMP' (employees, actually employed staff).</li>
   * </ul>
   */
  public String  tpe;
  /** Records the event tag of the last change of the storage subtree rooted at this node. */
  public String  modifying_event;
  /** Records the event tag of the currently run action. */
  public String  current_event;
  /** The map from the name of a shortcut to the path of its target node. */
  public HashMap shortcuts;

  public String toString()
  {
    // The child map's own toString() prints each child the same way, so the result spells out the
    // whole subtree.
    return  name + "/" + tpe + "/" + Double.toString(num) + "/" + nodes;
  }

  public Node(Node n0, String nam, double n, String tp, String st, String ev)
  {
    parent          = n0;
    name            = nam;
    num             = n;
    tpe             = tp;
    current_event   = st;
    modifying_event = ev;
    shortcuts       = new HashMap();
    nodes           = new HashMap();
    Class cls       = Node.class;
    // The chart size is read from properties on every construction, defaulting to 1024 by 768
    // pixels.
    pxlwidth        = Double.parseDouble(Properties.get(cls, "pxlwidth" , "1024"));
    pxlheight       = Double.parseDouble(Properties.get(cls, "pxlheight",  "768"));

    // Only the first constructed node sets DecSep, so a later property change is not picked up.
    if (DecSep == null)
    {
      DecSep = Properties.get(cls, "DecimalSeparator", ",");
    }
  }

  /**
   * Deep-copies n and its whole subtree under the new parent n0; each child copy is parented to
   * this copy, not to the original.
   */
  public Node(Node n0, Node n, String st)
  {
    parent          = n0;
    name            = n.name;
    num             = n.num;
    tpe             = n.tpe;
    // The copy records st as its current event but keeps the source's modifying event.
    current_event   = st;
    modifying_event = n.modifying_event;
    // The shortcut map is a new map holding the same entries, so adding shortcuts to the copy does
    // not touch the source.
    shortcuts       = new HashMap(n.shortcuts);
    nodes           = new HashMap();
    for (Iterator i = n.nodes.keySet().iterator(); i.hasNext(); )
    {
      String nme   = (String) i.next();
      Node   val   = n.nodes.get(nme);
      Node   cpy   = new Node(this, val, st);
      nodes.put(nme, cpy);
    }
    pxlwidth    = n.pxlwidth;
    pxlheight   = n.pxlheight;
  }

  /**
   * Builds a comma-joined path by climbing from `to` until the parent is `from`. For R→A→B→C,
   * find_path(R, C) goes "C", "B,C", "A,B,C" and stops because A's parent is R. from must be an
   * ancestor of to.
   */
  static String find_path(Node from, Node to)
  {
    String res = to.name;
    while (to.parent != from)
    {
      to = to.parent;
      res = to.name + "," + res;
    }
    return res;
  }

  // ---------------------------------------------------------------------------
  // private members for parsing

  /** the line currently being read. */
  static String              line   = "";
  /** the reader from which lines are currently being read. */
  static LineNumberReader     lnr    = null;
  /** buffer for messages to be logged/ written. */
  static Logger my_logger = null;

  // ---------------------------------------------------------------------------
  // various

  /** @return the 'year'-Node. */
  static Node make_or_get_fyr(Node node,  String year, String fn)
  {
    // Returns the existing child with that key whatever its type; only a missing key creates a new
    // node.
    Node res = node.nodes.get(year);
    if (res == null)
    {
      res = new Node(node, year , 0, "fyr", fn, fn);
      node
      .nodes
      .put(year, res);
    }
    return res;
  }

  /** @return the 'version'-Node. */
  static Node make_or_get_ver(Node node, String version, String fn)
  {
    Node res = node.nodes.get(version);
    if (res == null)
    {
      // Same pattern as make_or_get_fyr(), creating a node of type "ver".
      res = new Node(node, version , 0, "ver", fn, fn);
      node
      .nodes
      .put(version, res);
    }
    return res;
  }

  /** @return the 'label'-Node. */
  static Node make_lbl(Node node,  String label, String fn)
  {
    // Unlike the make_or_get helpers, this always creates a node and replaces any child with the
    // same key.
    Node res = new Node(node, label, 0, "lbl", fn, fn);
    node
    .nodes
    .put(label, res);
    return res;
  }

  // ---------------------------------------------------------------------------

  static void update_line()
  {
    // Every read_* method starts here, so tokens may be spread over several lines. Blank lines and
    // lines starting with '#' (after trimming) are skipped. End of input becomes the text
    // "end_of_file!", so the next token check fails with a message instead of a null dereference.
    line = line.trim();
    while ((line.length() < 1) || line.startsWith("#"))
    {
      line = null;
      try
      {
	line = lnr.readLine();
	if (debug)
	{
	  my_logger.loglnts("line=" + line);
	}
      }
      catch (IOException e)
      {
	my_logger.log_stacktrace(e);
      }
      // An IOException leaves line null, which is treated like end of input.
      line = (line == null) ? "end_of_file!" : line.trim();
    }
  }

  static void read_opening_bracket()
  {
    update_line();
    // On success the token is cut off the front of line, leaving the rest for the next reader.
    if (line.startsWith("("))
    {
      line = line.substring(1);
    }
    else
    {
      fatal("read_opening_bracket","line",line,"expected opening bracket.");
    }
  }

  static void read_opening_square_bracket()
  {
    update_line();
    if (line.startsWith("["))
    {
      line = line.substring(1);
    }
    else
    {
      fatal("read_opening_square_bracket", "line", line, "expected opening square bracket.");
    }
  }

  static void read_comma()
  {
    update_line();
    if (line.startsWith(","))
    {
      line = line.substring(1);
    }
    else
    {
      fatal("read_comma","line",line,"expected comma.");
    }
  }

  /**
   * Used as the separator test in lists: a comma is consumed and true is returned, while anything
   * else is left in place.
   */
  static boolean read_optional_comma()
  {
    boolean res = false;
    update_line();
    if (line.startsWith(","))
    {
      line = line.substring(1);
      res  = true;
    }
    return res;
  }

  /**
   * A symbol is the longest leading run of letters and underscores. For "create_and_bind,..." that
   * is 15 characters. A digit ends the symbol, so a name such as "f2" reads as "f".
   */
  static String read_symbol()
  {
    update_line();

    int chars = 0;
    for (int i = 0, j = line.length(); i < j; i++)
    {
      char c = line.charAt(i);
      if (Character.isLetter(c))
      {
        chars++;
      }
      else
      if (c == '_')
      {
        chars++;
      }
      else
      {
        // Setting i to j ends the scan at the first character that is neither a letter nor '_'.
        i = j;
      }
    }
    String res = "";
    if (chars == 0)
    {
      fatal("read_symbol","line",line,"not a symbol.");
    }
    else
    {
      res  = line.substring(0, chars);
      line = line.substring(chars);
    }
    return res;
  }

  static String read_string()
  {
    update_line();

    int    start = line.indexOf('"');
    // The string must start exactly at the front of the trimmed line.
    if (start != 0)
    {
      fatal("read_string1","line",line,"not a string.");
    }
    line = line.substring(1);
    int    end = line.indexOf('"');
    // An index below 1 covers both a missing closing quote and the empty string "", so both are
    // fatal.
    if (end < 1)
    {
      fatal("read_string2","line",line,"string not closed.");
    }
    String res = line.substring(0, end);
    line = line.substring(end + 1);

    int len;
    // Strips leading spaces and tabs, repeating until nothing more is removed; "\t x" becomes "x".
    // Trailing whitespace is kept.
    do
    {
      len = res.length();
      if (res.startsWith(" "))
      {
	res = res.substring(1);
      }
      if (res.startsWith("\t"))
      {
	res = res.substring(1);
      }
    }
    while (res.length() < len);

    return res;
  }

  static double read_number()
  {
    update_line();

    // The number runs up to the first ')', or to the end of the line when there is none. A ')' is
    // left in line for read_closing_bracket(); for "12.5)" the text parsed is "12.5".
    int    end = line.indexOf(')');
    if (end < 1)
    {
      end = line.length();
    }
    String num = line.substring(0, end);
    double res = 0.0;
    try
    {
      // Double.parseDouble expects a dot, so a script number is never written with the output
      // separator DecSep.
      res = Double.parseDouble(num);
    }
    catch (NumberFormatException e)
    {
      my_logger.log_stacktrace(e);
      fatal("read_number","line",line,"not a number '" + num + "'.");
    }
    line = line.substring(end);

    return res;
  }

  static void read_closing_bracket()
  {
    update_line();
    if (line.startsWith(")"))
    {
      line = line.substring(1);
    }
    else
    {
      fatal("read_closing_bracket","line",line,"expected closing bracket.");
    }
  }

  static void read_closing_square_bracket()
  {
    update_line();
    if (line.startsWith("]"))
    {
      line = line.substring(1);
    }
    else
    {
      fatal("read_closing_square_bracket","line",line,"expected closing square bracket.");
    }
  }

  // ---------------------------------------------------------------------------
  // bottleneck and exception management

  /**
   * Loops idly but also acts as window to the programmer.
   * While looping breakpoints can be set and the content of the "o" object can
   * be examined.
   */
  static void fatal(String src, String dsc, Object o, String msg)
  {
    // The reported line number comes from the script reader, so it points at the line containing
    // the offending token.
    int ln = lnr.getLineNumber();
    my_logger.loglnts("failure in class '" + src + "'");
    if (o != null) my_logger.loglnts(dsc + "=" + o);
    my_logger.loglnts("fatal error in line " + ln + ": " + msg);
    my_logger.loop_indefinitely();
  }

  // ---------------------------------------------------------------------------
  // verification of tpes

  private static Map tdsc = null;
  private static void tpes_init()
  {
    // The keys are the accepted node types; the values are the descriptions returned by tpe_dsc().
    tdsc = new HashMap();
    tdsc.put("top", "This is the starting point which bundles all versions.");
    tdsc.put("fyr", "This signifies the FISCAL YEAR.");
    tdsc.put("rev", "This names the revision.");
    tdsc.put("fle", "This gives the file name for downloading the original source information.");
    tdsc.put("lbl", "This is a general label, naming accounts, projects, etc..");
    tdsc.put("org", "This is a full organisational entity which will be shown in an org-chart.");
    tdsc.put("ctg", "This is a category -- especially useful as heading in CSV files with dimensions such as Triangle, Build/Run, or Project Name.");
    tdsc.put("mgr", "This is the name of a manager -- nodes like this must be located directly below an 'org' node.");
    tdsc.put("acc", "This is an account from the Chart of Accounts.");
    tdsc.put("mre", "This is a 'measure'.  Examples of measures are: 'EUR' (money), 'FTE' (full time equivalents, agreed positions), 'EMP' (employees, actually employed staff).");
  }

  /** @return a sorted list of all accepted entity types. */
  public static ArrayList get_tpes()
  {
    if (tdsc == null)
    {
      tpes_init();
    }
    // Returns a new sorted list on each call, so callers may change it freely.
    ArrayList l     = new ArrayList(tdsc.keySet());
    Collections.sort(l);
    return l;
  }

  public static String tpe_dsc(String tpe)
  {
    if (tdsc == null)
    {
      tpes_init();
    }
    // Returns null for an unknown type.
    return (String) tdsc.get(tpe);
  }

  // ---------------------------------------------------------------------------
  // verification of data read from the input

  static void verify_tpe(String tpe)
  {
    if (tdsc == null)
    {
      tpes_init();
    }

    boolean valid = tdsc.get(tpe) != null;

    if (!valid)
    {
      String sep = "";
      String msg = "tpe must be one of '";
      ArrayList tpes = get_tpes();
      // The type parameter is reused as the loop variable; the message lists every accepted type
      // in sorted order, separated by commas.
      for (int i = 0, j = tpes.size(); i < j; i++)
      {
        tpe = (String) tpes.get(i);
        msg += sep + tpe;
        sep  = ",";
      }
      msg += "'.";
      fatal("verify_tpe","",null,msg);
    }
  }

  static void verify_nonexistent(String nme, Map context)
  {
    // Only an existing non-null entry counts as present.
    if (context.get(nme) != null)
    {
      fatal("verify_nonexistent","context",context,"name '" + nme + "' already exists!");
    }
  }

  // ---------------------------------------------------------------------------
  // more complex input operation

  /** @return a pointer to the last node in the path. */
  static Node walk_to_path(Map context)
  {
    // Path syntax is ["a","b",...] with at least one name. Each name must be a child of the
    // previous node, and a missing name reaches fatal().
    Node chd = null;
    read_opening_square_bracket();
    do
    {
      String nme = read_string();
      chd        = (Node) context.get(nme);
      if (chd == null)
      {
        fatal("walk_to_path","context",context,"node '" + nme + "' does not exist.");
      }
      // Descends one level so the next name is looked up among this node's children.
      context    = chd.nodes;
    }
    while (read_optional_comma());
    read_closing_square_bracket();
    return chd;
  }

  // ---------------------------------------------------------------------------
  // interface to the reader

  public static void read_command(Node n0, String fn)
  {
    // Grammar: '(' symbol arguments ')'. Commands nest by calling this method again, so the call
    // depth follows the bracket depth.
    read_opening_bracket();
    String        cmd = read_symbol();
    Node.Func f   = get_cmd(cmd);

    if (f == null)
    {
      fatal("read_command","line",line,"unknown command '" + cmd + "'.");
    }
    else
    {
      f.doit(n0, fn);
    }
    read_closing_bracket();
  }

  public static void read(Node n0, Logger  logger, LineNumberReader lnr0, String  bn, String fn)
  {
    // The parser state is static, so only one script can be read at a time; zip_fn is the archive
    // that Fsource and Fimage read data files from.
    zip_fn = fn;

    lnr           = lnr0;
    my_logger     = logger;

    // bn, not fn, becomes the event tag handed to every command; fn is used only as the archive
    // name.
    read_command(n0, bn);
  }

  // ---------------------------------------------------------------------------
  // routines for the creation of canonical trails and the CSV-lines

  public static String make_string(List l)
  {
    // Joins with " / "; make_lists_internal() uses the result as its duplicate key.
    StringBuffer sb = new StringBuffer();
    String sep = null;
    for (Iterator i = l.iterator(); i.hasNext(); )
    {
      String x = (String) i.next();
      if (sep != null) sb.append(sep);
      sb.append(x);
      sep = " / ";
    }
    return sb.toString();
  }

  /** the recursive part of make_lists() fills res according to the tree rooted at cur_n. */
  public static void make_lists_internal(Node cur_n, List cur_p, List res, Set dups)
  {
    // Copies the path so sibling branches do not share a list, then appends this node's type. A
    // leaf records the type sequence from the root to itself, for example [top, org, mre].
    List tmp = new LinkedList(cur_p);
    tmp.add(cur_n.tpe);
    if (cur_n.nodes.size() == 0)
    {
      // only keep lists that have not been seen before.
      String str = make_string(tmp);
      // Identical type sequences from different leaves are kept only once.
      if (!dups.contains(str))
      {
	res .add(tmp);
	dups.add(str);
      }
    }
    else
    {
      for (Iterator i = cur_n.nodes.values().iterator(); i.hasNext(); )
      {
        Node n1 = (Node) i.next();
        make_lists_internal(n1, tmp, res, dups);
      }
    }
  }

  public static LinkedList make_lists(Node n)
  {
    // Returns one type sequence for each distinct root-to-leaf shape of the tree rooted at n.
    Set dups = new HashSet();
    LinkedList res    = new LinkedList();
    LinkedList cur_p  = new LinkedList();
    make_lists_internal(n, cur_p, res, dups);
    return res;
  }

  public static Set find_firsts(List lists)
  {
    // Collects the distinct head elements; each list must be non-empty.
    Set res = new HashSet();
    for (Iterator i = lists.iterator(); i.hasNext(); )
    {
      LinkedList elem = (LinkedList) i.next();
      res.add(elem.getFirst());
    }
    return res;
  }

  public static void remove_favourite(List lists, String fav)
  {
    // For each list headed by fav, removes the head, or the whole list when fav is its only
    // element.
    for (Iterator i = lists.iterator(); i.hasNext(); )
    {
      List tmp = (List) i.next();
      String val = (String) tmp.get(0);
      if (fav.compareTo(val) == 0)
      {
	if (tmp.size() == 1)
	{
	  i.remove();
	}
	else
	{
	  tmp.remove(0);
	}
      }
    }
  }

  public static LinkedList make_lists(String first, List lists)
  {
    // Lists headed by first are copied without their head, so the caller's lists stay unchanged.
    // Other lists are kept as they are, and lists left empty are dropped.
    LinkedList res = new LinkedList();
    for (Iterator i = lists.iterator(); i.hasNext(); )
    {
      LinkedList l = (LinkedList) i.next();
      String     f = (String) l.getFirst();
      if (f.compareTo(first) == 0)
      {
	l = new LinkedList(l);
	l.removeFirst();
      }
      if (l.size() > 0)
      {
	res.add(l);
      }
    }
    return res;
  }

  /**
   * Builds a shortest common supersequence by search: for every distinct head, strips it from the
   * lists that start with it, recurses, and puts the head back in front, keeping one of the
   * shortest results. For [a,b] and [b], choosing a gives [a,b], while choosing b gives [b,a,b],
   * so [a,b] wins. Each step removes at least one element, so the recursion ends.
   */
  public static LinkedList mmcs(List lists)
  {
    LinkedList res   = null;
    Set        firsts = find_firsts(lists);
    for (Iterator i = firsts.iterator(); i.hasNext(); )
    {
      String     first = (String) i.next();
      LinkedList tmp   = make_lists(first, lists);
      LinkedList sub   = mmcs(tmp);
      if (res == null)
      {
	res = sub;
	res.addFirst(first);
      }
      else
      if (sub.size() < res.size())
      {
	res = sub;
	res.addFirst(first);
      }
    }

    if (res == null)
    {
      // With no lists left, the supersequence is empty.
      res = new LinkedList();
    }

    return res;
  }

  public static int count_leaves(Map context, String tpe, String nme)
  {
    // Counts nodes at any depth, leaf or not, whose type equals tpe and whose key equals nme;
    // multiplying the two 0/1 flags acts as a logical and.
    int res = 0;
    for (Iterator i = context.keySet().iterator(); i.hasNext(); )
    {
      String x = (String) i.next();
      Node   n = (Node) context.get(x);
      res
        += (((n.tpe.compareTo(tpe) == 0) ? 1 : 0)
            *
           ((x.compareTo(nme) == 0) ? 1 : 0))
          + count_leaves(n.nodes, tpe, nme);
    }
    return res;
  }

  public static int count(List l, String tpe)
  {
    // Number of entries equal to tpe in one list.
    int res = 0;
    for (Iterator i = l.iterator(); i.hasNext(); )
    {
      String str = (String) i.next();
      if (str.compareTo(tpe) == 0)
      {
	res++;
      }
    }
    return res;
  }

  public static int max_occurrences(List l, String tpe)
  {
    // The largest number of times tpe appears in any single list, or 0 for no lists.
    int max = 0;
    for (Iterator i = l.iterator(); i.hasNext(); )
    {
      List cur = (List) i.next();
      int  cnt = count(cur, tpe);
      if (cnt > max)
      {
	max = cnt;
      }
    }
    return max;
  }

  public static void make_guess(List l)
  {
    // Only these types, in this order, make up the guess; any other type in the lists is left out
    // of it.
    String[] tps = {"top", "ver", "org", "mgr", "ctg", "acc", "mre"};

    LinkedList tmp = new LinkedList();
    // Repeats each type as often as its largest count in any list. [top,org,org,mre] and
    // [top,org,acc,mre] give the guess [top,org,org,acc,mre], which covers both, so filter() can
    // then remove them.
    for (int i = 0, j = tps.length; i < j; i++)
    {
      String tpe = tps[i];
      int    k   = max_occurrences(l, tpe);
      while (k-- > 0)
      {
       tmp.add(tpe);
      }
    }
    // The guess is appended only when it is not empty.
    if (tmp.size() > 0)
    {
      l.add(tmp);
    }
  }

  public static boolean is_superstring(List big, List sml)
  {
    // Subsequence test: true when sml appears in big in order, gaps allowed. sml must not be
    // empty. se is null once every element of sml has been matched.
    Iterator s  = sml.iterator();
    String   se = (String) s.next();
    for (Iterator b  = big.iterator(); b.hasNext(); )
    {
      String be = (String) b.next();
      if ((se != null) && (se.compareTo(be) == 0))
      {
	se = s.hasNext() ? (String) s.next() : null;
      }
    }
    return se == null;
  }

  public static class comp implements Comparator
  {
    /**
     * Orders longer lists first and treats equal lengths as equal; Collections.sort is stable, so
     * ties keep their order.
     */
    public int compare(Object o1, Object o2)
    {
      List l1 = (List) o1;
      int  s1 = l1.size();
      List l2 = (List) o2;
      int  s2 = l2.size();
      int res = 0;
      if (s1 > s2) res = -1;
      if (s2 > s1) res = 1;
      return res;
    }
  }

  public static void filter(List l)
  {
    // Longest lists come first, so a list can only be removed by one at least as long as itself.
    Collections.sort(l, new comp());
    for (int i = 0; i < l.size(); i++)
    {
      List big = (List) l.get(i);
      for (int j = i + 1; j < l.size(); )
      {
	List sml = (List) l.get(j);
	if (is_superstring(big, sml))
	{
	  // j is not advanced after a removal, because the next list shifts into position j.
	  l.remove(j);
	}
	else
	{
	  j++;
	}
      }
    }
  }

  public static void dump(List l)
  {
    for (Iterator i = l.iterator(); i.hasNext(); )
    {
      List x = (List) i.next();
      // Logs each list as one " / "-joined line.
      my_logger.loglnts(make_string(x));
    }
  }

  public static List make_minimum_common_supersequence(Node n)
  {
    // Pipeline: collect the path type sequences, add the guess, drop every sequence covered by a
    // longer one, then search for a supersequence of the rest. The guess can shrink the search to
    // a single list.
    my_logger.loglnts("make_minimum_common_supersequence make_lists()");
    List l = make_lists(n);
    my_logger.loglnts("make_minimum_common_supersequence make_guess()");
    make_guess(l);
    my_logger.loglnts("make_minimum_common_supersequence filter()");
    filter(l);
    dump(l);
    my_logger.loglnts("make_minimum_common_supersequence mmcs()");
    return mmcs(l);
  }

  public static void add_csv_lines
    (List header, int off, StringBuffer sb, String line, String nme, Node n)
  {
    // Walks the header and the tree together. When the header is used up, the line gets the
    // current node's value with '.' replaced by DecSep, so 5.0 becomes "5,0" with the default
    // separator.
    if (header.size() == off)
    {
      sb.append(line + Double.toString(n.num).replaceAll("\\.", DecSep) + "\r\n");
    }
    else
    {
      String lbl = (String) header.get(off);
      // A matching type writes nme as this column and descends into each child. A node without
      // children is passed on unchanged under the name "_", so it still ends in a line. A
      // non-matching type writes "_" and stays on the same node.
      if (lbl.compareTo(n.tpe) == 0)
      {
	Set ks = n.nodes.keySet();
	int sz = ks.size();
	if (sz == 0)
	{
	  // Example with header [top,org,mre] and tree root→A(org)→EUR(mre, 5.0): the lines grow
	  // "fn;", "fn;A;", "fn;A;EUR;". The last step then appends "5,0".
	  add_csv_lines(header, off + 1, sb, line + nme + ";" ,"_", n);
	}
	else
	{
	  for (Iterator i = ks.iterator(); i.hasNext(); )
	  {
	    String cnm = (String) i.next();
	    Node   chd = n.nodes.get(cnm);
	    add_csv_lines(header, off + 1, sb, line + nme + ";", cnm, chd);
	  }
	}
      }
      else
      {
	add_csv_lines(header, off + 1, sb, line + "_;", nme, n);
      }
    }
  }

  public static String list_to_line(List header)
  {
    // Column names are the type plus a running letter; [top,org,mre] gives
    // "top_a;org_b;mre_c;val", followed by CRLF.
    char[] pfx = {'a'};
    StringBuffer sb = new StringBuffer();
    for (Iterator i = header.iterator(); i.hasNext(); )
    {
      String h = (String) i.next();
      sb.append(h + "_" + new String(pfx) + ";");
      pfx[0]++;
    }
    sb.append("val\r\n");
    return sb.toString();
  }

  public String make_csv_file(String fn)
  {
    // fn is written as this node's column value; the header is copied into an ArrayList because
    // add_csv_lines() reads it by index.
    List header = make_minimum_common_supersequence(this);
    StringBuffer sb = new StringBuffer();
    sb.append(list_to_line(header));
    add_csv_lines(new ArrayList(header), 0, sb, "", fn, this);
    return sb.toString();
  }

  // ---------------------------------------------------------------------------

  /** @return the name of an 'mgr' node child. */
  String find_manager()
  {
    // Returns the first "mgr" child in map iteration order, or "" when there is none.
    for (Iterator i = nodes.keySet().iterator(); i.hasNext(); )
    {
      String nme = (String) i.next();
      Node   chd = nodes.get(nme);
      if (chd.tpe.compareTo("mgr") == 0) return nme;
    }
    return "";
  }

  /** @return the recursive sum of all mre nodes of given name. */
  double measure_sum(String mre)
  {
    // Adds the values of "mre" children keyed mre and recurses into every other child; a matched
    // node's own children are not searched.
    double res = 0.0;
    for (Iterator i = nodes.keySet().iterator(); i.hasNext(); )
    {
      String nme = (String) i.next();
      Node   chd = nodes.get(nme);
      if ((chd.tpe.compareTo("mre") == 0) && (nme.compareTo(mre) == 0))
      {
        res += chd.num;
      }
      else
      {
        res += chd.measure_sum(mre);
      }
    }
    return res;
  }

  /** @return the recursive sum of all mre nodes of given name stopping at the first 'org' node. */
  double my_measure_sum(String mre)
  {
    // Matches by key alone, whatever the node type, and does not descend into "org" children. A
    // unit's figure therefore excludes the figures of its sub-organisations.
    double res = 0.0;
    for (Iterator i = nodes.keySet().iterator(); i.hasNext(); )
    {
      String nme = (String) i.next();
      Node   chd = nodes.get(nme);
      if (nme.compareTo(mre) == 0)
      {
        res += chd.num;
      }
      else
      if (chd.tpe.compareTo("org") != 0)
      {
        res += chd.my_measure_sum(mre);
      }
    }
    return res;
  }

  /** @return a hierarchy of 'org' nodes */
  Org make_org(Org parent, String position, int depth)
  {
    String manager = find_manager();
    // At depth 1 the chart stops here, so the whole subtree is summed; above that, only the unit's
    // own figures are counted.
    double pln = (depth == 1) ? measure_sum("FTE") : my_measure_sum("FTE");
    double act = (depth == 1) ? measure_sum("EMP") : my_measure_sum("EMP");
    // A non-"org" node passes its parent Org through, so "org" nodes below it attach to the
    // nearest "org" ancestor.
    Org    o   = (this.tpe.compareTo("org") == 0)
               ? Org.make_Org(parent, position, manager, pln, act)
               : parent;
    if (depth > 1)
    {
      for (Iterator i = this.nodes.keySet().iterator(); i.hasNext(); )
      {
        String nme = (String) i.next();
        Node   chd = this.nodes.get(nme);
        // Depth drops only on entering an "org" child, so it counts organisation levels, not tree
        // levels.
        int    chd_dth = (chd.tpe.compareTo("org") == 0) ? depth - 1 : depth;
        Org    tmp = chd.make_org(o, nme, chd_dth);
        // When there is no Org yet (a non-"org" start with a null parent), the first child's
        // result becomes the returned root.
        if (o == null)
        {
          o = tmp;
        }
      }
    }
    return o;
  }

  public byte[] make_orgchart(Vector l, int depth, String tpe)
  {
    // l is the node path from the root and its last entry names the chart root. make_org() runs on
    // this node with that name as position, and the info line reads "context: a,b,c".
    Node org  = (Node) l.lastElement();
    Vector info = new Vector();
    String tmp  = "context: " + ((Node) l.get(0)).name;
    for (int i = 1, j = l.size(); i < j; i++)
    {
      tmp += "," + ((Node) l.get(i)).name;
    }
    info.add(tmp);

    return make_org(null, org.name, depth)
    .render(my_logger, info, pxlwidth, pxlheight, tpe);
  }

  public CausalTrack traverse(Vector l, String measure, String thisone)
  {
    CausalTrack res       = new CausalTrack();
    // Only children whose names do not sort after the name of the path's last node are charted.
    String      last      = ((Node) l.lastElement()).name;

    Iterator vers_iterator = nodes.keySet().iterator();
    while (vers_iterator.hasNext())
    {
      String cur_name = (String) vers_iterator.next();
      Node cur = nodes.get(cur_name);
      // will be used for x label of the chart
      String rev = cur_name;
      // The chart label is the child's name without its first seven characters.
      String lbl = cur_name.substring(7);
      if (cur_name.compareTo(last) <= 0) // if the current name is included in the graph
      {
        // walk down from cur along the context path, skipping its first two entries.
        for (int i = 2, j = l.size(); i < j; i++)
        {
          if (cur != null)
          {
            Node nn = (Node) l.get(i);
            cur = cur.nodes.get(nn.name);
            if (cur == null)
            {
              my_logger.loglnts("name '" + nn.name + "' not found.");
              i = j;
            }
          }
        }
        if (cur != null)
        {
          double val = cur.measure_sum(measure);
          // A second cutoff: the name must also not sort after thisone.
          if (thisone.compareTo(rev) >= 0) // if the current name is included in the graph
          {
            // Each kept child adds one tuple of name, label and measure sum; order comes from the
            // Tuple sorting in CausalTrack.
            res.add(new Tuple(rev, lbl, val));
          }
        }
      }
    }

    Collections.sort(res);

    return res;
  }

  String maximum_event(String myname, String measure)
  {
    // Returns the largest modifying event (in String order) among "mre" nodes keyed measure in
    // this subtree, or "" when there are none. A node's key is passed down as myname.
    String res = "";
    if (("mre".compareTo(this.tpe) == 0) && (myname.compareTo(measure) == 0))
    {
      res = this.modifying_event;
    }

    for (Iterator i = this.nodes.keySet().iterator(); i.hasNext(); )
    {
      myname    = (String) i.next();
      Node chd  = this.nodes.get(myname);
      String tmp = chd.maximum_event(myname, measure);

      if (res.length() == 0)
      {
        res = tmp;
      }
      else
      if (tmp.compareTo(res) > 0)
      {
        res = tmp;
      }
    }

    return res;
  }

  public byte[] make_causaltrack(Vector l, String tpe, String measure, boolean summary)
  {
    my_logger.loglnts("creating causal track with tpe=" + tpe);
    String tmp  = "context: " + ((Node) l.get(0)).name;
    for (int i = 1, j = l.size(); i < j; i++)
    {
      tmp += "," + ((Node) l.get(i)).name;
    }

    Vector info = new Vector();
    info.add(tmp);

    // The second path entry's name serves as the upper name cutoff for traverse().
    String      last = ((Node) l.get(1)).name;
    CausalTrack track = traverse(l, measure, last);
    my_logger.loglnts("track=" + track);

    if (summary)
    {
      Iterator ti = track.iterator();
      while (ti.hasNext()) // keep only the part of the label from the '~' on
      {
        Tuple t = (Tuple) ti.next();
        int off = t.lbl.indexOf('~');
        if (off > 0)
        {
          t.lbl = t.lbl.substring(off);
        }
        else
        {
          t.lbl = "n/a";
        }
      }

      // Sorting is relied on to place equal labels next to each other, so the loop below can sum
      // each run. Values 1, 2 and 3 labelled "~x", "~x" and "~y" become "~x"=3 and "~y"=3.
      Collections.sort(track);

      String   plbl = "";
      double   sum  = 0.0;
      CausalTrack tct = new CausalTrack();
      ti = track.iterator();
      while (ti.hasNext())
      {
        Tuple t = (Tuple) ti.next();
        if (plbl.compareTo(t.lbl) != 0)
        {
          if (plbl.length() != 0)
          {
            tct.add(new Tuple("", plbl, sum));
            sum = 0.0;
          }
          plbl = t.lbl;
        }
        sum += t.val;
      }
      if (plbl.length() != 0)
      {
        // The last run is flushed after the loop, since it is not followed by a label change.
        tct.add(new Tuple("", plbl, sum));
      }
      Collections.sort(tct);

      track = tct;            // replace original track
    }
    else // cut-off the part of the label from the '~' on
    {
      Iterator ti = track.iterator();
      while (ti.hasNext())
      {
        Tuple t = (Tuple) ti.next();
        int off = t.lbl.indexOf('~');
        if (off > 0)
        {
          // Cuts the label at the '~'; a '~' at index 0 leaves the label unchanged.
          t.lbl = t.lbl.substring(0, off);
        }
      }
    }

    // The values are rendered with DecSep as the decimal separator.
    return track.render(my_logger, info, pxlwidth, pxlheight, tpe, DecSep);
  }
}
