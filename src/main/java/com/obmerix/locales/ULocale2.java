package com.obmerix.locales;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ULocale2
{
    /**
     * The zone that the locale names through its Unicode "tz" extension (e.g. "en-US-u-tz-usnyc"),
     * else the default zone.
     */
    public static TimeZone getBestTimeZone(Locale inLocale)
    {
        return (Calendar.getInstance(inLocale).getTimeZone());
    }
    
    /**
     * A calendar for now, in the best zone for the locale.
     */
    public static GregorianCalendar getGregorianCalendar(Locale inLocale)
    {
        return (new GregorianCalendar(getBestTimeZone(inLocale), inLocale));
    }
}
