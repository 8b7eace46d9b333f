package net.os10000.bldsys.lib_properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Program settings, read once from a properties file; keys are the class name, a dot and the
 * setting's name.
 */
public class Properties
{
  /**
   * One table serves the whole program.
   */
  static java.util.Properties values = new java.util.Properties();

  /** Reads the file when it exists; without it every setting keeps its default. */
  public static void load(String file)
  {
    // A missing file is not an error. Each load adds to, or overrides, the keys already read.
    if (!new File(file).isFile()) return;
    try (InputStream in = new FileInputStream(file))
    {
      values.load(in);
    }
    catch (IOException e)
    {
      throw new RuntimeException("cannot read " + file, e);
    }
  }

  public static String get(Class cls, String name, String dflt)
  {
    // An example key is net.os10000.bldsys.mod_webserver.Server.port.
    return values.getProperty(cls.getName() + "." + name, dflt);
  }
}
