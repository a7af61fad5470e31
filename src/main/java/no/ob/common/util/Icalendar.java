/*
 * Component type codes for IcalWriter.write; only VEVENT through VFREEBUSY select a component
 * there.
 */
package no.ob.common.util;

public interface Icalendar
{
public static final int VCALENDAR 	= 0;
public static final int VEVENT 		= 1;
public static final int VTODO 		= 2;
public static final int VJOURNAL 	= 3;
public static final int VFREEBUSY 	= 4;
public static final int VALARM 		= 5;
public static final int VTIMEZONE 	= 6;
}
