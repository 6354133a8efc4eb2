/*
 * Column layout of a stream: the column count, names, types as COLTYPE_* codes, and which columns
 * are keys.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpStreamDefinition
{
    /**
     * Type codes run from 0 to 8 without gaps, so they can index a table of nine entries;
     * SpDebuggerDataRows.getColumnType returns these same values.
     */
    public static final int COLTYPE_INT16 = 0;
    public static final int COLTYPE_INT32 = 1;
    public static final int COLTYPE_INT64 = 2;
    public static final int COLTYPE_DOUBLE = 3;
    public static final int COLTYPE_DATE = 4;
    public static final int COLTYPE_STRING = 5;
    public static final int COLTYPE_NULLVALUE = 6;
    public static final int COLTYPE_MONEY = 7;
    public static final int COLTYPE_TIMESTAMP = 8;

    public int getNumColumns();
    public Vector getColumnNames();
    public Vector getColumnTypes();

    public Vector getKeyColumns();
    public Vector getKeyColumnVector();
    public boolean isKeyColumn(int columnIndex);
}
