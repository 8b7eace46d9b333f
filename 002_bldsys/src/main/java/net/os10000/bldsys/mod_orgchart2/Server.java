/*
 * Builds a fixed sample tree, renders it as a 1024x768 GIF with one info line and writes it to
 * orgchart.gif, using settings from mod_orgchart.properties.
 */
package net.os10000.bldsys.mod_orgchart2;

import java.io.FileOutputStream;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class Server
{
  
  /**
   * The root has nine children, and only CIO, Delivery and FRE have two or more, so the search
   * sees 3 branching nodes among 18 boxes. With default settings this is at most 8, so the 5
   * enabled types give 125 exhaustive layouts.
   */
  public static Org demo_org()
  {
        Org cio = Org.make_Org(null, "CIO", "Alex");
        Org.make_Org(cio, "Assistant",   "Bianca");
        Org delivery = Org.make_Org(cio, "Delivery",   "Colin");
        Org.make_Org(delivery, "Products",   "Dana");
        Org.make_Org(delivery, "Delivery",   "Elena");
        Org.make_Org(cio, "DGF AMNO",   "Fiona",  40.0, 40.0);
        Org.make_Org(cio, "DGF EMEA",   "George", 20.0, 20.0);
        Org.make_Org(cio, "DGF ASPA",   "Hiro",   10.0, 10.0);
        Org fre = Org.make_Org(cio, "FRE",   "Ivan", 100.0, 100.0);
        Org.make_Org(fre, "Build",   "Jonas",              3.0, 3.0);
        Org.make_Org(fre, "Customer Integration",   "Karl",   2.0, 2.0);
        Org.make_Org(fre, "Planning", "Lukas",   2.0, 2.0);
        Org.make_Org(fre, "Assistant",   "Mia");
        Org req = Org.make_Org(cio, "S&P",   "Nils");
        Org.make_Org(req, "Quality",          "Otto");
        Org.make_Org(cio, "Architecture",   "Paula");
        Org  ads = Org.make_Org(cio, "GSM", "nobody");
        Org.make_Org(ads, "FRE", "Quentin");
        return cio;
  }
  
    public static void main(String[] args)
    {
        // Loaded before any Org is built, because the first constructor call runs init(), which
        // reads the settings once.
        Properties.load("mod_orgchart.properties");
        Logger l = new Logger("Orgchart");
        l.loglnts("begin.");
        Org o = demo_org();
        try
        {
            Vector info = new Vector();
            info.add("*info text here*");
            byte[] img = o.render(l, info, 1024.0, 768.0,"gif");
            FileOutputStream fos = new FileOutputStream("orgchart.gif");
            try
            {
                fos.write(img);
            }
            finally
            {
                fos.close();
            }
        }
        catch(Exception e)
            {
            l.log_stacktrace(e);
            }
        l.loglnts("done.");
    }
 
}
