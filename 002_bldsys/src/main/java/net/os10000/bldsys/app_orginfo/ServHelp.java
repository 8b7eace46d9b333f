/*
 * Builds the HTML body of the Help page from Node's registered commands and node types. Command
 * names are copied from the keys of Node.get_fs() and sorted. Each command becomes a definition
 * list entry of its signature and description. The node types follow in the order Node.get_tpes()
 * yields them.
 */
package net.os10000.bldsys.app_orginfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * Lists the commands of the tree.sx script language and the node types, each sorted by name.
 */
public class ServHelp extends Serv {

    public ServHelp(Logger logger, String jar_prefix, Node root) {
        super(logger, jar_prefix, "Help", root);
    }

    public String make_body() {
        StringBuffer body = new StringBuffer("");

        body.append("<h3>Commands:</h3>\n");
        body.append("<dl>\n");
        // Sorting a copy of the key set leaves Node's own map untouched.
        List<String> cmds = new ArrayList<String>(Node.get_fs().keySet());
        Collections.sort(cmds);
        Iterator<String> it = cmds.iterator();
        while( it.hasNext() ) {
            Node.Func f = Node.get_cmd(it.next());
            // Both signature and description are HTML-escaped before they go into the page.
            body.append("<dt>" + ServTotals.html_escape(f.sig()) + "</dt><dd>" + ServTotals.html_escape(f.dsc()) + "</dd>\n");
        }
        body.append("</dl>\n");

        body.append("<h3>Node types:</h3>\n");
        body.append("<dl>\n");
        it = Node.get_tpes().iterator();
        while( it.hasNext() ) {
            String tpe = it.next();
            // The type name is written as it is; only its description is escaped.
            body.append("<dt>" + tpe + "</dt><dd>" + ServTotals.html_escape(Node.tpe_dsc(tpe)) + "</dd>\n");
        }
        body.append("</dl>\n");

        return body.toString();
    }
}
