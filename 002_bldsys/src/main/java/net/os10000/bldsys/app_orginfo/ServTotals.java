/*
 * Builds the HTML body of a hierarchy-browsing page for the node reached by a comma-separated path
 * in arg_path. walk_context descends from root by name to that node. make_body writes the context
 * line, the node's current-event link and any shortcuts. It then writes a table with one row per
 * child, in reverse name order. Each row comes from make_node: links to totals, pivot CSV,
 * causal-track and org-chart views, then the child's own children from make_children and its "mre"
 * totals from make_sums via do_count.
 */
package net.os10000.bldsys.app_orginfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.os10000.bldsys.lib_logger.Logger;

public class ServTotals extends Serv {

    public ServTotals(Logger logger, String jar_prefix, Node root) {
        super(logger, jar_prefix, "Totals", root);
    }

    /**
     * Lists a node's direct children sorted by name as "type:name"; "fle" children link to
     * file/. A node without children gives a non-breaking space so the table cell is not empty.
     */
    public void make_children(Node n,  StringBuffer body) {
        if( n.nodes.size()==0 ) {
            body.append("&nbsp;");
        }
        else {
            String sep = "";
            List<String> nms = new ArrayList<String>(n.nodes.keySet());
            Collections.sort(nms);
            Iterator<String> it = nms.iterator();
            while( it.hasNext() ) {
                String nme = it.next();
                Node chd = n.nodes.get(nme);
                // The "fle" link uses the raw child name, and that same name is also the visible
                // text.
                if( chd.tpe.compareTo("fle")==0 ) nme = "<a href=\"file/"+nme+"\">"+nme+"</a>";
                body.append(sep+chd.tpe+":"+nme);
                sep = "<br>\n";
            }
        }

    }

    /**
     * Adds up num over every "mre" node in n's subtree, keyed by node name. Recursion stops at an
     * "mre" node, so children below it are never counted. For example, "mre" nodes named "EUR"
     * with num 1.5 and 2.0 under two different branches give EUR=3.5.
     */
    public void do_count(Node n,  Map<String, Double> m) {
        Iterator<String> it = n.nodes.keySet().iterator();
        while( it.hasNext() ) {
            String nme = it.next();
            Node chd = n.nodes.get(nme);
            if( chd.tpe.compareTo("mre")==0 ) {
                double total = chd.num;
                Double current = m.get(nme);
                // A name seen for the first time starts from its own num, and later hits with that
                // name add onto it.
                if( current!=null ) total += current;
                m.put(nme,new Double(total));
            }
            else {
                do_count(chd,m);
            }
        }
    }

    /**
     * One decimal place, e.g. 2.25 prints as "2.2" under the default HALF_EVEN rounding.
     * DecimalFormat is not thread-safe, so each request thread gets an instance of its own.
     */
    static ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> new DecimalFormat("0.0"));

    // escapes text for safe inclusion in HTML
    static String html_escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A fresh map is filled for each call, so sums never carry over from one row to the next.
     */
    public void make_sums(Node n,  StringBuffer body) {

        Map<String, Double> sums = new HashMap<String, Double>();
        do_count(n,sums);
        if( sums.size()==0 ) {
            body.append("&nbsp;");
        }
        else {
            String sep = "";

            List<String> nms = new ArrayList<String>(sums.keySet());
            Collections.sort(nms);
            Iterator<String> it = nms.iterator();
            while( it.hasNext() ) {
                String nme = it.next();
                Double val = sums.get(nme);
                // Names are sorted, and each total is shown with one decimal, so 3.5 prints "3.5"
                // and 2 prints "2.0".
                body.append(sep+nme+"="+df.get().format(val));
                sep = "<br>\n";
            }
        }

    }

    public void make_node(String arg_path, String nme, Node n,  StringBuffer body) {

        body.append("<tr>");

        // The child's path extends the parent's path with a comma. For example, "Top" plus "Sales"
        // gives "Top,Sales", and at the root the name stands alone.
        String ap = arg_path.length()>0 ? arg_path+","+nme : nme;

        body.append("<td>");

        body.append("<br>");
        // Links back to this page one level deeper, which walk_context resolves on the next
        // request.
        body.append("<a href=\"totals.html?path=" + URL_Encode(ap) + "\">" + n.tpe +":"+ nme + "</a>");
        body.append("<br>");

        body.append("<br>");
        body.append("<a href=\"csv_file/" + URL_Encode(ap) + "/raw.csv\">pivot</a>");
        body.append(", ");
        // n.modifying_event is the node's own last event, and the file/ route serves it.
        body.append("last modification event for this node (<a href=\"file/" + URL_Encode(n.modifying_event)
            + "\">zip</a>)");
        body.append(", ");

        body.append("<br>");
        body.append("EUR: ");
        // Each measure block offers detail and summary tracks in gif, emf, pdf and csv. The path
        // goes in the second-to-last URL segment, where ServCausaltrack reads it.
        body.append("Causal Track (detail: ");
        body.append("<a href=\"causal_track_EUR_gif_detail/" + URL_Encode(ap) + "/causal_track_EUR_detail.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EUR_emf_detail/" + URL_Encode(ap) + "/causal_track_EUR_detail.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EUR_pdf_detail/" + URL_Encode(ap) + "/causal_track_EUR_detail.pdf\">pdf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EUR_csv_detail/" + URL_Encode(ap) + "/causal_track_EUR_detail.csv\">csv</a>");
        body.append("; summary: ");
        body.append("<a href=\"causal_track_EUR_gif_summary/" + URL_Encode(ap) + "/causal_track_EUR_summary.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EUR_emf_summary/" + URL_Encode(ap) + "/causal_track_EUR_summary.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EUR_pdf_summary/" + URL_Encode(ap) + "/causal_track_EUR_summary.pdf\">pdf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EUR_csv_summary/" + URL_Encode(ap) + "/causal_track_EUR_summary.csv\">csv</a>");
        body.append("), ");
        // maximum_event is asked with the child name and the measure, giving a per-measure tree
        // event for EUR, EMP and FTE in turn.
        body.append("last modification event for this tree (<a href=\"file/" + URL_Encode(n.maximum_event(nme,"EUR"))
            + "\">zip</a>)");

        body.append("<br>");
        body.append("EMP: ");
        body.append("Causal Track (detail: ");
        body.append("<a href=\"causal_track_EMP_gif_detail/" + URL_Encode(ap) + "/causal_track_EMP_detail.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EMP_emf_detail/" + URL_Encode(ap) + "/causal_track_EMP_detail.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EMP_pdf_detail/" + URL_Encode(ap) + "/causal_track_EMP_detail.pdf\">pdf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EMP_csv_detail/" + URL_Encode(ap) + "/causal_track_EMP_detail.csv\">csv</a>");
        body.append("; summary: ");
        body.append("<a href=\"causal_track_EMP_gif_summary/" + URL_Encode(ap) + "/causal_track_EMP_summary.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EMP_emf_summary/" + URL_Encode(ap) + "/causal_track_EMP_summary.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EMP_pdf_summary/" + URL_Encode(ap) + "/causal_track_EMP_summary.pdf\">pdf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_EMP_csv_summary/" + URL_Encode(ap) + "/causal_track_EMP_summary.csv\">csv</a>");
        body.append("), ");
        body.append("last modification event for this tree (<a href=\"file/" + URL_Encode(n.maximum_event(nme,"EMP"))
            + "\">zip</a>)");

        body.append("<br>");
        body.append("FTE: ");
        body.append("Causal Track (detail: ");
        body.append("<a href=\"causal_track_FTE_gif_detail/" + URL_Encode(ap) + "/causal_track_FTE_detail.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"causal_track_FTE_emf_detail/" + URL_Encode(ap) + "/causal_track_FTE_detail.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_FTE_pdf_detail/" + URL_Encode(ap) + "/causal_track_FTE_detail.pdf\">pdf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_FTE_csv_detail/" + URL_Encode(ap) + "/causal_track_FTE_detail.csv\">csv</a>");
        body.append("; summary: ");
        body.append("<a href=\"causal_track_FTE_gif_summary/" + URL_Encode(ap) + "/causal_track_FTE_summary.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"causal_track_FTE_emf_summary/" + URL_Encode(ap) + "/causal_track_FTE_summary.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_FTE_pdf_summary/" + URL_Encode(ap) + "/causal_track_FTE_summary.pdf\">pdf</a>");
        body.append("/");
        body.append("<a href=\"causal_track_FTE_csv_summary/" + URL_Encode(ap) + "/causal_track_FTE_summary.csv\">csv</a>");
        body.append("), ");
        body.append("last modification event for this tree (<a href=\"file/" + URL_Encode(n.maximum_event(nme,"FTE"))
            + "\">zip</a>)");

        // The org-chart links come in 2, 3 and 99 levels and in gif, emf and pdf only, the three
        // formats ServOrg's constructor accepts.
        body.append("<br>");
        body.append("Org 2 Lvls (");
        body.append("<a href=\"org_chart_2_gif/" + URL_Encode(ap) + "/org-2.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"org_chart_2_emf/" + URL_Encode(ap) + "/org-2.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"org_chart_2_pdf/" + URL_Encode(ap) + "/org-2.pdf\">pdf</a>");
        body.append("), ");

        body.append("Org 3 Lvls (");
        body.append("<a href=\"org_chart_3_gif/" + URL_Encode(ap) + "/org-3.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"org_chart_3_emf/" + URL_Encode(ap) + "/org-3.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"org_chart_3_pdf/" + URL_Encode(ap) + "/org-3.pdf\">pdf</a>");
        body.append("), ");

        body.append("Org 99 Lvls (");
        body.append("<a href=\"org_chart_99_gif/" + URL_Encode(ap) + "/org-99.gif\">gif</a>");
        body.append("/");
        body.append("<a href=\"org_chart_99_emf/" + URL_Encode(ap) + "/org-99.emf\">emf</a>");
        body.append("/");
        body.append("<a href=\"org_chart_99_pdf/" + URL_Encode(ap) + "/org-99.pdf\">pdf</a>");
        body.append(")");

        body.append("</td>");

        body.append("<td>");
        make_children(n,body);
        body.append("</td>");

        body.append("<td>");
        make_sums(n,body);
        body.append("</td>");

        body.append("</tr>\n");
    }

    /**
     * Consumes ap one name at a time, looking each name up in the current node's children and
     * recursing on the rest. For example, "Top,Sales" looks up "Top", then "Sales" under it, then
     * returns at "".
     */
    Node walk_context(Node my_node, String ap) {
        logger.loglnts("walk_context my_node="+my_node.name);
        logger.loglnts("walk_context ap="+ap);
        if( ap.length()==0 ) {
        }
        else if( ap.startsWith(",") ) {
            my_node = walk_context(my_node,ap.substring(1));
        } 
        else {
            // Here off is either -1 or greater than 0, because a comma in first position was taken
            // by the branch above. With no comma, the whole of ap is the last name.
            int off = ap.indexOf(",");
            String nme = off>0 ? ap.substring(0,off) : ap;
            ap = off>0 ? ap.substring(off+1) : "";
            Node child = my_node.nodes.get(nme);
            if( child!=null ) logger.loglnts("n="+child.name);
            my_node = child!=null ? walk_context(child,ap) : null;
        }
        // the node reached by the comma-separated path, or null if a name on it is unknown
        return my_node;
    }

    public String make_body() {

        // A missing path parameter means the root itself.
        String ap = arg_path==null ? "" : arg_path;

        StringBuffer body = new StringBuffer("");

        body.append("<h3>Current Position in Hierarchy:</h3>\n");
        // The context comes from the request, so it is escaped before being put into the page.
        body.append("context=" + html_escape(ap) + "<br>\n");
        Node my_node = walk_context(root,ap);

        // An unknown path is reported on the page.
        if( my_node==null ) return body.append("node not found.<br>\n").toString();

        logger.loglnts("my_node.name="+my_node.name);
        body.append("current event for this node (<a href=\"file/" + URL_Encode(my_node.current_event)
                + "\">zip</a>)<br>");

        body.append("<hr>\n");


        logger.loglnts("my_node.shortcuts.size()="+my_node.shortcuts.size());
        // Each shortcut adds its stored value to the current path, giving a link that walk_context
        // resolves from root.
        if( my_node.shortcuts.size()>0 ) {

           body.append("<h3>Shortcuts:</h3>\n");
           body.append("<ul>\n");

           Iterator<String> shortcutIt = my_node.shortcuts.keySet().iterator();
	       while( shortcutIt.hasNext() )
	       {
	           String key = shortcutIt.next();
	           String value = (String) my_node.shortcuts.get(key);
               logger.loglnts("["+key+"]="+value);
               body.append("<li><a href=\"totals.html?path=" + URL_Encode((ap + "," + value)) + "\">"+key+"</a></li>\n");
           }

           body.append("</ul>\n");

           body.append("<hr>\n");
       }

       body.append("<h3>Next Level in Hierarchy:</h3>\n");

       // Children are listed in reverse alphabetical order, unlike the ascending lists inside each
       // row.
       List<String> keys = new ArrayList<String>(my_node.nodes.keySet());
       Collections.sort(keys);
       Collections.reverse(keys);
       Iterator<String> it = keys.iterator();
       body.append("<table width=\"100%\" border=\"1\">\n");
       body.append("<tr><th>node</th><th>content</th><th>sums</th></tr>\n");
       while( it.hasNext() ) {
           String nme = it.next();
           Node node = my_node.nodes.get(nme);
           make_node(ap,nme,node,body);
       }
       body.append("</table>\n");

       return body.toString();
    }
}
