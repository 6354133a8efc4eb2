package com.dorvovia.pubsub.impl;

import java.text.SimpleDateFormat;

/**
 * Helper class to handle string operations.
 */

public final class SpStringUtils {

    /**
    * Parse the data as per the type given.
    * @param type type of the Data to be parsed
    * @param data  actual data in string
    * @param dateFormat object to parse dates
    * @return Object that has the value.
    */

   public static Object parseData(int type, String data, SimpleDateFormat dateFormat) {
   Object dataObject;

        try {
            // Type codes match validateFieldData; type 6 and unknown types yield null.
            switch (type) {
                case 0:
                    dataObject = new Short(data); break;
                case 1:
                    dataObject = new Integer(data); break;
                case 2:
                    dataObject = new Long(data); break;
                case 3:
                    dataObject = new Double(data); break;
                case 4:
                    dataObject = dateFormat.parse(data); break;
                case 5:
                    dataObject = data; break;
                case 6:
                    dataObject = null; break;
                case 7:
                    dataObject = new Double(data); break;
                case 8:
                    dataObject = dateFormat.parse(data); break;
                default:
                   dataObject = null;
           }
       } catch (Exception ex) {
            // Any parse failure, including a null data string or a null dateFormat for types 4 and
            // 8, yields null instead of an exception.
            dataObject = null;
       }
       return dataObject;
    }
}
