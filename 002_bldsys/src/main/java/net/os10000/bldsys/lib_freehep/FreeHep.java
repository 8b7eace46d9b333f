/*
 * Records drawing calls as a list of Operation objects and replays that list whenever the panel is
 * painted or exported. Each public drawing method appends one command, and paintComponent wraps
 * the Graphics in a VectorGraphics and runs the commands in insertion order. Colour, width and
 * font commands therefore affect only the shapes recorded after them. The crop rectangle is stored
 * on the panel and read by each shape command at replay time, so it applies to commands recorded
 * before crop was called too. Export methods place the panel in a headless frame, then print it
 * into an EMF, PDF or GIF VectorGraphics between startExport and endExport.
 */
package net.os10000.bldsys.lib_freehep;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.gif.GIFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsbase.swing.Headless;

/**
* This class provides a way to produce graphics output easily from a recorded list of drawing commands.
* It builds upon the freehep processing routines, but also provides JPanel display so the figure
* can be seen on the screen.
* Check out the test routine, as well as <code>writePDF</code>, <code>writeEMF</code> and <code>writeGIF</code>
* for an introduction of its use.
*/
public class FreeHep  extends JPanel {
   /**
    * Base of every recorded command; run gets the owning panel so it can read the crop settings,
    * plus the graphics to draw on.
    */
   abstract 
   class Operation {
      abstract public void run (FreeHep f, VectorGraphics vg);
   }

   /**
    * Sets the colour used by every later command until the next colour command.
    */
   class OpColor extends Operation {
      Color c;

      public OpColor (Color c) {
         this.c = c;
      }

      public void run (FreeHep f, VectorGraphics vg) {
         vg.setColor(c);
      }
   }

   /**
    * Corners are top-left and bottom-right, and width and height are taken as their difference, so
    * a bottom-right above or left of top-left gives a negative size.
    */
   abstract
   class OpRect extends Operation {
      int tlx;
      int tly;
      int brx;
      int bry;
      
      public OpRect(int tlx, int tly, int brx, int bry) {
         this.tlx=tlx;
         this.tly=tly;
         this.brx=brx;
         this.bry=bry;
      }
      
      /**
       * Returns true when the rectangle lies wholly outside the crop box, and otherwise clamps the
       * corners to it. The clamp writes to the stored fields, so it persists into later replays.
       * Example: with crop(0,0,100,100), a rectangle from x 50 to 150 gets brx 100 and is drawn 50
       * wide.
       */
      public
      boolean crop (FreeHep f) {
         boolean ignore=false;
         if (f.use_crop) {
            if(tlx>f.c_right)  ignore=true;
            if(brx< f.c_left)   ignore=true;
            if (tly>f.c_bottom) ignore=true;
            if (bry< f.c_top)    ignore=true;    
            
            if (tlx< f.c_left)   tlx=f.c_left;
            if (tly< f.c_top)    tly=f.c_top;
            if (brx>f.c_right) brx=f.c_right;
            if (bry>f.c_bottom) bry=f.c_bottom;
         }
         return ignore;
      }
   }
   
   class OpRectOpaque extends OpRect {
      
      public OpRectOpaque(int tlx, int tly, int brx, int bry) {
         super(tlx, tly, brx, bry);
      }

      public void run (FreeHep f, VectorGraphics vg) {
         if (!crop(f))
            vg.fillRect(tlx, tly, brx-tlx, bry-tly);
      }
   }
   
   class OpRectOutline extends OpRect {

      public OpRectOutline(int tlx, int tly, int brx, int bry) {
         super(tlx, tly, brx, bry);
      }

      public void run (FreeHep f, VectorGraphics vg) {
         if (!crop(f))
            vg.drawRect(tlx, tly, brx-tlx, bry-tly);
      }
   }
   
   /**
    * Holds the same corners and uses the same crop rule as OpRect, for rounded rectangles.
    */
   abstract
   class OpRound extends Operation {
      int tlx;
      int tly;
      int brx;
      int bry;

      public OpRound(int tlx, int tly, int brx, int bry) {
         this.tlx=tlx;
         this.tly=tly;
         this.brx=brx;
         this.bry=bry;
      }
      
      public boolean crop(FreeHep f) {
         boolean ignore=false;
         if(f.use_crop) {
            if(tlx>f.c_right)  ignore=true;
            if(brx< f.c_left)   ignore=true;
            if (tly>f.c_bottom) ignore=true;
            if (bry< f.c_top)    ignore=true;    
            
            if (tlx< f.c_left)   tlx=f.c_left;
            if (tly< f.c_top)    tly=f.c_top;
            if (brx>f.c_right) brx=f.c_right;
            if (bry>f.c_bottom) bry=f.c_bottom;
         }
         return ignore;
      }
   }
   
   class OpRoundOpaque extends OpRound {
      
      public OpRoundOpaque(int tlx, int tly, int brx, int bry) {
         super(tlx, tly, brx, bry);
      }

      public void run (FreeHep f, VectorGraphics vg) {
         if (!crop(f)) {
            int w = brx - tlx;
            int h = bry - tly;
            // Corner arcs are a sixth of the box size; a 60 by 30 box gets arcs of 10 by 5 after
            // integer division.
            vg.fillRoundRect(tlx, tly, w, h, w / 6, h / 6);
         }         
      }
   }
   
   class OpRoundOutline extends OpRound {

      public OpRoundOutline(int tlx, int tly, int brx, int bry) {
         super(tlx, tly, brx, bry);
      }

      public void run (FreeHep f, VectorGraphics vg) {
         if (!crop(f)) {
            int w = brx - tlx;
            int h = bry - tly;
            vg.drawRoundRect(tlx, tly, w, h, w / 6, h / 6);
         }         
      }
   }
   
   /**
    * Line width in the units of the VectorGraphics; it applies to every later line and outline.
    */
   class OpWidth extends Operation {
      double lw;

      public OpWidth(double lw)
      {
         this.lw = lw;
      }

      public void run (FreeHep f, VectorGraphics vg) {
         vg.setLineWidth(lw);
      }
   }
   
   class OpLine extends Operation {
      int tlx;
      int tly;
      int brx;
      int bry;
      int i_x;   // optional intersection x.
      int i_y;   // optional intersection y.
      
      public OpLine(int tlx, int tly, int brx, int bry) {
         this.tlx=tlx;
         this.tly=tly;
         this.brx=brx;
         this.bry=bry;
      }
      
      /**
       * Solves this segment and the edge as two parametric lines; alpha is the fraction along this
       * segment. Example: segment (0,0)-(10,0) against edge (5,-5)-(5,5) gives num 50, nom 100,
       * alpha 0.5, beta 0.5, so i_x=5, i_y=0.
       */
      public void intersect(int x1, int y1, int x2, int y2) {
         double v1x=brx-tlx;
         double v1y=bry-tly;
         
         double v2x=x2-x1;
         double v2y=y2-y1;
         
         double num=v2x*(tly-y1)+v2y*(x1-tlx);
         double nom=v1x*v2y-v2x*v1y;
         
         // Parallel lines give nom 0, so alpha becomes infinite or NaN, the range test fails and
         // nothing is set.
         double alpha=num/nom;
         // beta is the fraction along the edge where the two meet.
         double beta=(v1x*(tly-y1)+v1y*(x1-tlx))/nom;
         // Only alpha and beta within [0,1] lie on this segment and on the edge, so a crossing of
         // an edge's extension beyond the box is not taken.
         if (0.0<=alpha && alpha<=1.0 && 0.0<=beta && beta<=1.0) {
            i_x=(int)(tlx+alpha*v1x);
            i_y=(int)(tly+alpha*v1y);
         }
      }
      
      /**
       * Tests all four crop edges in turn. Whichever edge the line crosses sets i_x/i_y.
       */
      public void compute_intersection(FreeHep f) {
         // Edges are tried in the order top, bottom, left, right, and each hit overwrites the
         // previous one, so when several edges are crossed the last one in that order wins.
         intersect(f.c_left ,f.c_top   ,f.c_right,f.c_top   );
         intersect(f.c_left ,f.c_bottom,f.c_right,f.c_bottom);
         intersect(f.c_left ,f.c_top   ,f.c_left ,f.c_bottom);
         intersect(f.c_right,f.c_top   ,f.c_right,f.c_bottom);
      }
      
      /**
       * Bounds are inclusive, so a point exactly on an edge counts as inside.
       */
      public boolean inside(FreeHep f, int x, int y) {
         boolean res=true;
         if(x<f.c_left)   res=false;
         if(x>f.c_right)  res=false;
         if(y<f.c_top)    res=false;
         if(y>f.c_bottom) res=false;
         return res;
      }
      
      /**
       * A line with both ends outside the box is dropped even if it passes through the box. A line
       * with one end outside is shortened to the computed edge point.
       */
      public void run (FreeHep f, VectorGraphics vg) {
         boolean ignore=false;
         int x1=tlx, y1=tly, x2=brx, y2=bry;
         
         if(f.use_crop) {
            boolean inside_tl=inside(f,tlx,tly);
            boolean inside_br=inside(f,brx,bry);
            if (inside_tl || inside_br) {
               // at least one point inside, let's find out where the intersection is before displaying.
               compute_intersection(f);
               
               // Only the drawn copy is clipped; the stored endpoints stay for later repaints and
               // exports.
               if(!inside_tl) { x1=i_x; y1=i_y; }
               if(!inside_br) { x2=i_x; y2=i_y; }
            } else
               ignore=true;
         }
         if (!ignore) vg.drawLine(x1,y1,x2,y2); 
      }
   }
   
   /**
    * Sets the font for later text commands; the centred and right-aligned text measure with
    * whatever font is current when they run.
    */
   class OpFont extends Operation {
      Font f;
      
      public OpFont(Font f) {
         this.f=f;
      }
      
      public void run (FreeHep fh, VectorGraphics vg) {
         vg.setFont(f);
      }    
   }
   
   /**
    * Crops by the anchor point only: text starting inside the box is drawn in full even if it runs
    * past the right edge. y is the baseline.
    */
   class OpText extends Operation {
      int x;
      int y;
      String t;
      
      public OpText(int x, int y, String t) {
         this.x=x;
         this.y=y;
         this.t=t;
      }
      
      public void run (FreeHep f, VectorGraphics vg) {
         boolean ignore=false;
         if(f.use_crop) {
            if(x<f.c_left) ignore=true;
            if(x>f.c_right) ignore=true;
            if(y<f.c_top) ignore=true;
            if(y>f.c_bottom) ignore=true;
         }
         if (!ignore)
            vg.drawString(t,x,y);
      }
   }

   class OpCTxt extends Operation {
      int x;
      int y;
      String t;
      
      public OpCTxt(int x, int y, String t) {
         this.x=x;
         this.y=y;
         this.t=t;
      }
      
      public void run (FreeHep f, VectorGraphics vg) {
         boolean ignore=false;
         if (f.use_crop) {
            if(x<f.c_left) ignore=true;
            if(x>f.c_right) ignore=true;
            if(y<f.c_top) ignore=true;
            if(y>f.c_bottom) ignore=true;
         }
         // Centres on x. A string 40 units wide at x=100 is drawn from 80.
         int w = vg.getFontMetrics(vg.getFont()).stringWidth(t);
         if (!ignore)
            vg.drawString(t,x-w/2,y);
      }
   }
   
   class OpRTxt extends Operation {
      int x;
      int y;
      String t;

      public OpRTxt(int x, int y, String t) {
         this.x=x;
         this.y=y;
         this.t=t;
      }
      
      public void run (FreeHep f, VectorGraphics vg) {
         boolean ignore=false;
         if(f.use_crop) {
            if(x<f.c_left) ignore=true;
            if(x>f.c_right) ignore=true;
            if(y<f.c_top) ignore=true;
            if(y>f.c_bottom) ignore=true;
         }
         // Ends the string at x. A string 40 units wide at x=100 starts at 60.
         int w = vg.getFontMetrics(vg.getFont()).stringWidth(t);
         if (!ignore)
            vg.drawString(t,x-w,y);
      }
   }
   
   /**
    * Only the top-left anchor is tested against the crop box; the scaled image may extend past it.
    */
   class OpImg extends Operation {
      int x;
      int y;
      int w;
      int h;
      BufferedImage bi;
      
      public OpImg(int x, int y, BufferedImage bi, int w, int h) {
         this.x=x;
         this.y=y;
         this.bi=bi;
         this.w=w;
         this.h=h;
      }

      public void run (FreeHep f, VectorGraphics vg) {
         boolean ignore=false;
         if(f.use_crop) {
            if(x<f.c_left) ignore=true;
            if(x>f.c_right) ignore=true;
            if(y<f.c_top) ignore=true;
            if(y>f.c_bottom) ignore=true;
         }
         if (!ignore) {
            // scale the image to the requested width and height
            double iw=bi.getWidth();
            double ih=bi.getHeight();
            
            // Scale factors map the image onto w by h. A 200 by 100 image with w=100, h=100 gives
            // xf 0.5 and yf 1.0.
            double xf=w/iw;
            double yf=h/ih;
            
            double m00=xf;
            double m10=0.0;
            double m01=0.0;
            double m11=yf;
            double m02=0.0;
            double m12=0.0;
            
            // Pure scaling with zero translation; the position comes from the x and y given to
            // drawImage.
            AffineTransform at=new AffineTransform(m00,m10,m01,m11,m02,m12);
            RenderingHints rh=new RenderingHints(RenderingHints.KEY_COLOR_RENDERING , RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            
            AffineTransformOp ato=new AffineTransformOp(at,rh);
            vg.drawImage(bi,ato,x,y);
         }
      }
   }
   
   /* --------------------------------------------------------------------------- */
   
   boolean use_crop;
   /**
    * Raw list of commands in recording order; paintComponent casts each entry to Operation, so any
    * other object passed to add fails with ClassCastException at paint time.
    */
   List operations;

   Font current_font;

   /* dimension where to restrain the text to   */
   /* numbers are inclusive. The range of text must fit. */
   int c_left;
   int c_right;
   int c_top;
   int c_bottom;
   
   /**
    * Appends without checks; every drawing method below goes through here.
    */
   public
   void add(Object o){
      operations.add(o);
   }

   @Override
   public
   void paintComponent (Graphics g) {
      // A null graphics leaves nothing to draw on, so painting is skipped.
      if (g==null)
         return;

      VectorGraphics vg=VectorGraphics.create(g);

      Iterator i=operations.iterator();
      while(i.hasNext()){
         Operation op=(Operation)i.next();
         op.run(this,vg);
      }
   }
   
   public
   void color(Color c) {
      add(new OpColor(c));
   }

   /**
    * Filled rectangle, clipped by OpRect.crop when a crop box is set.
    */
   public
   void block(int tlx, int tly, int brx, int bry) {
      add(new OpRectOpaque(tlx,tly,brx,bry));
   }
   
   /**
    * Filled rounded rectangle with corner arcs a sixth of its size.
    */
   public
   void rblck(int tlx, int tly, int brx, int bry) {
      add(new OpRoundOpaque(tlx,tly,brx,bry));
   }
   
   public
   void width (double lw) {
      add(new OpWidth(lw));
   }
   
   public
   void line(int tlx, int tly, int brx, int bry) {
      add(new OpLine(tlx,tly,brx,bry));
   }
   
   /**
    * Outlined rectangle, drawn with the current colour and line width.
    */
   public
   void rect(int tlx, int tly, int brx, int bry) {
      add(new OpRectOutline(tlx,tly,brx,bry));
   }
   
   public
   void rrct(int tlx, int tly, int brx, int bry) {
      add(new OpRoundOutline(tlx,tly,brx,bry));
   }

   public
   void font(Font f) {
      add(new OpFont(f));
   }

   public
   void text(int x, int y, String t) {
      add(new OpText(x,y,t));
   }
   
   public
   void ctxt(int x, int y, String t) {
      add(new OpCTxt(x,y,t));
   }

   public
   void rtxt(int x, int y, String t) {
      add(new OpRTxt(x,y,t));
   }

   public
   void image(int x, int y, BufferedImage bi, int w, int h) {
      add(new OpImg(x,y,bi,w,h));
   }

   /**
    * Records no command and only ever turns cropping on; the box takes effect for the whole list
    * on the next replay.
    */
   public
   void crop(int left, int top, int right, int bottom) {
      use_crop=true;
      c_left=left;
      c_right=right;
      c_top=top;
      c_bottom=bottom;
   }

   // Code to interface to headless mode with freehep. 
   private 
   void prep () {
      // Places the panel in a freehep Headless frame, packs it and makes it visible, so the
      // component is laid out before it is printed into an export graphics.
      final Headless headless=new Headless(this);
      headless.pack();
      headless.setVisible(true);      
   }
   
   /**
    * print reaches paintComponent through the Swing paint chain, so the recorded list is replayed
    * between startExport and endExport. The stream is left open for the caller.
    */
   public
   void write(VectorGraphics graphics) throws FileNotFoundException {
      graphics.startExport();
      print(graphics);
      graphics.endExport();
   }
   
   /**
    * The caller owns the stream and must close it.
    */
   public
   void streamEMF(OutputStream os) throws FileNotFoundException, IOException {
      prep();
      VectorGraphics graphics=new EMFGraphics2D(os,this);
      write(graphics);
   }

   public
   void writeEMF(String out) throws FileNotFoundException, IOException {
      // The file is closed in finally, even when the export throws.
      OutputStream os=new FileOutputStream(out);
      try {
         streamEMF(os);
      } finally {
         os.close();
      }
   }
   
   /**
    * Parallel arrays: attribs[i] is paired with values[i].
    */
   String [] attribs={"PageSize","Orientation","FitToPage"};
   String [] values={"A4","Best Fit","true"};
   
   public
   void streamPDF(OutputStream os) throws FileNotFoundException, IOException {
      Class cls=FreeHep.class;
      // Each key is prefixed with the PDFGraphics2D class name and a dot, e.g.
      // org.freehep.graphicsio.pdf.PDFGraphics2D.PageSize.
      String pfx=PDFGraphics2D.class.getName()+".";
      Properties p=new Properties();
            
      int j=attribs.length;
      for (int i=0; i<j; i++) {
         String att=pfx+attribs[i];
         // Looked up through the project's Properties helper, keyed by this class, with values[i]
         // passed alongside the key.
         String val=net.os10000.bldsys.lib_properties.Properties.get(cls,att,values[i]);
         p.setProperty(att,val);
      }
     
      prep();
      VectorGraphics graphics=new PDFGraphics2D(os,this);
      // Properties are set before write so that they apply to the export.
      graphics.setProperties(p);
      write(graphics);
   }
   
   public
   void writePDF(String out) throws FileNotFoundException, IOException {      
      OutputStream os=new FileOutputStream(out);
      try {
         streamPDF(os);
      } finally {
         os.close();
      }
   }

   public
   void streamGIF(OutputStream os) throws FileNotFoundException, IOException {
      prep();
      VectorGraphics graphics=new GIFGraphics2D(os,this);
      write(graphics);
   }

   public
   void writeGIF(String out) throws FileNotFoundException, IOException {
      OutputStream os=new FileOutputStream(out);
      try {
         streamGIF(os);
      } finally {
         os.close();
      }
   }
   
  /**
   * Preferred, minimum, maximum and actual size are all fixed to dim, so layout and export keep
   * the same size. Cropping starts off.
   */
  public 
  FreeHep(Dimension dim) {
    setPreferredSize(dim);
    setMinimumSize(dim);
    setMaximumSize(dim);
    setSize(dim);
    operations = new LinkedList();
    use_crop=false;
  }
  
  /**
   * Sample figure: a white background, two black diagonals 4 wide, a border and a text line;
   * export it with writePDF, writeEMF or writeGIF.
   */
  public void test(){
    color(Color.white);
    block(5,5,595,395);
    color(Color.black);
    width(4);
    line(5,5,595,395);
    line(5,395,595,5);
    rect(5,5,595,395);
    font(new Font("Dialog", Font.PLAIN, 12));
    text(10,10,"Hello World!");
  }
}
