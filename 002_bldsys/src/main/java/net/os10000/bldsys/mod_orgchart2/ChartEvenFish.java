/*
 * Fishbone layout with odd_even on, so both halves get equal width and the box is centred.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;

import net.os10000.bldsys.lib_logger.Logger;

public class ChartEvenFish extends ChartFishbone
{

    public ChartEvenFish ( Logger l, Org o, char orientation )
    {
        super ( l, o, orientation, "EvenFish", Color.magenta, true );
    }
}
