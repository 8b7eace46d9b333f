package net.os10000.bldsys.mod_orgchart2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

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

    static int chartTypes() {
        boolean[] on = { Org.C_Classic, Org.C_Key, Org.C_OddFish, Org.C_EvenFish, Org.C_Twolevels };
        int res = 0;
        for (boolean b : on) res += b ? 1 : 0;
        return res;
    }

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

    @Test
    void evenFishIsNamedSo() {
        assertEquals("EvenFish", new ChartEvenFish(LOG, small(), ' ').layout);
    }
}
