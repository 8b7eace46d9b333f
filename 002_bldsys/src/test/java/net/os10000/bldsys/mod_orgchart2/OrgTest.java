/*
 * Checks the layout search that Org runs before drawing a chart, plus two drawing details. small()
 * builds an eight-box tree; nodes() counts the boxes and collects the nodes whose layout can be
 * chosen. best() tries every combination of chart types on those nodes and keeps the largest
 * calculate_metric, and both optimum searches must reach that value. Recorder keeps the
 * coordinates that charts draw instead of painting them.
 */
package net.os10000.bldsys.mod_orgchart2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

/** The layout search that Org.render runs before it draws a chart. */
public class OrgTest {
    static final Logger LOG = new Logger("test");
    static final double W = 1023, H = 767;

    /** R has A (two children) and B, whose single child C has two children. */
    static Org small() {
        Org root = Org.make_Org(null, "R", "r");
        Org a = Org.make_Org(root, "A", "a");
        Org.make_Org(a, "A1", "x");
        Org.make_Org(a, "A2", "y");
        Org c = Org.make_Org(Org.make_Org(root, "B", "b"), "C", "c");
        Org.make_Org(c, "C1", "z");
        Org.make_Org(c, "C2", "w");
        return root;
    }

    /**
     * Counts the chart types switched on; this is the base of the odometer that increment steps
     * through.
     */
    static int chartTypes() {
        boolean[] on = { Org.C_Classic, Org.C_Key, Org.C_OddFish, Org.C_EvenFish, Org.C_Twolevels };
        int res = 0;
        for (boolean b : on) res += b ? 1 : 0;
        return res;
    }

    /**
     * Starts with every node at type 0. The do-while scores that first layout before stepping, and
     * increment returns true once the layout wraps past the last combination. With all five types
     * on and three nodes, this scores 125 layouts.
     */
    static double best(Org o, Vector v, double boxes) {
        int[] layout = new int[v.size()];
        double best = 0;
        do {
            Org.set_layout(v, layout);
            best = Math.max(best, o.calculate_metric(LOG, v, boxes, W, H));
        } while (!Org.increment(layout, chartTypes()));
        return best;
    }

    @Test
    void nodesCountsEveryBoxAndCollectsEveryNodeWithChoices() {
        Org o = small();
        Vector v = new Vector();
        // All eight boxes are counted (R, A, A1, A2, B, C, C1, C2), but only three nodes are
        // collected, the third being C.
        assertEquals(8.0, o.nodes(v));
        assertEquals(3, v.size());
        assertEquals("C", ((Org) v.get(2)).position);
    }

    @Test
    void exhaustiveAndGeneticSearchKeepTheLargestMetric() {
        Org o = small();
        Vector v = new Vector();
        double boxes = o.nodes(v);
        double best = best(o, v, boxes);
        o.optimum_chart_total(LOG, W, H, v, boxes);
        assertEquals(best, o.calculate_metric(LOG, v, boxes, W, H), 1e-12);
        // The genetic search is reset to all zeros first, so it cannot simply keep the layout the
        // exhaustive search left behind.
        Org.set_layout(v, new int[v.size()]);
        o.optimum_chart_genetic(LOG, W, H, v, boxes);
        assertEquals(best, o.calculate_metric(LOG, v, boxes, W, H), 1e-12);
    }

    @Test
    void metricFitsTheBoxesAsRenderDoes() {
        Org o = small();
        Vector v = new Vector();
        double boxes = o.nodes(v);
        Chart c = o.make_chart(LOG, ' ');
        double ratio = Org.get_ym() / Org.get_xm();
        // a page just a little taller than the boxes need: they fill its width, at render's ratio
        double h = c.height() * (W / c.width()) * ratio * 1.01;
        assertEquals(boxes / (c.width() * c.height()) / 1.01, o.calculate_metric(LOG, v, boxes, W, h), 1e-9);
    }

    /** Keeps the lines and boxes a chart draws. */
    static class Recorder extends FreeHep {
        /**
         * The overrides only record their four arguments and never call super, so nothing is
         * drawn.
         */
        List<int[]> lines = new ArrayList<int[]>(), boxes = new ArrayList<int[]>();
        Recorder() { super(new Dimension(2000, 2000)); }
        public void line(int a, int b, int c, int d) { lines.add(new int[] { a, b, c, d }); }
        public void rrct(int a, int b, int c, int d) { boxes.add(new int[] { a, b, c, d }); }
        public void rblck(int a, int b, int c, int d) { boxes.add(new int[] { a, b, c, d }); }
    }

    @Test
    void leftClassicBarReachesTheParentsDropLine() {
        Recorder f = new Recorder();
        new ChartClassic(LOG, small(), 'l').draw_myself(f, 100, 60, 0, 0, 10, -1);
        // The drop line's x is (border + 0.5) cells of 100 wide, and the bar's y is (1 + 2 *
        // border) cells of 60 high; the test looks for a line starting at that x whose two ends
        // both lie at that height.
        int drop = (int) ((Chart.border + 0.5) * 100), bar = (int) ((1 + 2 * Chart.border) * 60);
        assertTrue(f.lines.stream().anyMatch(l -> l[0] == drop && l[1] == bar && l[3] == bar));
    }

    @Test
    void keyChartIsAsWideAsTheChildrenItDraws() {
        Org r = Org.make_Org(null, "R", "r");
        Org fish = Org.make_Org(r, "F", "f");
        Org.make_Org(fish, "F0", "x");
        for (String n : new String[] { "F1", "F2" }) {
            Org c = Org.make_Org(fish, n, "y");
            Org.make_Org(c, n + "a", "z");
            Org.make_Org(c, n + "b", "w");
        }
        Org.make_Org(r, "L", "l");
        fish.my_chart_type = 2; // OddFish, whose width differs between 'l' and 'c'
        Chart key = new ChartKey(LOG, r, ' ');
        Recorder f = new Recorder();
        key.draw_myself(f, 100, 60, 0, 0, 10, -1);
        // The largest third coordinate among the recorded boxes must stay within the chart's width
        // in cells times 100.
        int right = f.boxes.stream().mapToInt(b -> b[2]).max().getAsInt();
        assertTrue(right <= key.width() * 100, right + " > " + key.width() * 100);
    }

    @Test
    void evenFishIsNamedSo() {
        assertEquals("EvenFish", new ChartEvenFish(LOG, small(), ' ').layout);
    }
}
