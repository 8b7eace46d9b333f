/*
 * Lays out a node's children in two staggered rows. The upper row holds small children and the
 * lower row holds larger subtrees. Children are placed alternately from upper and lower, and each
 * one overlaps the previous by half a bordered box. separate_levels builds both lists once, and
 * width, height and draw_my_children all rely on it. draw_myself_int centres the node box, draws a
 * stem, then draws the children and one horizontal connector.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartTwolevels extends Chart {
  /**
   * Children counting at most one box; filled by separate_levels.
   */
  LinkedList upper = null ;
  /**
   * Larger children, ordered by separate_levels so that small-width ones sit between big ones.
   */
  LinkedList lower = null ;

  public ChartTwolevels(Logger ll, Org oo, char or) { super(ll,oo,or,"Twolevels",Color.orange, 'c') ; }

  void separate_levels() {
    if (upper == null) {
      upper = new LinkedList() ;
      lower = new LinkedList() ;
      for (Iterator i = o.iterator(); i.hasNext();) {
        Org chd = (Org)i.next() ;
        int cnt = chd.count_boxes(0) ;
        if (cnt > 1) { lower.add(chd) ; }
        else         { upper.add(chd) ; }
      }
      // level out upper and lower (roughly)
      while (upper.size() > lower.size()+1) { lower.add((Org)upper.remove(0)) ; }
      // separate lower into small width and big width
      LinkedList big = new LinkedList() ;
      LinkedList sml = new LinkedList() ;
      double box = (1.0+2.0*border) ;
      for (Iterator i = lower.iterator(); i.hasNext();) {
        Org chd = (Org)i.next() ;
        double wdt = chd.make_chart(l,'c').width() ;
        if (wdt > box) { big.add(chd) ; }
        else           { sml.add(chd) ; }
      }
      // take half of big to rebuild lower
      lower = new LinkedList() ;
      // Moves the first half of big, rounded down, to the front. With five big children, 2 go
      // first, then all sml, then the other 3.
      while (big.size()/2 > lower.size()) { lower.add((Org)big.remove(0)) ; }
      lower.addAll(sml) ;
      lower.addAll(big) ;
    }
  }

  public boolean discourage() { return ( (o.size() < 5) ? true : false ) ; }

  public double width() {
    double res    = 0.0 ;
    double my_box = (1.0+2*border) ;
    separate_levels() ;
    boolean first = true ;
    boolean lower_was_last = true ;
    for(Iterator ui = upper.iterator(),
                 li = lower.iterator(); ui.hasNext() || li.hasNext() ; ) {
      // The first upper slot is skipped unless upper exceeds lower by more than two, so the row
      // normally starts with a lower chart.
      if (!first || upper.size()>(lower.size()+2) ) {
        if (ui.hasNext()) { ui.next() ;
                            double wdt = my_box ;
                            res += wdt ;      
                            // Each placed chart gives back half a box because neighbours overlap;
                            // an empty slot adds half a box instead.
                            res -= (my_box / 2.0) ;     // overdone
                            lower_was_last = false ; }
        else              { res += my_box / 2.0 ; } }   // back to lower
      first = false ;
      if (li.hasNext()) { Org  chd = (Org)li.next() ;
                          Chart cht = chd.make_chart(l, 'c') ;
                          double wdt = cht.width() ;
                          res += wdt ;
                          res -= (my_box / 2.0) ;     // overdone
                          lower_was_last = true ; }
      else              { res += my_box / 2.0 ; }                   // back to upper
    }
    // Example: with border 0.1 (box 1.2), one upper child and two lower charts of width 2.4: 1.8,
    // then 0.6 and 1.8 bring it to 4.2, and the trailing half box gives 4.8.
    if (lower_was_last) res += my_box / 2.0 ;
    return res ;
  }

  // just draw a 2 or 3 level chart as :
  //                             two rows with gap
  //     nnn +----+
  //         v
  // zz +----+    +-------+
  //    v                  v

  public double height() {
    double my_box   = (1.0+2*border) ;
    double max_upr = 0.0 ;
    double max_lwr = 0.0 ;
    separate_levels() ;
    if (upper.size() > 0) { max_upr = my_box ; }
    for (Iterator i = lower.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      double tmp = chd.make_chart(l, 'c').height() ;
      max_lwr = max(max_lwr, tmp) ;
    }

    // Height is the node's own box, plus one upper row if any, plus the tallest lower chart.
    return my_box + max_upr + max_lwr ;
  }

  void draw_my_children(FreeHep f, double box_width, double box_height,
                        double x, double y, double fontsize) {
    separate_levels() ;
    double tmp ;
    double my_width = width() ;
    double connector = y ;
    // Both ends start at the chart's middle, under the node's stem, so the connector always
    // reaches it.
    double min_x = x + my_width * box_width / 2.0 ;
    double max_x = x + my_width * box_width / 2.0 ;

    double xoff = x ;
    // Because of the 0.0 factor both rows start at y; lower moves down one bordered box only when
    // upper is non-empty.
    double uoff = y + 0.0 * border * box_height ;
    double loff = y + 0.0 * border * box_height ;
    Chart  cht ;

    Iterator ui = upper.iterator() ;
    Iterator li = lower.iterator() ;
    if (upper.size() > 0) { loff += (1.0+2*border) * box_height ; }

    boolean first = true ;
    // The same interleaving and half-box steps as width() keep the drawn positions matching the
    // computed width.
    while (ui.hasNext() || li.hasNext()) {
      if (!first || upper.size()>(lower.size()+2) ) {
        if (ui.hasNext()) { Org  chd2 = (Org)ui.next() ;
                            cht = chd2.make_chart(l, 'c') ;
                            tmp   = cht.draw_myself(f, box_width, box_height, xoff, uoff, fontsize, connector) ;
                            min_x = min(min_x, tmp) ;
                            max_x = max(max_x, tmp) ;
                            xoff += cht.width() * box_width ;
                            xoff -= (1.0+2*border) * box_width / 2.0 ; }
        else              { xoff += (1.0+2*border) * box_width / 2.0 ; } }
      first = false ;
      if (li.hasNext()) { Org chd2 = (Org)li.next() ;
                          cht = chd2.make_chart(l, 'c') ;
                          tmp   = cht.draw_myself(f, box_width, box_height, xoff, loff, fontsize, connector) ;
                          min_x = min(min_x, tmp) ;
                          max_x = max(max_x, tmp) ;
                          xoff += cht.width() * box_width ;
                          xoff -= (1.0+2*border) * box_width / 2.0 ; }
      else              { xoff += (1.0+2*border) * box_width / 2.0 ; }
    }
    f.width(Org.line_width) ;
    // The connector is drawn even when there are no children.
    f.line((int)min_x, (int)connector, (int)max_x, (int)connector) ;
  }

  public double draw_myself_int(FreeHep f, double box_width, double box_height,
                            double x, double y, double full_width, double full_height,
                            double fontsize, double connector) {
    double xoff ;
    // Centres the box in full_width, with no border offset.
    xoff = full_width / 2.0 - (box_width / 2.0) ;
    connector = draw_my_box(f, box_width, box_height,
                            x+xoff, y + border * box_height, fontsize, connector) ;
    double tmp_x = x + xoff + (box_width / 2.0) ;
    double tmp_y = y + (1.0+border) * box_height ;
    double chd_y = y + (1.0+2*border) * box_height ;
    if (o.size() > 0) { f.width(Org.line_width) ;
                        f.line((int)tmp_x, (int)tmp_y, (int)tmp_x, (int)chd_y) ; }
    draw_my_children(f, box_width, box_height, x, chd_y, fontsize) ;
    return connector ;
  }
}
