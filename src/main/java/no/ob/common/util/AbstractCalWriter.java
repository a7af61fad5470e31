/*
 * Collects calendar properties in mProps and writes them as NAME:value lines ending in CRLF.
 * Callers fill in values with the put methods. A subclass's write then calls testWrite or binWrite
 * for each name, in the order it chooses, and a ';'-joined value becomes one line per part. Dates
 * are formatted in UTC with a literal trailing Z, which AbstractCalReader's 15-character cut
 * removes again.
 */
package no.ob.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

public abstract class AbstractCalWriter
{
   protected OutputStreamWriter mWriter;
   protected String mMethod;
   protected Properties mProps = new Properties();

   /**
    * Gives 16 characters, the 15-character stamp plus Z; the constructor sets GMT so the stamp is
    * UTC.
    */
   protected final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

   public AbstractCalWriter(OutputStreamWriter ps)
   {
      mWriter = ps;
      utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
   }

   public AbstractCalWriter(OutputStream ps)
   {
      this(new OutputStreamWriter(ps));
   }

   public String dtFormat(Calendar calendar)
   {
      return utcFormat.format(calendar.getTime());
   }

   public void putCalendar(String name, Calendar calendar)
   {
      put(name, dtFormat(calendar));
   }

   public void putMethod(String method)
   {
      mMethod = method;
   }

   /**
    * Zero or a negative number writes no SEQUENCE at all.
    */
   public void putSeqNo(int seq)
   {
      if (seq > 0)
      {
         putInt("SEQUENCE", seq);
      }
   }

   /**
    * A null value is ignored, and an existing value under the same name is replaced. A line break
    * is written as the two characters "\n", so a value stays on its line.
    */
   public void put(String name, String value)
   {
      if (value != null)
      {
         mProps.setProperty(name, value.replace("\n", "\\n"));
      }
   }

   /**
    * An empty list leaves value null, so put stores nothing and an earlier value under the name
    * stays.
    */
   public void put(String name, ArrayList<String> array)
   {
      // Joined with ';', so testWrite writes one line per value
      String value = null;
      for (String s : array)
      {
         value = (value == null) ? s : value + ";" + s;
      }
      put(name, value);
   }

   public void putInt(String name, int value)
   {
      mProps.setProperty(name, "" + value);
   }

   public abstract void write(int mask) throws IOException;

   protected void testWrite(String n) throws IOException
   {
      String value = mProps.getProperty(n);
      if (value != null)
      {
         String[] values = value.split(";");
         // split drops trailing empty parts, so length is 0 only for a value made solely of ';',
         // which is then written whole; an empty value still gives one "NAME:" line.
         if (values.length == 0)
         {
            mWriter.write(n + ":" + value + "\r\n");
         }
         else
         {
            for (String v : values)
            {
               mWriter.write(n + ":" + v + "\r\n");
            }
         }
      }
   }

   /**
    * Same as testWrite but with ENCODING=b, which in iCalendar marks base64, so each stored part
    * must already be base64 text.
    */
   protected void binWrite(String n) throws IOException
   {
      String value = mProps.getProperty(n);
      if (value != null)
      {
         String[] values = value.split(";");
         if (values.length == 0)
         {
            mWriter.write(n + ";ENCODING=b:" + value + "\r\n");
         }
         else
         {
            for (String v : values)
            {
               mWriter.write(n + ";ENCODING=b:" + v + "\r\n");
            }
         }
      }
   }

}
