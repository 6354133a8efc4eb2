package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerDataRows;
import com.dorvovia.pubsub.SpDebuggerMultiDataRows;

import java.util.Vector;

/**
 * This is an implementation of debugger data rows coming from multiple input
 * streams.
 */
class SpDebuggerMultiDataRowsBaseImpl implements SpDebuggerMultiDataRows {

  private String _streamName;

  private Vector _inStreamNames;

  private Vector _dataRows;

  private Vector _columnNames;

  private Vector _columnTypes;

  private Vector _opCodes;

  private Vector _flags;

  /**
   * One Integer per row, giving a position in _inStreamNames. Column names, types and key columns
   * are looked up at that same position, and each of those elements is itself a Vector.
   */
  private Vector _rowStreamIndex;

  private Vector _keyColumns;

  void setDataRows(String streamName, Vector inStreamNames, Vector dataRows,
      Vector columnNames, Vector columnTypes, Vector keyColumns, Vector opCodes,
      Vector flags, Vector rowStreamIndex) {
    _streamName = streamName;
    _inStreamNames = inStreamNames;
    _dataRows = dataRows;
    _columnNames = columnNames;
    _columnTypes = columnTypes;
    _opCodes = opCodes;
    _flags = flags;
    _rowStreamIndex = rowStreamIndex;
    _keyColumns = keyColumns;
  }

  /**
   * Returns the name of the stream.
   * 
   * @return the name of the stream
   * 
   */
  public String getStreamName() {
    return _streamName;
  }

  /**
   * Get the input stream name of the given row index.
   * 
   * @param rowIdx
   *          - the index of the row
   * @return the input stream name of the given row index
   * 
   */
  public String getInStreamName(int rowIdx) {
    // An out-of-range index returns an empty string. A negative index is not checked here, and
    // elementAt throws ArrayIndexOutOfBoundsException.
    if (rowIdx >= _rowStreamIndex.size()) {
      return "";
    }

    Integer idx = (Integer) _rowStreamIndex.elementAt(rowIdx);
    return (String) _inStreamNames.elementAt(idx.intValue());
  }

  /**
   * Get the input stream names.
   * 
   * @return the input stream names
   * 
   */
  public Vector getInStreamNames() {
    return _inStreamNames;
  }

  /**
   * Returns a vector of records from the stream.
   * 
   * @return a vector of records from the stream. Each record consists of vector
   *         of column values.<br>
   *         The value of each column is a primitive data type wrapped by the
   *         Java wrapper class.<br>
   * 
   */
  public Vector getDataRows() {
    return _dataRows;
  }

  /**
   * Get the data values of the given row index.
   * 
   * @param rowIdx
   *          the index of the row
   * @return the data values of the given row index
   * 
   */
  public Vector getDataRow(int rowIdx) {
    // Only the upper bound is checked. Too large returns null; negative throws
    // ArrayIndexOutOfBoundsException.
    if (rowIdx >= getNoOfDataRows()) {
      return null;
    }

    return (Vector) _dataRows.elementAt(rowIdx);
  }

  /**
   * Returns a vector of operation codes for the records in the stream.
   * 
   * @return a vector of operation codes for the records in the stream
   * 
   */
  public Vector getOpCodes() {
    return _opCodes;
  }

  /**
   * Get the operation code for the given row index.
   * 
   * @param rowIdx
   *          the index of the row
   * @return the operation code for the given row index
   * 
   */
  public int getOpCode(int rowIdx) {
    // Too large returns -1, which callers cannot tell apart from a stored -1. Negative throws.
    if (rowIdx >= getNoOfDataRows()) {
      return -1;
    }

    return ((Integer) _opCodes.elementAt(rowIdx)).intValue();
  }

  /**
   * Returns a vector of flags for the records in the stream.
   * 
   * @return a vector of flags for the records in the stream
   * 
   */
  public Vector getDataFlags() {
    return _flags;
  }

  /**
   * Get the data flag for the given row index.
   * 
   * @param rowIdx
   *          the index of the row
   * @return the data flag for the given row index
   * 
   */
  public int getDataFlag(int rowIdx) {
    if (rowIdx >= getNoOfDataRows()) {
      return -1;
    }

    return ((Integer) _flags.elementAt(rowIdx)).intValue();
  }

  /**
   * Returns a vector of column names for the given stream row index.
   * 
   * @param rowIdx
   *          the index of the row
   * @return a vector of column names for the given stream row index
   * 
   */
  public Vector getColumnNames(int rowIdx) {
    if (rowIdx >= getNoOfDataRows()) {
      return null;
    }

    Integer idx = (Integer) _rowStreamIndex.elementAt(rowIdx);
    return (Vector) _columnNames.elementAt(idx.intValue());
  }

  /**
   * Returns a vector of column type for the given stream row index.
   * 
   * @param rowIdx
   *          the index of the row
   * @return a vector of column type for the given stream row index
   * 
   */
  public Vector getColumnTypes(int rowIdx) {
    if (rowIdx >= getNoOfDataRows()) {
      return null;
    }

    Integer idx = (Integer) _rowStreamIndex.elementAt(rowIdx);
    return (Vector) _columnTypes.elementAt(idx.intValue());
  }

  /**
   * Returns the number of records in the stream.
   * 
   * @return the number of records in the stream
   * 
   */
  public int getNoOfDataRows() {
    // The row count is taken from _rowStreamIndex, not from _dataRows.
    return _rowStreamIndex.size();
  }

  /**
   * Returns a vector of key column names for the given stream row index.
   * 
   * @param rowIdx
   *          the index of the row
   * @return a vector of key column names for the given stream row index
   * 
   */
  public Vector getKeyColumns(int rowIdx) {
    if (rowIdx >= getNoOfDataRows()) {
      return null;
    }

    Integer idx = (Integer) _rowStreamIndex.elementAt(rowIdx);
    return (Vector) _keyColumns.elementAt(idx.intValue());
  }

  public SpDebuggerDataRows getDebuggerDataRow(int rowIdx) {
    SpDebuggerDataRowsBaseImpl oneRow = new SpDebuggerDataRowsBaseImpl();

    // For a bad index the returned object has every field null, so its count and column methods
    // throw NullPointerException.
    if (rowIdx < 0 || rowIdx >= getNoOfDataRows()) {
      return oneRow;
    }

    // Builds a one-row view. The row, op code and flag come from position rowIdx; the stream name,
    // column names and types come from that row's stream index. Key columns are not carried over.
    Vector vDataRows = new Vector();
    vDataRows.add(_dataRows.elementAt(rowIdx));
    Vector vOpCodes = new Vector();
    vOpCodes.add(_opCodes.elementAt(rowIdx));
    Vector vFlags = new Vector();
    vFlags.add(_flags.elementAt(rowIdx));
    Integer idx = (Integer) _rowStreamIndex.elementAt(rowIdx);
    oneRow.setDataRows((String) _inStreamNames.elementAt(idx.intValue()),
        vDataRows, (Vector) _columnNames.elementAt(idx.intValue()),
        (Vector) _columnTypes.elementAt(idx.intValue()), vOpCodes, vFlags);
    return oneRow;
  }
}
