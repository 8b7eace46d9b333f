package net.os10000.bldsys.lib_logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug log on standard output; every line names the logger that wrote it.
 */
public class Logger
{
  String name;

  public Logger(String name)
  {
    this.name = name;
  }

  String timestamp()
  {
    // A new SimpleDateFormat is made on each call. The format is yyyy-MM-dd HH:mm:ss.SSS followed
    // by [name].
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + name + "] ";
  }

  /** Writes text with a timestamp and no line break added. */
  public synchronized void log_samets(String txt)
  {
    System.out.print(timestamp() + txt);
    // No line break is written, so the output is flushed to show the text at once.
    System.out.flush();
  }

  public synchronized void loglnts(String txt)
  {
    System.out.println(timestamp() + txt);
  }

  public synchronized void logln(String txt)
  {
    System.out.println(txt);
  }

  public void log_stacktrace(Exception e)
  {
    loglnts(e.toString());
    // This method is not synchronized, so lines from other threads can fall between the message
    // and the trace.
    e.printStackTrace(System.out);
  }

  public void msleep(long ms)
  {
    // An interrupt is swallowed: the sleep may end early and the interrupt flag is cleared.
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }

  /** Halts the calling thread: idles forever and never returns. */
  public void loop_indefinitely()
  {
    while (true)
    {
      // Since msleep swallows interrupts, interrupting the thread does not end this loop.
      msleep(60000L);
    }
  }
}
