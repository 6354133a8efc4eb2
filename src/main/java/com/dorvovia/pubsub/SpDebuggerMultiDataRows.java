package com.dorvovia.pubsub;

import java.util.Vector;

/**
 * Rows queued on one stream can come from several input streams, so names, types and keys are
 * looked up per row index.
 */
public interface SpDebuggerMultiDataRows
{
    public Vector getDataRows();
    public int getOpCode(int index);
    public Vector getOpCodes();
    public int getDataFlag(int index);
    public Vector getDataFlags();

    public int getNoOfDataRows();

    public String getInStreamName(int index); //Stream name generating this row of data
    public String getStreamName(); // Stream where rows are queued
    public Vector getInStreamNames();

    public Vector getColumnNames(int index); // Column names generating this row of data
    public Vector getColumnTypes(int index); // Column types generating this row of data

    public Vector getKeyColumns(int index); //Base stream info

    // Utility function
    public SpDebuggerDataRows getDebuggerDataRow(int row);

}
