/*
 * Lays out a node as a "key" chart: the node's box sits in one horizontal row with its children,
 * and each child is drawn as a centred chart. width adds one bordered box to the summed child
 * widths. height is the larger of one box and half a box plus the tallest child. draw_myself_int
 * positions the box by orientation and then hands off to a left, right or split child layout. Each
 * layout draws a horizontal connector through the connector points the children return. For 'c',
 * perform_split has to run before children_both, because it fills ll, lr and left_width.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartKey extends Chart {
  /**
   * Children placed left of the node box after perform_split, reversed so that the first sorted
   * child sits nearest the box.
   */
  LinkedList ll   ;
  /**
   * Children placed right of the node box after perform_split.
   */
  LinkedList lr   ;
  /**
   * Summed width, in box units, of the charts in ll; it fixes the x of the node box in the split
   * layout.
   */
  double     left_width ;

  public ChartKey(Logger ll, Org oo, char or) { super(ll,oo,or, "Key",Color.yellow, 'l') ; }

  public double width() {
    // Example: with border 0.1 and two children of width 1.2, the result is 1.2 + 1.2 + 1.2 = 3.6.
    double res = 1.0 + 2.0*border ;
    for (Iterator i = o.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      Chart chd2 = chd.make_chart(l, 'c') ;
      res += chd2.width() ;
    }
    return res ;
  }

  public double height() {
    double res = 1.0 + 2.0*border ;
    for (Iterator i = o.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      Chart chd2 = chd.make_chart(l, 'c') ;
      // The half-box offset puts children at box mid-height. With border 0.1 and a child of height
      // 1.2, the result is max(0.6 + 1.2, 1.2) = 1.8.
      res = max(0.5+border + chd2.height(), res) ;
    }
    return res ;
  }

  void children_right(FreeHep f, double box_width, double box_height,
                     double x, double y, double fontsize) {
    double xoff = x ;
    // The node box takes the last bordered slot, so the connector starts at the left edge of that
    // slot. The children fill the row from x.
    double min_x = x + (width()-1.0-2*border) * box_width ;
    double max_x = min_x ;
    double tmp ;

    double connector = y ;
    for (Iterator i = o.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      Chart cht = chd.make_chart(l, 'c') ;
      // The return value is the child's connector x, which widens the span of the connector line.
      tmp    = cht.draw_myself(f, box_width, box_height, xoff, y, fontsize, connector) ; 
      xoff  += cht.width() * box_width ;
      min_x  = special_min(min_x, tmp) ;
      max_x  = special_max(max_x, tmp) ;
    }
    if (o.size() > 0) { f.width(Org.line_width);
                        f.line((int)min_x, (int)connector, (int)max_x, (int)connector) ; }
  }

  void children_left(FreeHep f, double box_width, double box_height,
                     double x, double y, double fontsize) {
    double xoff = x ;
    // Because of the 0.0 factor, the second term adds nothing, so the line starts one border to
    // the left of x.
    double min_x = xoff - border*box_width + 0.0 * (1.0+2*border) * box_width / 2.0 ;
    double max_x = min_x ;
    double tmp ;

    double connector = y ;
    for (Iterator i = o.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      Chart cht = chd.make_chart(l, 'c') ;
      tmp    = cht.draw_myself(f, box_width, box_height, xoff, y, fontsize, connector) ; 
      xoff  += cht.width() * box_width ;
      min_x  = special_min(min_x, tmp) ;
      max_x  = special_max(max_x, tmp) ;
    }
    if (o.size() > 0) { f.width(Org.line_width);
                        f.line((int)min_x, (int)connector, (int)max_x, (int)connector) ; }
  }

  void perform_split() {
    ll = new LinkedList() ;
    lr = new LinkedList() ;

    // Sorts o in place using the natural ordering of Org, so the parent's child order changes as
    // well.
    Collections.sort(o) ;
    // alternate children between the left and the right list
    for (Iterator i = o.iterator(); i.hasNext();) {
      Org tmp ;
      boolean loop = true ;
      // The while loop empties the iterator, so the outer for loop runs only once. Sorted children
      // A..E are dealt as ll = A,C,E and lr = B,D.
      while (loop) {
        loop = false ;
        if (i.hasNext()) { tmp = (Org)i.next() ;
                           ll.add(tmp) ;
                           loop = true ; }
        if (i.hasNext()) { tmp = (Org)i.next() ;
                           lr.add(tmp) ;
                           loop = true ; }
      }
    }
    Collections.reverse(ll) ;
    // Reset before summing so that repeated draws do not accumulate.
    left_width = 0 ;
    for (Iterator i = ll.iterator(); i.hasNext();) {
      Org tmp = (Org)i.next() ;
      Chart tmp2 = tmp.make_chart(l,'c') ;
      left_width += tmp2.width() ;
    }
  }

  void children_both(FreeHep f, double box_width, double box_height,
                     double x, double y, double fontsize) {
    Org   tmp ;
    Chart cht ;
    double xoff = x ;
    // This is the left edge of the node box; the connector span starts here.
    double min_x = x + (left_width+border) * box_width ;
    double max_x = min_x ;
    double tmp2 ;

    double connector = y + 0.0 * (1.0+2*border) * box_height / 2.0 ;
    for (Iterator i = ll.iterator(); i.hasNext();) {
      tmp    = (Org)i.next() ;
      cht    = tmp.make_chart(l, 'c') ;
      tmp2   = cht.draw_myself(f, box_width, box_height, xoff, y, fontsize, connector) ; 
      min_x  = special_min(min_x, tmp2) ;
      max_x  = special_max(max_x, tmp2) ;
      xoff  += cht.width() * box_width ;
    }
    // Skips one bordered slot, which is reserved for the node box between the two child groups.
    xoff += (1.0+2*border) * box_width ;
    for (Iterator i = lr.iterator(); i.hasNext();) {
      tmp    = (Org)i.next() ;
      cht    = tmp.make_chart(l, 'c') ;
      tmp2   = cht.draw_myself(f, box_width, box_height, xoff, y, fontsize, connector) ; 
      min_x  = special_min(min_x, tmp2) ;
      max_x  = special_max(max_x, tmp2) ;
      xoff  += cht.width() * box_width ;
    }
    // The left line ends at the box's left edge and the right line starts one box_width later, so
    // neither line crosses the box.
    double box_l = x + (left_width+border) * box_width ;
    if (ll.size() > 0) { f.width(Org.line_width);
                         f.line((int)min_x, (int)connector, (int)box_l, (int)connector) ; }
    double box_r = box_l + 1.0 * box_width ;
    if (lr.size() > 0) { f.width(Org.line_width);
                         f.line((int)box_r, (int)connector, (int)max_x, (int)connector) ; }
  }

  void draw_my_children(FreeHep f, double box_width, double box_height,
                        double x, double y, double fontsize) {
    // Any orientation other than 'l' or 'r', including 'c', uses the split layout.
    switch (orientation) {
      case 'l' : children_left (f, box_width, box_height, x, y, fontsize) ;
                 break ;
      case 'r' : children_right(f, box_width, box_height, x, y, fontsize) ;
                 break ;
      default  : children_both (f, box_width, box_height, x, y, fontsize) ;
                 break ;
    }
  }

  public double draw_myself_int(FreeHep f, double box_width, double box_height,
                            double x, double y, double full_width, double full_height,
                            double fontsize, double connector) {
    double pxoff ;
    double cxoff ;
    switch (orientation) {
      // The split is redone on every draw and must happen before pxoff reads left_width.
      case 'c' : perform_split() ;
                 pxoff = (left_width+border) * box_width ;
                 break ;
      case 'l' : pxoff = border * box_width ;
                 break ;
      case 'r' : pxoff = width() * box_width - (1.0+2*border) * box_width ;
                 break ;
      default  : pxoff = 0.0 ;
                 break ;
    }
    // The connector that draw_my_box returns becomes this chart's result for the parent.
    connector = draw_my_box(f, box_width, box_height,
                            x+pxoff, y + border * box_height, fontsize, connector) ;
    switch (orientation) {
      case 'c' : cxoff = 0.0 ;
                 break ;
      // For 'l', the children start just right of the node's bordered slot.
      case 'l' : cxoff = (1.0+2*border) * box_width ;
                 break ;
      case 'r' : cxoff = 0.0 ;
                 break ;
      default  : cxoff = 0.0 ;
                 break ;
    }

    // Children sit half a bordered box below y, on the same row as the box; with border 0.1 and
    // box_height 20 that is y + 12.
    draw_my_children(f, box_width, box_height,
                     x+cxoff, y + (2*border+1) * box_height / 2.0, fontsize) ;
    return connector ;
  }
}
