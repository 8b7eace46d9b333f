/*
 * Lays out an Org tree as a conventional top-down chart: each node's box sits above a horizontal
 * bar from which its children hang side by side. width() sums the children's widths and height()
 * adds one bordered box to the tallest child, recursing through make_chart with orientation 'c'.
 * draw_myself_int places the box according to orientation, draws a drop line, then
 * draw_my_children draws each child left to right and joins their connector points with one bar.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.util.Iterator;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartClassic extends Chart
{

    public ChartClassic ( Logger l, Org o, char orientation )
    {
        super ( l, o, orientation, "Classic", Color.green, 'c' );
    }

    /**
     * A leaf takes one bordered box; otherwise the node is as wide as its children side by side,
     * e.g. two leaves give 1.3 + 1.3 = 2.6 with border 0.15.
     */
    public double width()
    {
        double res = 0.0;
        double my_box = 1.0 + (2.0 * border);
        if ( o.size() > 0 )
        {
            for ( Iterator i = o.iterator() ; i.hasNext() ; )
            {
                Org chd = (Org) i.next();
                Chart chd_layout = chd.make_chart ( l, 'c' );
                res += chd_layout.width();
            }
        }
        else
            res = my_box;
        return res;
    }

    /**
     * The parent's bordered box is stacked above the tallest child, e.g. a node over leaves is 1.3
     * + 1.3 = 2.6 units high.
     */
    public double height()
    {
        double res = 0.0;           // we default to no height, plus ourself.
        double my_box = 1.0 + (2.0 * border );
        if ( o.size() > 0 )
        {
            for ( Iterator i = o.iterator() ; i.hasNext() ; )
            {
                Org chd = (Org) i.next();
                Chart chd_layout = chd.make_chart ( l, 'c' );
                double tmp = my_box + chd_layout.height();
                res = tmp>res?tmp:res;
            }
        }
        else
            res = my_box;
        return res;
    }

    /**
     * Draws the children left to right from x, each hanging from y, and then draws the horizontal
     * bar spanning their returned centre x values.
     */
    void draw_my_children ( FreeHep f, double box_width, double box_height, double x, double y, double fontsize, double centerconnect )
    {
        // Each child gets the bar's y as its connector, so its 'c' box draws a vertical line up
        // from its top to the bar.
        double connector = y;
        // calculate min & max widths.
        double min_x = -1, max_x = -1;
        for ( Iterator i = o.iterator() ; i.hasNext() ; )
        {
            Org chd = (Org) i.next();
            Chart chd_layout = chd.make_chart ( l, 'c' );
            double tmp = chd_layout.draw_myself ( f, box_width, box_height, x, y, fontsize, connector );
            min_x = special_min ( min_x, tmp );
            max_x = special_max ( max_x, tmp );
            // Advances x by the child's full pixel width, so siblings never overlap.
            x += chd_layout.width() * box_width;
        }
        // Stretches the bar to reach the parent's drop line; for 'r' that lies half a bordered box
        // in from the right edge.
        switch ( orientation )
        {
            case 'c':
                min_x = min ( min_x, centerconnect );
                max_x = max ( max_x, centerconnect );
                break;

            case 'l':
                min_x = special_min ( min_x, centerconnect );
                break;

            case 'r':
                max_x = special_max ( max_x, x - ((1.0 + (2.0 * border) )*box_width/2.0 ) );
                break;
        }
        if ( o.size() > 0 )
        {
            f.width ( o.line_width );
            f.line ( (int)min_x, (int)connector, (int)max_x, (int)connector );
        }
    }

    /**
     * Places this box within full_width by orientation, draws it and, if there are children, a
     * drop line to the children's row, then draws the children.
     */
    public double draw_myself_int ( FreeHep f, double box_width, double box_height, double x, double y, double full_width, double full_height, double fontsize, double connector )
    {
        double xoff = 0.0;
        switch ( orientation )
        {
            case 'c':
                // 'c' centres the box, 'l' keeps a border from the left edge, and 'r' keeps a
                // border from the right edge.
                xoff = full_width / 2.0 - box_width / 2.0;
                break;

            case 'l':
                xoff = border * box_width;
                break;

            case 'r':
                xoff = full_width - (1.0+border)*box_width;
                break;
        }

        // draw our box
        connector = draw_my_box ( f, box_width, box_height, x + xoff, y + (border*box_height), fontsize, connector );

        // draw our connector line.
        double tmp_x = x + xoff + box_width/2.0d;
        // The drop line runs from the bottom of the box (1 + border) to the children's row (1 +
        // 2*border), both in box heights below y.
        double tmp_y = y + ((1.0+border)*box_height);
        double chd_y = y + ((1.0+(2.0 * border))*box_height);
        if ( o.size() > 0 )
        {
            f.width ( o.line_width );
            f.line ( (int)tmp_x, (int)tmp_y, (int)tmp_x, (int)chd_y );
        }

        // draw the next layer down.
        double centerconnect = tmp_x;
        draw_my_children ( f, box_width, box_height, x, chd_y, fontsize, centerconnect );

        return connector;
    }
}
