package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpStreamDefinition;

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
                case SpStreamDefinition.COLTYPE_INT16:
                    dataObject = new Short(data); break;
                case SpStreamDefinition.COLTYPE_INT32:
                    dataObject = new Integer(data); break;
                case SpStreamDefinition.COLTYPE_INT64:
                    dataObject = new Long(data); break;
                case SpStreamDefinition.COLTYPE_DOUBLE:
                    dataObject = new Double(data); break;
                case SpStreamDefinition.COLTYPE_DATE:
                    dataObject = dateFormat.parse(data); break;
                case SpStreamDefinition.COLTYPE_STRING:
                    dataObject = data; break;
                case SpStreamDefinition.COLTYPE_NULLVALUE:
                    dataObject = null; break;
                case SpStreamDefinition.COLTYPE_MONEY:
                    dataObject = new Double(data); break;
                case SpStreamDefinition.COLTYPE_TIMESTAMP:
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
