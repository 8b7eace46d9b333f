/*
 * Abstract base for org-chart layouts: each subclass measures an Org subtree in box units through
 * width() and height(), and renders it through draw_myself_int. draw_myself turns those unit
 * counts into pixel sizes, optionally paints debug overlays, then delegates to the subclass.
 * Subclasses call draw_my_box to paint the node's own box, labels, FTE corners and the line back
 * to its parent, and return the coordinate it gives back so the parent can join its children's
 * lines. Margin size and debug flags are static and are re-read on every construction.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public abstract class Chart
{

    static DecimalFormat df = new DecimalFormat ( "0.0" );
    /**
     * Margin as a fraction of a box on each side, so a bare box occupies 1 + 2*border units (1.3
     * with the default 0.15); static, so all charts share the last value read.
     */
    static double border = 0.15;
    /**
     * Debug flags are shared by all charts: colour fills each chart's area, and layout prints its
     * layout name and orientation.
     */
    static boolean debug = false;
    static boolean debug_layout = false;

    Org o;
    Logger l;
    Color mycolor;
    String layout;
    char preferred_orientation;
    char orientation;

    /**
     * An orientation of ' ' means "use the subclass's preferred one"; the three statics are
     * overwritten from Properties each time any chart is built.
     */
    public Chart
            (
                    Logger         l,
                    Org            o,
                    char           orientation,
                    String         layout,
                    Color          mycolor,
                    char           preferred_orientation
            )
    {
        this.layout = layout;
        this.mycolor = mycolor;
        this.l = l;
        this.o = o;
        this.preferred_orientation = preferred_orientation;
        this.orientation = (orientation==' ')?preferred_orientation:orientation;
        border = Double.parseDouble ( Properties.get ( Chart.class, "border", "0.15" ) );
        debug = Boolean.valueOf(Properties.get ( Chart.class, "debugging_colours", "false" ) );
        debug_layout = Boolean.valueOf(Properties.get ( Chart.class, "debugging_layout", "false" ) );
    }

    /**
     * Sizes are counts of box units, not pixels; draw_myself multiplies them by box_width and
     * box_height.
     */
    public abstract double width();
    public abstract double height();
    /**
     * Receives the pixel size of the whole area and must return the connector coordinate produced
     * by draw_my_box, for the parent to join.
     */
    public abstract double draw_myself_int (FreeHep f, double box_width, double box_height, double x, double y, double full_width, double full_height, double fontsize, double connector );

    double sum ( double a, double b ) {return a+b;}
    double min ( double a, double b ) {return a<b?a:b;}
    /**
     * Treats -1 as "no value yet": special_min(-1, 5) is 5 and special_min(3, 5) is 3; special_max
     * below works the same way.
     */
    double special_min ( double a, double b ) { double res = a; if ( a == -1 ) res = b; else if ( b < a ) res = b; return res; }
    double max ( double a, double b ) {return a>b?a:b;}
    double special_max ( double a, double b ) { double res = a; if ( a == -1 ) res = b; else if ( a < b ) res = b; return res; }

    /**
     * Example: width() 2.6 with box_width 100 gives a 260 pixel wide area starting at x.
     */
    public double draw_myself ( FreeHep f, double box_width, double box_height, double x, double y, double fontsize, double connector )
    {
        double wcount = width();
        double full_width = wcount * box_width;
        double hcount = height();
        double full_height = hcount * box_height;
        if ( debug ) { f.color ( mycolor ); f.block ( (int)(x+5), (int)(y+5), (int)(x+full_width-5), (int)(y+full_height-5) ); f.color ( Color.black ); }
        if ( debug_layout ) { f.text ( (int)x, (int)(y+fontsize), "layout="+layout+"/"+orientation ); }
        return draw_myself_int ( f, box_width, box_height, x, y, full_width, full_height, fontsize, connector );
    }

    public void draw_position ( FreeHep f, double x, double y, double fontsize, String pos )
    {
        // The regex matches a literal backslash followed by n, so positions break lines at the two
        // characters \n rather than at real newlines.
        String [] lines = pos.split("\\\\n");
        // Shifts the start up by half a font size per extra line to centre the block; three lines
        // at fontsize 10 land at y-10, y and y+10.
        y -= 0.5 * fontsize * ( lines.length - 1 );
        for ( int i = 0, j = lines.length; i < j; i++ )
        {
            f.ctxt((int)x,(int)y,lines[i]);
            y += fontsize;
        }
    }

    /**
     * Paints the node box with its position and manager text (plus a face image in colour mode),
     * the two FTE totals in its bottom corners, and the line to the parent's connector; returns
     * this box's own connection point.
     */
    public double draw_my_box ( FreeHep f, double box_width, double box_height, double x, double y, double fontsize, double connector )
    {
        double tlx = x;
        double tly = y;
        double brx = x + box_width;
        double bry = y + box_height;

        if ( o.black_and_white )
        {
            f.width (o.line_width);
            f.rrct ( (int)tlx, (int)tly, (int)brx, (int)bry );
            // Works out to box_width/10, the vertical gap used to place the position and manager
            // text.
            double ydist = ((1.0/6.0)*box_width/5.0)*3.0;
            draw_position ( f, tlx+box_width/2.0, tly+ydist+fontsize/2, fontsize, o.position );
            f.ctxt((int)(tlx+box_width/2.0),(int)(bry-(2*ydist)+fontsize/2),o.manager);
        }
        else
        {
            f.width ( o.rect_width );
            f.color ( Color.red );
            f.rblck ( (int)tlx, (int)tly, (int)brx, (int)bry );
            double ydist = ((1.0/6.0)*box_width/5.0)*3.0;
            f.color ( Color.white );
            draw_position ( f, tlx+box_width/2.0, tly+ydist+fontsize/2, fontsize, o.position );
            f.ctxt((int)(tlx+box_width/2.0),(int)(bry-(2*ydist)+fontsize/2),o.manager);
            BufferedImage bi = o.get_face(o.manager);
            if ( bi != null )
            {
                int iw = (int)(0.9 * box_width);
                // Image is 90% of the box width with its height scaled by the fixed 494/800 ratio,
                // indented 5% from the left.
                int ih = (int)(0.9 * box_width * 494.0 / 800.0);
                f.image((int)(0.05 * box_width+tlx),(int)(tly+(2*ydist)),bi,iw,ih);
            }
        }
        // draw text.
        double ydist = ((1.0/6.0)*box_width/5.0)*3.0;
        draw_position ( f, tlx+box_width/2.0, tly+ydist+fontsize/2, fontsize, o.position );
        f.ctxt((int)(tlx+box_width/2.0),(int)(bry-(2*ydist)+fontsize/2),o.manager);

        // draw the ftes.
        double bxw = box_width/4.0;
        // FTE boxes are a quarter of the box wide and 0.12 of the box width high, in the bottom
        // left and bottom right corners.
        double bxh = (box_width/5.0)*3.0/5.0;
        // One decimal place via df, e.g. 3.14 prints as 3.1.
        String lfte = df.format ( o.total_left_fte );
        if ( o.black_and_white )
        {
            f.width ( o.rect_width );
            f.line ( (int)tlx, (int)(bry-bxh), (int)(tlx+bxw), (int)(bry-bxh) );
            f.line ( (int)(tlx+bxw), (int)(bry-bxh), (int)(tlx+bxw), (int)bry );
        }
        else
        {
            f.width ( o.rect_width );
            f.rect ( (int)tlx, (int)(bry-bxh), (int)(tlx+bxw), (int)bry );
        }
        f.ctxt ( (int)(tlx+bxw/2.0), (int)(bry-1.0*bxh/5.0+1), lfte );
        String rfte = df.format ( o.total_right_fte );
        if ( o.black_and_white )
        {
            f.width ( o.rect_width );
            f.line ( (int)(brx-bxw), (int)(bry-bxh), (int)brx, (int)(bry-bxh) );
            f.line ( (int)(brx-bxw), (int)(bry-bxh), (int)(brx-bxw), (int)bry );
        }
        else
        {
            f.color ( Color.white );
            f.width ( o.rect_width );
            f.rect ( (int)(brx-bxw), (int)(bry-bxh), (int)brx, (int)bry );
        }
        f.ctxt ( (int)(brx-bxw/2.0), (int)(bry-1.0*bxh/5.0+1), rfte );

        // draw the connector
        if ( o.black_and_white )
        {
            f.color ( Color.black );
        }
        else
        {
            f.color ( Color.red );
        }

        // A negative connector means there is no parent line to draw, and it is returned
        // unchanged.
        if ( connector >= 0 )
        {
            double tmp = -1;
            // For 'c' the line rises vertically from the box top to the parent's bar y, and the
            // box's centre x is returned; for 'l' and 'r' it runs horizontally to the parent's
            // spine x, and the box's middle y is returned.
            if ( orientation == 'c' )
            {
                tmp = (tlx+brx)/2;
                f.width ( o.line_width );
                f.line ( (int)tmp, (int)tly, (int)tmp, (int)connector );
            }
            else
            {
                tmp = (tly+bry)/2;
                if ( orientation == 'l' )
                {
                    f.width ( o.line_width );
                    f.line ( (int)connector, (int)tmp, (int)tlx, (int)tmp );
                }
                else
                {
                    f.width ( o.line_width );
                    f.line ( (int)brx, (int)tmp, (int)connector, (int)tmp );
                }
            }
            connector = tmp;
        }

        return connector;
    }
}
