/*
 * Rows of one named RLS on a stream, with column names and types; SpPlatform.getRLS takes one.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpDebuggerRLS
{
    public Vector getDataRows();

    public String getName();

    public String getStreamName();

    public int getNoOfDataRows();

    public Vector getColumnNames();
    public Vector getColumnTypes();
}
