package net.os10000.bldsys.app_orginfo;

/**
 * A labelled value belonging to a version.  Instances are ordered by
 * version (rev).
 */
public class Tuple implements Comparable {
  public String  rev;
  public String  lbl;
  public double  val;

  public Tuple(String rev, String lbl, double val) {
    this.rev = rev;
    this.lbl = lbl;
    this.val = val;
  }

  @Override
  public String toString() {
    return lbl+"/"+Double.toString(val);
  }

  @Override
  public int compareTo(Object x) {
    Tuple y = (Tuple) x;
    // Ordering compares rev as text, so versions sort correctly only when they have equal length,
    // as the six-character versions do.
    return rev.compareTo(y.rev);
  }
}
