/*
 * Lays out an Org node with its children stacked in two vertical columns either side of a spine
 * below the node's box. separate_halves decides once per chart which children go left and which go
 * right, trying every left/right assignment and keeping the one with the smallest estimated area;
 * the result is cached in ll and lr and reused by width(), height() and drawing. Left children use
 * orientation 'r' and right children 'l', so their connectors reach the spine. odd_even makes both
 * halves equally wide so that the spine and box sit in the middle.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class ChartFishbone extends Chart
{

    /**
     * When true, width() doubles the wider half and the box is centred on full_width.
     */
    boolean   odd_even;

    /**
     * Children assigned to the left and right of the spine; null until separate_halves runs, then
     * kept for this chart's lifetime.
     */
    LinkedList  ll = null;
    LinkedList  lr = null;

    public ChartFishbone ( Logger l, Org o, char orientation, String n, Color c, boolean oe )
    {
        super ( l, o, orientation, n, c, 'c' );
        odd_even = oe;
    }

    /**
     * One child with both candidate layouts measured up front: 'r' for the left side and 'l' for
     * the right side. is_left is the side currently being tried and is_left_best is the side last
     * saved.
     */
    public static class entry
    {
        public Org org;
        public Chart l_layout;
        public Chart r_layout;
        public boolean is_left;
        public boolean is_left_best;
        public double lw;
        public double lh;
        public double rw;
        public double rh;

        public String toString()
        {
            return is_left?"t":"f";
        }

        public entry ( Logger l, Org org )
        {
            this.org = org;
            is_left = true;
            is_left_best = true;
            l_layout = org.make_chart ( l, 'r' );
            lw = l_layout.width();
            lh = l_layout.height();
            r_layout = org.make_chart ( l, 'l' );
            rw = r_layout.width();
            rh = r_layout.height();
        }

        double width()
        {
            return is_left?lw:rw;
        }

        double height()
        {
            return is_left?lh:rh;
        }

        Chart chart()
        {
            return is_left?l_layout:r_layout;
        }

        void save()
        {
            is_left_best = is_left;
        }

        void restore()
        {
            is_left = is_left_best;
        }

        /**
         * Acts as one bit of a binary counter: it flips the side and returns true when it moved
         * from left to right (no carry), or false when it wrapped back to left.
         */
        boolean increment()
        {
            is_left = !is_left;
            return !is_left;
        }

    }

    /**
     * Applies one operation to every entry: 1 estimates area, 2 saves sides, 3 steps the counter
     * (returns 0 only when every entry carried), 4 restores sides, and 5 returns 1.0 only if both
     * sides are used.
     */
    double run_op ( Vector v, int op )
    {
        double res = 0, lhgt = 0, rhgt = 0, lmax = 0, rmax = 0;
        for ( int i = 0, j = v.size(); i < j; i++ )
        {
            entry e = (entry) v.get ( i );
            if ( op == 1 )
            {
                double wdt = e.width();
                double hgt = e.height();
                if ( e.is_left )
                {
                    lhgt += hgt;
                    lmax = max ( lmax, wdt );
                }
                else
                {
                    rhgt += hgt;
                    rmax = max ( rmax, wdt );
                }
            }
            else if ( op == 2 )
            {
                e.save();
            }
            else if ( op == 3 )
            {
                if ( e.increment() )
                {
                    i = j;
                    res = -1;
                }
            }
            else if ( op == 4 )
            {
                e.restore();
            }
            else if ( op == 5 )
            {
                if ( e.is_left )
                    lmax = 1;
                else
                    rmax = 1;
            }
        }
        if ( op == 1 )
            res = orientation == 'c' ? max(lmax,rmax) * max (lhgt,rhgt) : sum(lmax,rmax) * max (lhgt,rhgt);
        else if ( op == 5 )
        {
            if ( ( lmax + rmax ) >= 2 )
                res = 1.0;
        }
        return res;
    }

    /**
     * Enumerates all 2^n assignments starting from all-left; with two children the order is LL,
     * RL, LR, RR, and only RL and LR are scored because they use both sides. A strict less-than
     * keeps the first of equal areas.
     */
    void separate_halves()
    {
        if ( ll!=null && lr!=null ) return;
        Vector v = new Vector();
        for ( Iterator i = o.iterator() ; i.hasNext() ; )
        {
            Org chd = (Org)i.next();
            v.add ( new entry ( l, chd ) );
        }
        // With fewer than two children no assignment uses both sides, nothing is saved, and
        // restore keeps the initial all-left choice.
        double best = -1;
        boolean carry = false;
        while ( ! carry )
        {
            double tmp = run_op ( v, 1 );
            double use = run_op ( v, 5 );
            if ( use == 1 )
            {
                if ( best < 0 )
                {
                    best = tmp;
                    run_op ( v, 2 );
                }
                else if ( tmp < best )
                {
                    best = tmp;
                    run_op ( v, 2 );
                }
            }
            if ( run_op ( v, 3 ) == 0 )
                carry = true;
        }
        // The counter ends back at all-left, so the best saved sides must be restored before
        // building the lists.
        run_op ( v, 4 );
        ll = new LinkedList();
        lr = new LinkedList();
        for ( int i = 0, j = v.size(); i < j; i++ )
        {
            entry e = (entry) v.get ( i );
            if ( e.is_left )
                ll.add ( e.org );
            else
                lr.add ( e.org );
        }
    }

    /**
     * Returns -1 for an empty list; callers only call it when the list is non-empty.
     */
    public double max_width ( LinkedList lst, char o )
    {
        double max_width = -1;
        for ( Iterator i = lst.iterator() ; i.hasNext() ; )
        {
            Org chd = (Org)i.next();
            Chart chd_layout = chd.make_chart ( l, o );
            max_width = special_max ( max_width, chd_layout.width() );
        }
        return max_width;
    }

    /**
     * An empty side counts as half a bordered box; e.g. half widths 1.3 and 2.6 give 5.2 when
     * odd_even is set and 3.9 otherwise.
     */
    public double width()
    {
        double res = 0.0;
        double my_box = 1.0 + (2.0 * border);
        separate_halves();
        double lw = (ll.size()==0)?my_box/2.0:max_width ( ll, 'r' );
        double rw = (lr.size()==0)?my_box/2.0:max_width ( lr, 'l' );
        if ( odd_even )
            res = 2.0*max(lw,rw);
        else
            res = lw+rw;
        return res;
    }

    public double sum_height ( LinkedList lst, char o )
    {
        double height = 0;
        for ( Iterator i = lst.iterator() ; i.hasNext() ; )
        {
            Org chd = (Org)i.next();
            Chart chd_layout = chd.make_chart ( l, o );
            double chd_height = chd_layout.height();
            height += chd_height;
        }
        return height;
    }

    /**
     * Stacks the bordered box and one more border above the taller of the two child columns.
     */
    public double height()
    {
        double res = 0.0;           // we default to no height, plus ourself.
        double my_box = 1.0 + (2.0 * border );
        if ( o.size() > 0 )
        {
            separate_halves();
            double lh = sum_height ( ll, 'r' );
            double rh = sum_height ( lr, 'l' );
            double yoff = my_box + border;
            res = yoff + max ( lh, rh );
        }
        else
            res = my_box;
        return res;
    }

    /**
     * Draws left children right-aligned to the spine and right children starting at the spine,
     * each column going down from y + border, then draws the spine from y to the lowest child's
     * connector.
     */
    void draw_my_children ( FreeHep f, double box_width, double box_height, double x, double y, double fontsize )
    {
        double min_y = -1, max_y = -1;

        separate_halves();
        double lw = (ll.size()==0)?0.0:max_width ( ll, 'r' );

        double connector;
        // The spine's x: the middle of the whole width for odd_even, else the right edge of the
        // left column.
        if ( odd_even )
            connector = x+(width()*box_width/2.0);
        else
            connector = x+(lw*box_width);

        // The sort reorders the cached list in place and relies on Org's natural ordering.
        Collections.sort ( ll );
        double xw = lw;
        double yt = y + (border*box_height);
        double xt = connector;
        // Starting min_y at y makes the spine reach up to the parent's drop line, not just to the
        // first child.
        min_y = y;
        max_y = -1;

        for ( Iterator i = ll.iterator() ; i.hasNext() ; )
        {
            Org chd = (Org)i.next();
            Chart chd_layout = chd.make_chart ( l, 'r' );
            double chd_width = chd_layout.width();
            // The child's right edge sits on the spine; its 'r' box returns its middle y, which
            // extends the spine.
            double connector_pos = chd_layout.draw_myself ( f, box_width, box_height, (xt-(chd_width*box_width)), yt, fontsize, connector );
            min_y = special_min ( min_y, connector_pos );
            max_y = special_max ( max_y, connector_pos );
            yt += chd_layout.height() * box_height;
        }

        Collections.sort ( lr );
        xt = connector;
        xw = max_width ( lr, 'l' );
        yt = y + (border*box_height);
        for ( Iterator i = lr.iterator() ; i.hasNext() ; )
        {
            Org chd = (Org)i.next();
            Chart chd_layout = chd.make_chart ( l, 'l' );
            double chd_width = chd_layout.width();
            double connector_pos = chd_layout.draw_myself ( f, box_width, box_height, xt, yt, fontsize, connector );
            min_y = special_min ( min_y, connector_pos );
            max_y = special_max ( max_y, connector_pos );
            yt += chd_layout.height() * box_height;
        }

        if ( o.size() > 0 )
        {
            f.width ( o.line_width );
            f.line( (int) connector, (int) min_y, (int) connector, (int) max_y);
        }

    }

    /**
     * Places the box over the spine, draws it, adds a short drop line below it when there are
     * children, then draws the children one bordered box below y.
     */
    public double draw_myself_int ( FreeHep f, double box_width, double box_height, double x, double y, double full_width, double full_height, double fontsize, double connector )
    {
        separate_halves();
        double my_width = (1.0)*box_width;
        double lw = (ll.size()==0)?0.0:max_width ( ll, 'r' );
        double center;
        if ( odd_even )
            center = full_width/2.0;
        else
            center = (lw*box_width);

        // draw our box
        connector = draw_my_box ( f, box_width, box_height, x+center-(my_width/2.0), y+(border*box_height), fontsize, connector );

        // draw our connector line(s).
        if ( o.size() > 0 )
        {
            double x1,x2,y1,y2,y3;
            x1 = x + (lw*box_width);
            x2 = x + center;
            y1 = y + ((1.0+(1.0*border))*box_height);
            y2 = y + ((1.0+(2.0*border))*box_height);
            y3 = y + ((1.0+(3.0*border))*box_height);
            f.width ( o.line_width );
            // Vertical line from the bottom of the box (1 + border) down to the top of the
            // children's area (1 + 2*border), in box heights.
            f.line(  (int)x2, (int)y2, (int)x2, (int)y1 );
        }

        draw_my_children ( f, box_width, box_height, x, y+(2*border+1.0)*box_height, fontsize );

        return connector;
    }
}
