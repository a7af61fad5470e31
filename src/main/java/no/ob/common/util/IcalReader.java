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
      // mode is local and reset on every call, so only BEGIN lines select a component type.
      int mode = 0;
      if (name.equals("BEGIN"))
      {
         if (value.equals("VCALENDAR"))
         {
            mode = 0;
         }
         else if (value.equals("VEVENT"))
         {
            mode = 1;
         }
         else if (value.equals("VTODO"))
         {
            mode = 2;
         }
         else if (value.equals("VJOURNAL"))
         {
            mode = 3;
         }
         else if (value.equals("VFREEBUSY"))
         {
            mode = 4;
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
         case 0:
            // METHOD is stored as a property and also kept in mMethod.
            setValue(name, value);
            if (name.equals("METHOD"))
            {
               mMethod = value;
            }
            else
            {
               Log.d("VCALENDAR", name + ": " + value);
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            setValue(name, value);
            break;
         default:
            Log.d("UNKNOWN", name + ": " + value);
         }
      }
   }

}
