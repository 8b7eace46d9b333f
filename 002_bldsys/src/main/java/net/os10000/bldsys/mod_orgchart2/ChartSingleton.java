/*
 * Draws a node box centred above its children, with a stem from the box down to a horizontal line.
 * Each child is drawn as a centred chart, advancing x by its width. The line spans the connector
 * points the children return. width takes the largest of one bordered box and each child's width.
 * height adds one box to the tallest child.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.util.Iterator;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartSingleton extends Chart {
  public ChartSingleton(Logger ll, Org oo, char or) { super(ll,oo,or,"Singleton",Color.red, 'c') ; }

  public double width() {
    double res = (1.0+2*border) ;
    if (o.size() > 0) {
      for (Iterator i = o.iterator(); i.hasNext();) {
        Org chd = (Org)i.next() ;
        Chart chd2 = chd.make_chart(l, 'c') ;
        double tmp = chd2.width() ;
        if (tmp > res) { res = tmp ; }
      }
    }
    return res ;
  }

  public double height() {
    double res    = 0.0 ;
    double my_box = (1.0+2*border) ;
    if (o.size() > 0) {
      for (Iterator i = o.iterator(); i.hasNext();) {
        Org chd = (Org)i.next() ;
        Chart chd2 = chd.make_chart(l, 'c') ;
        double tmp = my_box + chd2.height() ;
        if (tmp > res) { res = tmp ; }
      }
    }
    return res ;
  }

  // children side by side, joined by a horizontal connector line
  void draw_my_children(FreeHep f, double box_width, double box_height,
                        double x, double y, double fontsize) {
    double tmp ;
    double connector = y ;
    double min_x = -1.0 ;
    double max_x = -1.0 ;

    // For 'l', the line is stretched back to the centre of the first bordered slot.
    if (orientation == 'l') { min_x = special_min(min_x, x + (1.0+2*border) * box_width / 2.0) ; }

    for (Iterator i = o.iterator(); i.hasNext();) {
      Org chd = (Org)i.next() ;
      Chart chd2 = chd.make_chart(l, 'c') ;
      // x is the parameter itself and moves right after each child.
      tmp   = chd2.draw_myself(f, box_width, box_height, x, y, fontsize, connector) ; 
      min_x = special_min(min_x, tmp) ;
      max_x = special_max(max_x, tmp) ;
      x    += chd2.width() * box_width ;
    }
    // For 'r', x now lies past the last child, so the line reaches the centre of the last bordered
    // slot.
    if (orientation == 'r') { max_x = special_max(max_x, x - (1.0+2*border) * box_width / 2.0) ; }
    if (o.size() > 0) { f.line((int)min_x, (int)connector, (int)max_x, (int)connector) ; }
  }

  public double draw_myself_int(FreeHep f, double box_width, double box_height,
                            double x, double y, double full_width, double full_height,
                            double fontsize, double connector) {
    double xoff ;
    // Centres the box in full_width, with no border offset.
    xoff = full_width / 2.0 - box_width / 2.0 ;
    connector = draw_my_box(f, box_width, box_height,
                            x+xoff, y + border * box_height, fontsize, connector) ;
    double tmp_x = x + xoff + (box_width / 2.0) ;
    double tmp_y = y + (1.0+border) * box_height ;
    double chd_y = y + (1.0+2*border) * box_height ;
    // A stem is drawn only when children exist, from the box bottom to the children's row.
    if (o.size() > 0) { f.line((int)tmp_x, (int)tmp_y, (int)tmp_x, (int)chd_y) ; }
    draw_my_children(f, box_width, box_height, x, chd_y, fontsize) ;
    return connector ;
  }
}
