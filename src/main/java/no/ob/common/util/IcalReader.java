/*
 * Handles each property that AbstractCalReader.read delivers. A BEGIN of VCALENDAR, VEVENT, VTODO,
 * VJOURNAL or VFREEBUSY sets mType, which read returns, and any other BEGIN value keeps the
 * previous type. END lines are skipped. Every other property goes through a switch on the local
 * mode that either stores it with setValue or logs it.
 */
package no.ob.common.util;

import android.util.Log;

public class IcalReader extends AbstractCalReader implements Icalendar
{
   public IcalReader()
   {
      super();
   }

   protected void process(String name, String value)
   {
      int mode = 0;
      if (name.equals("BEGIN"))
      {
         if (value.equals("VCALENDAR"))
         {
            mode = Icalendar.VCALENDAR;
         }
         else if (value.equals("VEVENT"))
         {
            mode = Icalendar.VEVENT;
         }
         else if (value.equals("VTODO"))
         {
            mode = Icalendar.VTODO;
         }
         else if (value.equals("VJOURNAL"))
         {
            mode = Icalendar.VJOURNAL;
         }
         else if (value.equals("VFREEBUSY"))
         {
            mode = Icalendar.VFREEBUSY;
         }
         else
         {
            // A nested or other component (VALARM, VTIMEZONE) keeps the type set before it.
            mode = mType;
         }
         mType = mode;
      }
      else if (!name.equals("END"))
      {
         switch (mode)
         {
         case Icalendar.VCALENDAR:
            setValue(name, value);
            // METHOD is also kept in mMethod for getMethod; other calendar-level names are stored
            // and then only logged.
            if (name.equals("METHOD"))
            {
               mMethod = value;
            }
            else
            {
               Log.d("VCALENDAR", name + ": " + value);
            }
            break;
         case Icalendar.VEVENT:
         case Icalendar.VTODO:
         case Icalendar.VJOURNAL:
         case Icalendar.VFREEBUSY:
            setValue(name, value);
            break;
         default:
            Log.d("UNKNOWN", name + ": " + value);
         }
      }
   }

}
