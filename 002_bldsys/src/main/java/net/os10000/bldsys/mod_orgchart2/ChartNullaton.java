/*
 * Draws a node as a single bordered box with no children, one bordered box wide and tall. Only the
 * box's horizontal placement depends on orientation. The connector from draw_my_box is returned
 * unchanged.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartNullaton extends Chart {
  public ChartNullaton(Logger ll, Org oo, char or) { super(ll,oo,or,"Nullaton",Color.cyan, 'l') ; }

  public double width() { return 1.0 + 2.0*border ; }
  public double height(){ return 1.0 + 2.0*border ; }

  public double draw_myself_int(FreeHep f, double box_width, double box_height,
                            double x, double y, double full_width, double full_height,
                            double fontsize, double connector) {
    double pxoff ;
    switch (orientation) {
      // Centres the bordered slot in full_width and then steps in by one border. With full_width
      // 100, box_width 20 and border 0.1 this gives 2 + 50 − 12 = 40.
      case 'c' : pxoff = border * box_width + full_width / 2.0
                                            - (1.0+2*border) * box_width / 2.0 ;
                 break ;
      case 'l' : pxoff = border * box_width ;
                 break ;
      case 'r' : pxoff = full_width - (1.0+ border) * box_width ;
                 break ;
      default  : pxoff = 0.0 ;
                 break ;
    }
    connector = draw_my_box(f, box_width, box_height,
                            x+pxoff, y + border * box_height, fontsize, connector) ;
    return connector ;
  }
}
