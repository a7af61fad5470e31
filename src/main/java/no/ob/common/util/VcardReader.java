/*
 * Handles key and value pairs for vCard input, storing properties only while inside a BEGIN:VCARD
 * block.
 */
package no.ob.common.util;

import android.util.Log;

public class VcardReader extends AbstractCalReader implements Vcard
{
  @Override
  protected void process(final String key,final String value)
    {
    int mode=0;
    /* system vCard props */
    if (key.equals("BEGIN"))
      {
      
      if (value.equals("VCARD"))
        mode=Vcard.VCARD;
    
      // Any BEGIN resets the type and clears stored properties, so a non-VCARD BEGIN sets mType to
      // 0 and later lines are only debug-logged.
      mType = mode;
      mProps.clear();
      }
    else if (key.equals("END"))
      {
      // END lines carry no property
      }
    else
      {
      if (mType==Vcard.VCARD)
        {
        setValue(key,value);
        }
      else
        {
        Log.d("VCARD",key+": "+value);
        }
      }
    }
}
