/*
 * Builds a waterfall chart or a semicolon-separated table from an ordered list of Tuple entries.
 * render first rewrites the list in place through remove_duplicates, turning absolute values into
 * step differences and appending a closing entry. The csv branch then writes every row but that
 * closing one. The graphic branch derives a magnitude scale and an axis ceiling, then has
 * draw_chart draw the axes and draw_boxes stack one box per entry before streaming EMF, PDF or GIF
 * bytes through FreeHep.
 */
package net.os10000.bldsys.app_orginfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

import net.os10000.bldsys.lib_freehep.FreeHep;
import net.os10000.bldsys.lib_logger.Logger;

public class CausalTrack extends Vector<Tuple> {
	Logger l;

	/**
	 * Drops entries whose val equals the previous kept val, turns each kept val into its rise over
	 * that previous value, and appends a closing entry that undoes the total. For vals 3, 3, 5 it
	 * keeps deltas 3 and 2, appends -5 and returns 5. The returned maximum starts at 0, so it is
	 * never negative.
	 */
	private double remove_duplicates() {
		double prv = 0, max = 0;
		Iterator<Tuple> i = iterator();
		while (i.hasNext()) {
			Tuple t = i.next();
			if (t.val == prv) {
				i.remove();
			} else {
				double tmp = t.val;
				max = tmp > max ? tmp : max;
				t.val -= prv;
				prv = tmp;
			}
		}
		add(new Tuple("now", "final", -prv));
		return max;
	}

	static DecimalFormat df = new DecimalFormat("0.0");

	String oneafter(double val) {
		return df.format(val);
	}

	void draw_chart(FreeHep f, double columns, double xoff, double yoff,
			double column_width, double graph_height, double upper) {
		double x = xoff + column_width;
		double y = yoff;
		// Spans the columns and their half-column gaps with room to spare, 2.5 column widths per
		// column.
		double graph_width = column_width * (1.5 * columns + columns);
		double top = yoff - graph_height - 5;
		double right = xoff + graph_width + 5;
		double vstep = graph_height / 20;
		double amount = 0;
		double extra = 5;
		f.line((int) xoff, (int) (yoff + 5), (int) xoff, (int) top); // y axis
		f.line((int) (xoff - 5), (int) yoff, (int) right, (int) yoff); // x axis
		// Column ticks start one column width in and repeat every 1.5 widths, the pitch draw_boxes
		// uses.
		while (x < right) {
			f.line((int) x, (int) (yoff - 5), (int) x, (int) (yoff + 5));
			x += 1.5 * column_width;
		}
		// Draws 21 gridlines labelled 0 to upper in twentieths, because top sits 5 beyond the full
		// graph height.
		while (y > top) {
			f.line((int) (xoff - 5 - extra), (int) y, (int) (5 + extra + xoff),
					(int) y);
			f.rtxt((int) (xoff - 12), (int) (y + 3), oneafter(amount));
			y -= vstep;
			amount += upper / 20;
			// Alternates extra between 5 and 0 so gridlines alternate long and short ticks.
			extra = 5 - extra;
		}
	}

	void rect(FreeHep f, double x1, double y1, double x2, double y2) {
		int tlx = (int) (x1 < x2 ? x1 : x2);
		int tly = (int) (y1 < y2 ? y1 : y2);
		int brx = (int) (x1 < x2 ? x2 : x1);
		int bry = (int) (y1 < y2 ? y2 : y1);
		f.rect(tlx, tly, brx, bry);
	}

	void draw_boxes(FreeHep f, double xoff, double yoff, double column_width,
			double graph_height, double fh, double factor, double scale) {
		double x = xoff;
		double y = yoff;
		double foff = 0;
		Iterator<Tuple> i = iterator();
		while (i.hasNext()) {
			Tuple t = i.next();
			// The last entry is the closing one with a negative val, so its label is flipped to
			// read as the positive total.
			double sign = i.hasNext() ? 1.0 : -1.0;
			double x1 = x;
			double y1 = y;
			double w = column_width;
			double h = (t.val / factor) * graph_height;
			double x2 = x + w;
			// Screen y grows downward, so a positive val raises the box top and a negative one
			// drops it.
			double y2 = y - h;
			rect(f, x1, y1, x2, y2);
			double x3 = (x1 + x2) / 2;
			double y3 = (y1 + y2) / 2;
			f.ctxt((int) x3, (int) y3, oneafter(sign * t.val / scale));
			double x4 = x3;
			double y4 = yoff + 5 + (1 + foff) * fh;
			String dte = t.rev;
			if (dte.length() > 6) dte = dte.substring(0, 6);
			f.ctxt((int) x4, (int) y4, dte);
			f.ctxt((int) x4, (int) (y4 + fh), t.lbl);
			// Staggers revision and label text between two rows so neighbouring columns do not
			// overlap.
			foff = 2 - foff;
			x = x2 + 0.5 * column_width;
			// Each box starts where the previous one ended, which makes the boxes stack as a
			// running total.
			y = y2;
		}
	}

	public byte[] render(Logger l, Vector<String> info, double w, double h,
			String fmt, String DecSep) {
		this.l = l;
		byte[] res = null;
		try {
			if (fmt.compareTo("csv") == 0) {
				remove_duplicates();
				StringBuffer sb = new StringBuffer("Revision;Label;Value\n");
				// Stops before the last entry so the closing entry from remove_duplicates is not
				// written.
				int j = size() - 1;
				for (int i = 0; i < j; i++) {
					Tuple t = get(i);
					String dte = t.rev;
					// A revision longer than 6 characters becomes a date, 230415 giving
					// 2023-04-15.
					if (dte.length() > 6)
						dte = "20" + dte.substring(0, 2) + "-"
								+ dte.substring(2, 4) + "-"
								+ dte.substring(4, 6);
					String val = Double.toString(t.val).replaceAll("\\.",
							DecSep);
					sb.append(dte + ";" + t.lbl + ";" + val + "\n");
				}
				res = sb.toString().getBytes();
			} else {
				double scale = 1.0;
				double max = remove_duplicates();
				// Picks the power of 1000 just below max, so 2500 yields scale 1000 and upper 10
				// (2.5 rounded up to a power of ten).
				while (max > scale)
					scale *= 1000;
				scale /= 1000;
				double upper = 1;
				while (upper < max / scale)
					upper *= 10;
				double columns = size();
				double column_width = w / (3.0 + columns + 0.5
						* (columns - 1.0));
				double graph_height = h * 0.8;
				// Shrinks the font as columns grow, 14 points for 4 columns at width 1024.
				double fontsize = 14 * w / 1024 * 4 / columns;

				Dimension dim = new Dimension((int) w, (int) h);
				FreeHep f = new FreeHep(dim);
				f.color(Color.white);
				f.block(0, 0, (int) w, (int) h);
				f.color(Color.black);

				f.width(1);
				f.font(new Font("Serif", Font.PLAIN, (int) fontsize));

				if (info != null) {
					int j = info.size();
					for (int i = 0; i < j; i++) {
						String txt = info.get(i);
						f.text((int) fontsize, (i + 1) * (int) fontsize, txt);
					}
				}

				double yoff = h - 0.1 * h;
				double xoff = column_width;

				draw_chart(f, columns, xoff, yoff, column_width, graph_height,
						upper);
				// Boxes are scaled against upper * scale, so a box of that value fills
				// graph_height.
				draw_boxes(f, xoff + 0.5 * column_width, yoff, column_width,
						graph_height, fontsize, upper * scale, scale);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (fmt.compareTo("emf") == 0) f.streamEMF(baos);
				else if (fmt.compareTo("pdf") == 0) f.streamPDF(baos);
				else if (fmt.compareTo("gif") == 0) f.streamGIF(baos);
				else
					l.loglnts("invalid format in lib_orgchart.Org.render(): '"
							+ fmt + "'.  Halting now!!!");
				// An unknown format only logs a message, leaving the stream and so the result
				// empty.
				res = baos.toByteArray();
			}
		} catch (Exception e) {
			l.log_stacktrace(e);
		} ;
		return res;
	}
}
