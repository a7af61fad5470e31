/*
 * Type code for vCard records, kept apart from the Icalendar codes 0 to 6.
 */
package no.ob.common.util;

public interface Vcard
{
public static final int VCARD	=10;
}
