/*
 * Writes one vCard 3.0 record through the inherited property store and writer, replacing
 * IcalWriter's component logic; the type argument to write is ignored.
 */
package no.ob.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class VcardWriter extends IcalWriter implements Vcard
{

  public VcardWriter(OutputStream os)
    {
    super(os);
    }
  public VcardWriter(OutputStreamWriter osw)
    {
    super(osw);
    }

  @Override
  public void write(final int aDummy) throws IOException
    {
    mWriter.write("BEGIN:VCARD\r\n");
    mWriter.write("VERSION:3.0\r\n");

    // Keys carry their parameters, so work and home telephone, address and label entries are
    // separate properties that differ only in TYPE.
    testWrite("N");         // Personal Information
    testWrite("FN");
    testWrite("ORG");
    testWrite("TITLE");
    testWrite("PHOTO;VALUE=URL;TYPE=GIF");
    testWrite("TEL;TYPE=WORK,VOICE");   // Communication Parameters
    testWrite("TEL;TYPE=HOME,VOICE");
    testWrite("ADR;TYPE=WORK"); // Work Address
    testWrite("LABEL;TYPE=WORK");
    testWrite("ADR;TYPE=HOME"); // Home Address
    testWrite("LABEL;TYPE=HOME");
    testWrite("EMAIL;TYPE=PREF,INTERNET");
    testWrite("REV");
    // KEY goes through binWrite rather than testWrite, the only property handled that way here.
    binWrite("KEY");

    mWriter.write("END:VCARD\r\n");
    // Closing makes each instance good for a single card.
    mWriter.close();
    }
}
