/*
 * Runs Server.main with no arguments and checks that it writes orgchart.gif in the working
 * directory as a 1024 by 768 image, deleting the file before and after.
 */
package net.os10000.bldsys.mod_orgchart2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class ServerTest {
    @Test
    void demoWritesOrgChartGif() throws Exception {
        File gif = new File("orgchart.gif");
        gif.delete();
        Server.main(new String[0]);
        BufferedImage img = ImageIO.read(gif);
        gif.delete();
        assertEquals(1024, img.getWidth());
        assertEquals(768, img.getHeight());
    }
}
