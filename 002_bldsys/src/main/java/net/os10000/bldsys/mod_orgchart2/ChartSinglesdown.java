/*
 * Lays out a node's children in two groups. Children that have subordinates go side by side in a
 * row, and childless ones are stacked in a column along a vertical connector. find_singles splits
 * the children once into ls and lr and caches them; width, height and drawing all call it first.
 * draw_myself_int draws the box and a stem, then draw_my_children draws the row, then the column,
 * then the joining lines. Orientation 'r' mirrors this: lr is reversed and the column moves to the
 * right end.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartSinglesdown extends Chart {
  /**
   * Childless children; stays null until find_singles runs.
   */
  LinkedList ls = null ;
  /**
   * Children that have their own children; stays null until find_singles runs.
   */
  LinkedList lr = null ;

  public ChartSinglesdown(Logger ll, Org oo, char or) {
    super(ll,oo,or,"Singlesdown",Color.blue, 'l') ; }

  void find_singles() {
    // The lists are built only once, so later changes to o are not seen.
    if (ls==null || lr==null) {
      ls = new LinkedList() ;
      lr = new LinkedList() ;
      for (Iterator i = o.iterator(); i.hasNext();) {
        Org chd = (Org)i.next() ;
        if (chd.size()==0) { ls.add(chd) ; }
        else               { lr.add(chd) ; }
      }
    }
  }

  public double width() {
    double res    = 0.0 ;
    double my_box = (1.0+2*border) ;

    find_singles() ;
    if (o.size() > 0) {
      for (Iterator i = lr.iterator(); i.hasNext();) {
        Org chd = (Org)i.next() ;
        Chart chd2 = chd.make_chart(l, 'c') ;
        res += chd2.width() ;
      }
      // Example: lr widths 2.4 and 1.2 with border 0.1 give 3.6 + 0.1 + 1.0 + 0.2 = 4.9, and 5.5
      // when orientation is not 'c'.
      res += border + 1.0 + 2.0 * border;       // up,right,down borders + stem on right
      if (orientation != 'c')  { res += my_box / 2.0 ; } 
    } else { res = my_box ; }
    return res ;
  }

  public double height() {
    double res    = 0.0 ;
    double my_box = (1.0+2*border) ;

    find_singles() ;
    for (Iterator i = lr.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      Chart chd2 = chd.make_chart(l, 'c') ;
      res = max(res, chd2.height()) ;
    }
    int sz = ls.size() ;
    if (sz > 0) {
      // The column holds sz boxes plus one box; three singles with border 0.1 need 4 × 1.2 = 4.8.
      double s_height = ((sz+1) * (1.0 + 2*border)) ;
      res = max(res, s_height) ;
    }
    // Adds the node's own box row above the children.
    res += my_box ;
    return res ;
  }

  // children with subordinates side by side, childless ones stacked vertically
  void draw_my_children(FreeHep f, double box_width, double box_height,
                        double x, double y, double fontsize) {
    find_singles() ;
    double tmp_x ;
    double tmp_y ;
    double min_x = -1.0 ;
    double max_x = -1.0 ;
    double min_y = -1.0 ;
    double max_y = -1.0 ;
    Chart  chd ;

    double connector = y ;
    double total_width = width() * box_width ;

    // For 'l' and 'c', the row starts one bordered slot to the right, which leaves x free for the
    // singles column.
    double xt = x + (1.0+2*border) * box_width ;
    // Sorting before the optional reverse matters because lr persists between draws; otherwise
    // each 'r' draw would flip the order again.
    Collections.sort(lr) ;
    if (orientation == 'r') { Collections.reverse(lr) ;
                              xt = x ; }
    for (Iterator i = lr.iterator(); i.hasNext();) {
      Org chd2 = (Org)i.next() ;
      chd      = chd2.make_chart(l, 'c') ;
      tmp_x    = chd.draw_myself(f, box_width, box_height, xt, y, fontsize, connector) ; 
      min_x    = special_min(min_x, tmp_x) ;
      max_x    = special_max(max_x, tmp_x) ;
      xt      += box_width * chd.width() ;
    }

    // Here connector is the x of the vertical line for the singles: for 'r' it is the centre of
    // the last bordered slot, otherwise it is x.
    if (orientation == 'r') { connector = x + width()*box_width - (1.0+2*border) * box_width / 2.0 ;
                              if (lr.size() > 0) { max_x = special_max(max_x, connector) ; }
                              xt        = connector - 1.0*(1.0+2*border) * box_width ; }
    else                    { connector = x ;
                              if (lr.size() > 0) { min_x = special_min(min_x, connector) ; }
                              xt        = connector ; }
    min_y = special_min(min_y, y) ;
    max_y = special_max(max_y, y) ;

    double yt = y + (1.0+2*border) * box_height ;
    for (Iterator i = ls.iterator(); i.hasNext();) {
      // Singles are drawn as 'l' or 'r' charts so that their boxes sit beside the vertical line.
      char cor = (orientation == 'r') ? 'r' : 'l' ;
      Org chd2 = (Org)i.next() ;
      chd      = chd2.make_chart(l, cor) ;
      tmp_y    = chd.draw_myself(f, box_width, box_height, xt, yt, fontsize, connector) ;
      min_y    = special_min(min_y, tmp_y) ;
      max_y    = special_max(max_y, tmp_y) ;
      yt      += box_height * chd.height() ;
    }
    double pnt_x = 0.0 ;
    max_x = special_max(max_x, connector) ;
    min_x = special_min(min_x, connector) ;
    // pnt_x is added to the span so the horizontal line also reaches under the node's stem.
    if (orientation == 'l') { pnt_x = x ; }
    if (orientation == 'c') { pnt_x = x + total_width / 2.0 ; }
    if (orientation == 'r') { pnt_x = x + total_width - (1.0+2*border)*box_width / 2.0 ; }
    max_x = special_max(max_x, pnt_x) ;
    min_x = special_min(min_x, pnt_x) ;

    if (o .size() > 0)   { f.width(Org.line_width) ;
                           // The horizontal line runs along min_y, the top of the children. The
                           // vertical line joins the singles' connector points.
                           f.line((int)min_x, (int)min_y, (int)max_x, (int)min_y) ; }
    if (ls.size() > 0)   { f.width(Org.line_width) ;
                           f.line((int)connector, (int)min_y, (int)connector, (int)max_y) ; }
  }

  public double draw_myself_int(FreeHep f, double box_width, double box_height,
                            double x, double y, double full_width, double full_height,
                            double fontsize, double connector) {
    double xoff ;
    switch (orientation) {
      // Centres the box itself in full_width, with no border offset.
      case 'c' : xoff = full_width / 2.0 - (box_width / 2.0) ;
                 break ;
      case 'l' : xoff = border * box_width ;
                 break ;
      case 'r' : xoff = full_width - (1.0+ border) * box_width ;
                 break ;
      default  : xoff = 0.0 ;
                 break ;
    }
    connector = draw_my_box(f, box_width, box_height,
                            x+xoff, y + border * box_height, fontsize, connector) ;
    double tmp_x = x + xoff + (box_width / 2.0) ;
    double tmp_y = y + (1.0+border) * box_height ;
    double chd_y = y + (1.0+2*border) * box_height ;

    // The stem runs from the bottom of the box down to the children's row at chd_y.
    if (o.size() > 0) { f.width(Org.line_width) ;
                        f.line((int)tmp_x, (int)tmp_y, (int)tmp_x, (int)chd_y) ; }

    double my_box = (1.0+2*border) * box_width ;
    double cxoff ;
    switch (orientation) {
      case 'c' : cxoff = 0.0 ;
                 break ;
      // This shift puts the singles column under the box centre. With border 0.1 and box_width 20,
      // both are at x + 12.
      case 'l' : cxoff = my_box / 2.0 ;
                 break ;
      case 'r' : cxoff = 0.0 ;
                 break ;
      default  : cxoff = 0.0 ;
                 break ;
    }

    draw_my_children(f, box_width, box_height, x+cxoff, chd_y, fontsize) ;
    return connector ;
  }
}
