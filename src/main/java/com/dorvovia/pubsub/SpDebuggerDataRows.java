/*
 * Vectors of data rows, op codes and data flags for one stream, with column values and types also
 * retrievable by column name.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpDebuggerDataRows
{
    public Vector getDataRows();
    public Vector getOpCodes();
    public Vector getDataFlags();

    public int getNoOfDataRows();

    public String getStreamName();

    public Vector getColumnNames();
    public Vector getColumnTypes();

    public Vector getColumnValues(String colName);

    // Returns SpStreamDefinition.COLTYPE_* values
    public int getColumnType(String colName);
}
