package net.os10000.bldsys.lib_freehep;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The recorded drawing commands, replayed with a crop box as a chart is painted. */
public class FreeHepTest {
    @Test
    void lineLeavingTheCropBoxEndsOnItsEdge() {
        FreeHep f = new FreeHep(new Dimension(200, 300));
        f.crop(10, 10, 100, 100);
        f.color(Color.black);
        // leaves through the bottom edge at (40,100); the left edge's extension is met at (10,250)
        f.line(50, 50, 0, 300);
        BufferedImage img = new BufferedImage(200, 300, BufferedImage.TYPE_INT_ARGB);
        f.paintComponent(img.createGraphics());
        // The line stops on the crop edge at y=100; rows from 102 down leave room for the stroke
        // and must stay fully transparent.
        for (int y = 102; y < 300; y++) {
            for (int x = 0; x < 200; x++) {
                assertEquals(0, img.getRGB(x, y) >>> 24, x + "," + y);
            }
        }
        // On the kept part: x falls 0.2 per unit of y from (50,50), so at y=75, x=45.
        assertNotEquals(0, img.getRGB(45, 75) >>> 24);
    }
}
