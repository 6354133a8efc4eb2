package com.dorvovia.pubsub;

import java.util.Date;

/**
 * Null placeholders are zero values, with Date(0) being the epoch, so a real zero equals them
 * under equals().
 */
public final class SpNullConstants
{
    public static Short nullInteger16 = new Short((short) 0);
    public static Integer nullInteger32 = new Integer(0);

    //Long equivalent to Int64
    public static Long nullLong = new Long(0);

    public static Double nullMoney = new Double(0);
    public static Double nullDouble = new Double(0);

    public static Date nullDate = new Date(0);
    public static Date nullTimestamp = new Date(0);

    // All null strings will be sent as string "NULL" encoded in the stream
    public static String nullString = "NULL";

    private SpNullConstants()
    {

    }
}
