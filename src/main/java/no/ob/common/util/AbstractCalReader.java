/*
 * Parses iCalendar-style text into name/value properties and reads them back as strings, integers
 * and calendars. read unfolds lines that start with a space and holds each property until the next
 * one begins. It then hands that property to the subclass's process, which stores values through
 * setValue. Repeated names build up as ';'-joined values in mProps. Most getters take the last of
 * those values, but getRaw and getCalendars see all of them, and date values are parsed as UTC
 * from their first fifteen characters, so a trailing Z is ignored.
 */
package no.ob.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public abstract class AbstractCalReader
{
   private static final String UTC_FORMAT = "yyyyMMdd'T'HHmmss";
   /**
    * UTC_FORMAT is 17 characters, two of them the quotes around T, so 15 is the length of a
    * yyyyMMddTHHmmss stamp and the cut drops any trailing Z.
    */
   private static final int UTC_FORMAT_LEN = UTC_FORMAT.length() - 2;

   /**
    * Set by subclasses in process and returned by read; it stays 0 until one sets it.
    */
   protected int mType;
   protected String mMethod;
   /**
    * Parses in GMT because the constructor sets that zone; SimpleDateFormat is not thread-safe, so
    * one reader must not be shared between threads.
    */
   protected final SimpleDateFormat utcFormat = new SimpleDateFormat(UTC_FORMAT);
   protected Properties mProps = new Properties();

   public AbstractCalReader()
   {
      utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
   }

   public int getType() { return mType; }
   public String getMethod() { return mMethod; }

   /**
    * Parses the last value of pName. A missing name returns the current time, and a value shorter
    * than 15 characters or not in the format is logged and also yields the current time.
    */
   public Calendar getCalendar(String pName)
   {
      Calendar calendar = Calendar.getInstance();
      try
      {
         String value = _get(pName);
         if (null != value) {
            Date date = utcFormat.parse(value.substring(0, UTC_FORMAT_LEN));
            calendar.setTime(date);
         }
      }
      catch (Exception pe)
      {
         Log.e("getCalendar", pe.getMessage(), pe);
      }
      return calendar;
   }

   public Calendar[] getCalendars(String pName)
   {
      Calendar[] pDate;
      Calendar calendar = Calendar.getInstance();
      // Reads the raw ';'-joined list, so every repeated value is returned, not just the last one.
      String value = mProps.getProperty(pName);
      if (value == null)
      {
         pDate = null;
      }
      else
      {
         String values[] = value.split(";");
         // Only the first value decides the layout: a '/' after its first character means
         // start/end periods, giving two calendars per value.
         if (values[0].indexOf('/') > 0)
         {
            // Periods: start and end of each period
            pDate = new Calendar[2 * values.length];
            // One Calendar is reused and cloned into each slot, so a part that fails to parse, or
            // a period without an end, silently repeats the previous slot's time, or the current
            // time in slot 0.
            for (int i = 0; i < values.length; i++)
            {
               String v[] = values[i].split("/");
               try
               {
                  calendar.setTime(utcFormat.parse(v[0].substring(0, UTC_FORMAT_LEN)));
               }
               catch (Exception pe)
               {
               }
               pDate[2 * i] = (Calendar) calendar.clone();
               try
               {
                  calendar.setTime(utcFormat.parse(v[1].substring(0, UTC_FORMAT_LEN)));
               }
               catch (Exception pe)
               {
               }
               pDate[2 * i + 1] = (Calendar) calendar.clone();
            }
         }
         else
         {
            pDate = new Calendar[values.length];
            for (int i = 0; i < values.length; i++)
            {
               try
               {
                  calendar.setTime(utcFormat.parse(values[i].substring(0, UTC_FORMAT_LEN)));
               }
               catch (Exception e)
               {
               }
               pDate[i] = (Calendar) calendar.clone();
            }
         }
      }
      return pDate;
   }

   public int getInt(String pName)
   {
      int val = 0;
      try
      {
         String value = _get(pName);
         // A missing, empty or non-numeric value ends in the catch and gives 0; "+12" gives 12.
         if (value.charAt(0) == '+')
         {
            value = value.substring(1);
         }
         val = Integer.parseInt(value);
      }
      catch (Exception e)
      {
      }
      return val;
   }

   public String get(String pName)
   {
      String value = _get(pName);
      if (value == null)
      {
         value = "";
      }
      return value;
   }

   /**
    * Returns null when the name was never set; a value that itself holds ';' is split too, so only
    * its tail comes back.
    */
   public String _get(String pName)
   {
      String value = mProps.getProperty(pName);

      if (value != null)
      {
         // Last of the ';'-joined values
         String val[] = value.split(";");
         value = val[val.length - 1];
      }

      return value;
   }

   public String getRaw(String pName)
   {
      return mProps.getProperty(pName);
   }

   protected void setValue(String name, String value)
   {
      // Parameters after ';' in the name are dropped, so "DTSTART;TZID=X" is stored as DTSTART.
      // Repeated names are appended as ';'-joined values in reading order. A "\n" is a line break.
      value = value.replace("\\n", "\n");
      int i = name.indexOf(';');
      if (i > 0) name = name.substring(0, i);
      if (mProps.containsKey(name))
      {
         String v = mProps.getProperty(name);
         value = v + ";" + value;
      }
      mProps.setProperty(name, value);
   }

   /**
    * Processing of a property waits until the next property line appears, because a following
    * space-led line may still extend its value.
    */
   public int read(InputStream pis) throws IOException
   {
      BufferedReader br = new BufferedReader(new InputStreamReader(pis));
      String name = null;
      String value = null;

      while (true)
      {
         String line = br.readLine();
         if (line == null)
         {
            if (name != null)
            {
               process(name, value);
            }
            br.close();
            // mType is what process() set for the last BEGIN line of a known component.
            return mType;
         }

         // delim must be above 0, so a line starting with ':' is handled like a line without a
         // colon.
         int delim = line.indexOf(':');
         if (delim > 0)
         {
            // value is null only at the start and after a line without a colon, and that line's
            // text is then put in front of this key.
            if (value == null)
            {
               name = (name == null ? "" : name) + line.substring(0, delim).trim();
               value = line.substring(delim + 1);
            }
            else if (name != null)
            {
               String subject = "";
               // A space-led line holding a colon starts a new property instead of continuing; the
               // text after the last escaped "\n" of the pending value moves to the front of the
               // new name.
               if (line.charAt(0) == ' ')
               {
                  int ix = value.lastIndexOf("\\n");
                  if (ix > 0)
                  {
                     subject = value.substring(ix + 2);
                     value = value.substring(0, ix);
                  }
               }

               process(name, value);
               name = subject + line.substring(0, delim).trim();
               value = line.substring(delim + 1);
            }
         }
         else if (line.length() > 0)
         {
            if (line.charAt(0) == ' ')
            {
               // Only the folding space is removed before the text is appended.
               value += line.substring(1); // Continuation
            }
            else
            {
               // A non-empty line without a colon ends the pending property and becomes the name
               // prefix for the next colon line.
               process(name, value);
               name = line.trim();
               value = null;
            }
         }
      }
   }

   /**
    * Called once per property, BEGIN and END lines included, in file order.
    */
   abstract protected void process(String name, String value);

}
