/*
 * A ChartFishbone variant labelled "OddFish", coloured blue, that passes false to its parent.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.awt.Color;

import net.os10000.bldsys.lib_logger.Logger;

public class ChartOddFish extends ChartFishbone {

  public ChartOddFish(Logger ll, Org oo, char or) { super(ll,oo,or,"OddFish", Color.blue, false) ; }
}
