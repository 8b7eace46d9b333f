/*
 * Models an org chart as a tree in which each node is a list of its child nodes and carries a
 * position, a manager and own left/right FTE figures. render() asks optimum_chart() for a layout,
 * sizes boxes to fit the drawing area, draws the chart and streams it as GIF, PDF or EMF bytes.
 * Nodes with two or more children each get a chart-type index, and a layout is scored by
 * calculate_metric() as the share of the area covered by boxes. Layouts are searched exhaustively
 * when there are at most max_nodes such nodes, otherwise by a JGAP genetic algorithm. Static
 * settings, including the count of enabled chart types, are read once by init(), and each search
 * writes its layouts straight into the nodes' my_chart_type fields.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

import org.jgap.Chromosome;
import org.jgap.Configuration;
import org.jgap.FitnessFunction;
import org.jgap.Gene;
import org.jgap.Genotype;
import org.jgap.IChromosome;
import org.jgap.impl.DefaultConfiguration;
import org.jgap.impl.IntegerGene;

public class Org extends LinkedList
implements Comparable
{
    /**
     * Base font size in points, replaced by the "ptsize" property in init(); render() scales it by
     * box width to get the pixel font size.
     */
    static double     ptsize           = 28.0;
    /**
     * render() sets this and rect_width from the box width (box_width / 40 and / 150) just before
     * drawing.
     */
    static double     line_width       =  1.0;
    static double     rect_width       =  1.0;
    
    /**
     * Index into the enabled chart types in the order Classic, Key, OddFish, EvenFish, Twolevels;
     * it is written by set_layout() and Fitness.evaluate() during the layout search.
     */
    public int           my_chart_type;
    public String        position;
    public String        manager;
    public double        my_left_fte;
    public double        my_right_fte;
    /**
     * Sums of own FTEs over the whole subtree, valid only after update_fte() has run on this node.
     */
    public double        total_left_fte;
    public double        total_right_fte;
    
    /**
     * The value -1 marks that init() has not run yet; after init() this is the number of branching
     * nodes above which the genetic search replaces the exhaustive one.
     */
    public static int    max_nodes        = -1;
    public static int    population_size  = 0;
    public static int    generations      = 0;
    public static boolean black_and_white;
    public static boolean C_Classic;
    public static boolean C_Key;
    public static boolean C_Singlesdown;
    public static boolean C_OddFish;
    public static boolean C_EvenFish;
    public static boolean C_Twolevels;
    
    private static Map face_map = null;
    
    private static Map get_map ()
    {
        if(face_map==null)
        {
            face_map = new HashMap();
        }
        return face_map;
    }
  public static void put_face (String name, BufferedImage bi)
    {
        get_map().put(name, bi);
    }
  public static BufferedImage get_face (String name)
    {
    return (BufferedImage)get_map().get(name);
    }

  /**
   * get_ym() / get_xm() is the box height-to-width ratio: 5/5 = 1.0 in colour, 3/5 = 0.6 in black
   * and white.
   */
  public static double get_xm ()
    {
    return 5.0;
    }
  public static double get_ym ()
  {
    // Runs init() so that black_and_white is loaded before it is read.
    init();
    return black_and_white ? 3.0 : 5.0;
  }
    
    /**
     * Orders trees by their total node count, this node included; for example, a node with two
     * leaf children counts 3.
     */
    public int compareTo(Object y)
    {
        int xc = count_boxes(0);
        int yc = ((Org)y).count_boxes(0);
        int res = 0;
        if (xc < yc)
        {
            res = -1;
        } else if (yc < xc)
        {
            res = 1;
        }
        return res;
    }
    
    private static final Class cls = Org.class;
    
    /**
     * Counts the enabled chart types; it is only incremented inside init()'s one-time branch, so
     * it is not recounted later.
     */
    private static int chart_types = 0;  // really a static variable
    
    private static boolean pb (String n)
    {
        // A missing property defaults to "true"; Boolean.valueOf gives false for any text other
        // than "true" in any letter case.
        boolean res = Boolean.valueOf(Properties.get(cls, n, "true")).booleanValue();
        return res;
    }
    
    // reads the settings once; counts the enabled chart types
    private static void init ()
    {
        if (max_nodes < 0)
        {
            max_nodes = Integer.parseInt(Properties.get(cls, "max_nodes", "8"));
            population_size = Integer.parseInt(Properties.get(cls, "population_size", "200"));
            generations = Integer.parseInt(Properties.get(cls, "generations", "15"));
            ptsize = Double.parseDouble(Properties.get(cls, "ptsize", "28"));
            
            black_and_white = pb("black_and_white");
            
            C_Classic = pb("C_Classic");
            if (C_Classic)
            {
                chart_types++;
            }
            C_Key = pb("C_Key");
            if (C_Key)
            {
                chart_types++;
            }
            // Fixed to false and not counted, so make_chart() never offers this type.
            C_Singlesdown = false;
            C_OddFish = pb("C_OddFish");
            if (C_OddFish)
            {
                chart_types++;
            }
            C_EvenFish = pb("C_EvenFish");
            if (C_EvenFish)
            {
                chart_types++;
            }
            C_Twolevels = pb("C_Twolevels");
            if (C_Twolevels)
            {
                chart_types++;
            }
            
        }
        
    }
    
    /**
     * Private: nodes are created through make_Org(), which also links them to a parent.
     */
    private Org(String position, String manager, double left_fte, double right_fte)
    {
        this.position = position;
        this.manager = manager;
        this.my_left_fte = left_fte;
        this.my_right_fte = right_fte;
        
        my_chart_type = 0;
        init();
    }
    
    /**
     * Leaves get ChartNullaton and single-child nodes get ChartSingleton regardless of
     * my_chart_type. Otherwise cn++ runs only when a type's flag is true, so disabled types take
     * no index. For example, with Classic off and Key and OddFish on, index 1 selects
     * ChartOddFish. my_chart_type must be below chart_types, or the method returns null.
     */
    public Chart make_chart (Logger l, char orientation)
    {
        Chart res = null;
        if (size() == 0)
        {
            res = new ChartNullaton(l, this, orientation);
        } else if (size() == 1)
        {
            res = new ChartSingleton(l, this, orientation);
        } else
        {
            int cn  = 0;
            if(C_Classic  && (cn++==my_chart_type)) res = new ChartClassic  (l, this, orientation);
            if(C_Key      && (cn++==my_chart_type)) res = new ChartKey      (l, this, orientation);
            if(C_OddFish  && (cn++==my_chart_type)) res = new ChartOddFish  (l, this, orientation);
            if(C_EvenFish && (cn++==my_chart_type)) res = new ChartEvenFish (l, this, orientation);
            if(C_Twolevels&& (cn++==my_chart_type)) res = new ChartTwolevels(l, this, orientation);
        }
        return res;
    }
    
    /**
     * A null parent makes a root; otherwise the new node is appended as the parent's last child.
     */
    public static Org make_Org(Org parent, String position, String manager, double left_fte, double right_fte)
    {
        Org res = new Org(position, manager, left_fte, right_fte);
        if (parent != null)
        {
            parent.add(res);
        }
        return res;
    }
    
    /**
     * Uses 1.0 for both own FTE figures.
     */
    public static Org make_Org(Org parent, String position, String manager)
    {
        return Org.make_Org(parent, position, manager, 1.0, 1.0);
    }
    
    public String toString()
    { return position + "/" + manager + "/" + my_left_fte + ":" + my_right_fte
    + "/" + super.toString(); }
    
    /**
     * Works bottom-up: each child's totals are computed recursively before being added to this
     * node's own figures; a leaf's totals equal its own.
     */
    void update_fte()
    {
        if (size() > 0)
        {
            total_left_fte = my_left_fte;
            total_right_fte = my_right_fte;
            for (Iterator i = this.iterator(); i.hasNext(); )
            {
                Org chd = (Org)(i.next());
                chd.update_fte();
                total_left_fte += chd.total_left_fte;
                total_right_fte += chd.total_right_fte;
            }
        } else
        {
            total_left_fte = my_left_fte;
            total_right_fte = my_right_fte;
        } // if
    }
    
    /**
     * Threads a running count through the children and adds one for this node. For a node with two
     * leaves, count_boxes(0) gives 1 after the first child, 2 after the second and returns 3.
     */
    int count_boxes(int res)
    {
        for (Iterator i = this.iterator(); i.hasNext(); )
        {
            res = ((Org)(i.next())).count_boxes(res);
        }
        return res + 1;
    }
    
    
    /**
     * One zero-filled slot per branching node, which is the first layout the exhaustive search
     * tries.
     */
    public int[] make_layout(Vector v)
    {
        return new int[v.size()];
    }
    
    /**
     * Slot i goes to the i-th node of v, so the layout array must be at least as long as v.
     */
    public static void set_layout(Vector v, int[] current_layout)
    {
        int i = 0;
        for (Iterator j = v.iterator(); j.hasNext(); )
        {
            Org o = (Org)(j.next());
            o.my_chart_type = current_layout[i++];
        }
    }
    
    /**
     * Returns the share of the pixel area covered by boxes after fitting the chart while keeping
     * the box aspect ratio. The width or height that limits the fit decides box size, with
     * the ratio render() uses.
     */
    public double calculate_metric(Logger l, Vector v, double boxes, double pixelw, double pixelh)
    {
        Chart c = make_chart(l, ' ');
        double pixelarea = pixelw * pixelh;
        
        double wcount = c.width();
        double hcount = c.height();
        double xm = get_xm();
        double ym = get_ym();
        double box_width;
        double box_height;
        // Picks the side that limits the fit. For example, with 1024x768 pixels, a chart 8 boxes
        // wide and 4 high and a ratio of 1.0, the width gives 128 < 192, so boxes are 128x128;
        // with 10 boxes the metric is 163840 / 786432, about 0.21.
        if ((pixelw / wcount) * (ym / xm) < (pixelh / hcount))
        {
            box_width = pixelw / wcount;
            box_height = box_width * (ym / xm);
        } else
        {
            box_height = pixelh / hcount;
            box_width = box_height / (ym / xm);
        }
        double boxarea = boxes * box_width * box_height;
        double metric = boxarea / pixelarea;
        return metric;
    }
    
    // counts x up by one in base mod; true once it wraps around to all zeros
    static boolean increment(int[] x, int mod)
    {
        // x[0] is the lowest digit. With x = [1,0] and mod 2, x[0] wraps to 0 and x[1] becomes 1,
        // returning false. An empty array, or mod 1, returns true on the first call.
        int i;
        int j = x.length;
        for (i = 0; i < j; i++)
        {
            int tmp = (x[i] + 1) % mod;
            x[i] = tmp;
            if (tmp != 0)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Formats as "[0,2,1]".
     */
    public static String ia_print(int[] x)
    {
        String sep = "";
        StringBuffer sb = new StringBuffer("[");
        int j = x.length;
        for (int i = 0; i < j; i++)
        {
            sb.append(sep + Integer.toString(x[i]));
            sep = ",";
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Exhaustive search over chart_types^v.size() layouts. It keeps the largest metric and the
     * first layout found on ties. It leaves the nodes set to the best layout before building the
     * chart.
     */
    public Chart optimum_chart_total(Logger l, double w, double h, Vector v, double boxes)
    {
        l.loglnts("optimum_chart_total(internal_boxes=" + v.size() + ")");
        int[] best_layout = make_layout(v);
        int[] current_layout = make_layout(v);
        int step = 0;
        // A negative start makes the first layout always accepted; later layouts replace it only
        // when strictly better.
        double best = -1.0;
        boolean carry = false;
        // The all-zero layout is scored first, and the loop ends when increment() wraps back to
        // it, after chart_types^n evaluations; for example, 5 types and 3 nodes give 125.
        while (carry == false)
        {
            set_layout(v,  current_layout);
            double val = calculate_metric(l, v, boxes, w, h);
            if ((best < 0.0) || (val > best))
            {
                best = val;
                System.arraycopy(current_layout, 0, best_layout, 0, current_layout.length);
            }
            carry = Org.increment(current_layout, chart_types);
            step++;
            if (step % 100000 == 0)
            {
                l.loglnts("step " + step + ": " + Org.ia_print(current_layout) + ", best=" + best);
            }
        }
        // Needed because the nodes still hold the last layout evaluated, not the best one.
        set_layout(v, best_layout);
        l.loglnts("chosen: " + Org.ia_print(best_layout) + ", best=" + best);
        return make_chart(l, ' ');
    }
    
        
    /**
     * Scores a chromosome by writing gene i into the i-th node of v and measuring the resulting
     * chart, so every evaluation also changes the shared tree's layout.
     */
    public static class Fitness
    extends FitnessFunction
    {
        
        Org o;
        Logger l;
        double boxes;
        double w;
        double h;
        Vector v;
        
        public Fitness(Org o, Logger l, Vector v, double boxes, double w, double h)
        {
            this.o = o;
            this.l = l;
            this.boxes = boxes;
            this.v = v;
            this.w = w;
            this.h = h;
        }
        
        public double evaluate(IChromosome a_subject)
        {
            int i = 0;
            for (Iterator j = v.iterator(); j.hasNext(); )
            {
                Org t = (Org)(j.next());
                t.my_chart_type = ((Integer)a_subject.getGene(i++).getAllele());
            }
            return o.calculate_metric(l, v, boxes, w, h);
        }
    }
    
    public Chart optimum_chart_genetic(Logger l, double w, double h, Vector v, double boxes)
    {
        l.loglnts("optimum_chart(population_size=" + population_size + ", generations=" + generations + ")");
        try
        {
            // Clears JGAP's global configuration state so that a new DefaultConfiguration can be
            // built when this method runs again.
            Configuration.reset();
            Configuration conf = new DefaultConfiguration();
            conf.setPreservFittestIndividual(true);
            conf.setKeepPopulationSizeConstant(true);
            Fitness myFunc = new Fitness(this, l, v, boxes, w, h);
            conf.setFitnessFunction(myFunc);
            
            int count = v.size();
            Gene[] sampleGenes = new Gene[count];
            for (int i = 0; i < count; i++)
            {
                // The bounds 0 to chart_types - 1 are inclusive, so every allele is a valid index
                // for make_chart().
                sampleGenes[i] = new IntegerGene(conf, 0, chart_types - 1);
            }
            IChromosome sampleChromosome = new Chromosome(conf, sampleGenes);
            conf.setSampleChromosome(sampleChromosome);
            
            // Finally, we need to tell the Configuration object how many Chromosomes we
            // want in our population. The more Chromosomes, the larger the number of
            // potential solutions (and the larger the search space).
            conf.setPopulationSize(population_size);
            
            Genotype population = Genotype.randomInitialGenotype(conf);
            IChromosome bestSolutionSoFar = null;
            for (int i = 0; i < generations; i++)
            {
                population.evolve();
                bestSolutionSoFar = population.getFittestChromosome();
                // Re-evaluating also writes this chromosome's layout into the nodes.
                double metric = myFunc.evaluate(bestSolutionSoFar);
                l.log_samets("generation=" + i + "/" + generations + ", metric=" + metric + "\n");
            }
            // applies the fittest layout to the nodes
            myFunc.evaluate(population.getFittestChromosome());
        } catch (Exception e)
        {
            // After a failure the nodes keep whatever layout was last written, and a chart is
            // still built from it below.
            l.log_stacktrace(e);
        }
        return make_chart(l, ' ');
    } // optimum_chart_genetic

    /**
     * Returns the number of nodes in the subtree as a double. In pre-order, it collects into v
     * only the nodes with two or more children, the only ones whose my_chart_type make_chart()
     * uses.
     */
    public double nodes(Vector v)
    {
        double res = 1.0;
        if(size()>0)
        {
            if(size()>1) v.add(this);
            for(Iterator i = iterator(); i.hasNext(); )
            {
                Org o = (Org)(i.next());
                res += o.nodes(v);
            }
        }
        return res;
    }
    
    /**
     * max_nodes is already loaded here, because constructing any Org runs init().
     */
    public Chart optimum_chart(Logger l, double w, double h)
    {
        l.loglnts("structure:\n" + dump(""));
        l.loglnts("chart_types=" + Org.chart_types);
        Vector v = new Vector();
        double boxes = nodes(v);
        return v.size() > Org.max_nodes
        ? optimum_chart_genetic(l, w, h, v, boxes)
        : optimum_chart_total(l, w, h, v, boxes);
    }

    public byte[] render(Logger l, Vector info, double w,double h,String fmt)
    {
    byte[] res = null;
    try
    {
      if("gif".compareTo(fmt) == 0)
      {
        // For GIF, subtracting 1 here and adding 1 in the Dimension below keeps the image at the
        // requested size, so 1024x768 stays 1024x768; the other formats get 15 times as many
        // units.
        w = w - 1.0;
        h = h - 1.0;
      } else
      {
        w = w * 15.0;
        h = h * 15.0;
      }
      int width = (int)w;
      int height= (int)h;
      l.loglnts("finding optimum layout ...");
      Chart c = optimum_chart(l, w, h);
      double wcount = c.width();
      double hcount = c.height();
      
      l.loglnts("w="+w);
      l.loglnts("h="+h);
      l.loglnts("wcount="+wcount);
      l.loglnts("hcount="+hcount);
      
      double xm = get_xm();
      double ym = get_ym();
      double box_width;
      double box_height;
      
      if (w/wcount * (ym / xm) < h/hcount)
        {
        box_width  = w/wcount;
        box_height = box_width * (ym / xm);
        } else
        {
        box_height = h/hcount;
        box_width = box_height / (ym / xm);
        }
      l.loglnts("box_width="+box_width);
      l.loglnts("box_height="+box_height);
      
      double pt = ptsize;
      double per_sheet = 4.0;
      double sheet_size= 1024.0;
      // With ptsize 28 and 128-pixel boxes: 28 * 128 * 4 / 1024 = 14.
      int fontsize = (int)(pt*box_width*per_sheet/sheet_size);
      
      
      Dimension dim = new Dimension(width+1,height+1);
      FreeHep f = new FreeHep(dim);
      f.color(Color.white);
      f.block(0,0,width,height);
      
      f.color(Color.black);
      line_width = box_width  / 40.0;
      rect_width = box_width  / 150.0;
      f.font(new Font("Serif",Font.PLAIN,fontsize));
      if(info!=null)
      {
      int j = info.size();
      for(int i=0; i<j; i++)
        {
          String txt = (String)info.get(i);
          // Info lines are stacked one font height apart, starting one font height from the top
          // and left edges.
          f.text(fontsize, (i+1)*fontsize, txt);
        }
      }
      
      // Recomputes the subtree FTE totals right before they are logged and the chart is drawn.
      update_fte();
      l.loglnts("left_fte="+total_left_fte+", right_fte="+total_right_fte);
      l.loglnts("constructing chart ...");
      double yoff = fontsize*0.5;
      c.draw_myself(f, box_width, box_height, 0.0,yoff,fontsize,-1.0);
      l.loglnts("rendering output file ...");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // An unknown format only logs a message, so the method returns an empty array; null is
      // returned only when an exception is caught.
      if(fmt.compareTo("emf")==0) f.streamEMF(baos);else
      if(fmt.compareTo("pdf")==0) f.streamPDF(baos);else
      if(fmt.compareTo("gif")==0) f.streamGIF(baos);else
        l.loglnts("invalid format in lib_orgchart.Org.render(): '" + fmt + "'.  Halting now!!!");
      res = baos.toByteArray();
    } catch(Exception e)
    {
      l.log_stacktrace(e);
    }
    return res;
    }
    
    /**
     * Adds one ">" per tree level to the prefix.
     */
    public String dump(String pfx)
    {
        String res = pfx + position + "/" + manager + ": l=" + my_left_fte + ", r=" + my_right_fte + "\n";
        for(Iterator i=this.iterator(); i.hasNext();)
        {
            Org chd = (Org)(i.next());
            res += chd.dump(pfx+">");
        }
        return res;
    }
    
} // class Org
