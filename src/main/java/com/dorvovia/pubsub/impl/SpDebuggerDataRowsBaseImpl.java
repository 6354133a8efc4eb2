package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerDataRows;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.util.Vector;

/**
 * Holds one stream's rows as given. Each row is a Vector whose element i belongs to column i of
 * _columnNames.
 */
class SpDebuggerDataRowsBaseImpl implements SpDebuggerDataRows {

  private String _streamName;

  private Vector _dataRows;

  private Vector _columnNames;

  private Vector _columnTypes;

  private Vector _opCodes;

  private Vector _flags;

  void setDataRows(String streamName, Vector dataRows, Vector columnNames,
      Vector columnTypes, Vector opCodes, Vector flags) {
    // Stores the caller's vectors by reference, with no copy, so later changes to them show
    // through these getters.
    _streamName = streamName;
    _dataRows = dataRows;
    _columnNames = columnNames;
    _columnTypes = columnTypes;
    _opCodes = opCodes;
    _flags = flags;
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
   * Returns a vector of records from the stream. Each record consists of vector
   * of column values.<br>
   * The value of each column is a primitive data type wrapped by the Java
   * wrapper class.<br>
   * 
   * @return a vector of records from the stream. The record is represented by a
   *         vector of values where the the value of each column is a primitive
   *         data type wrapped by the Java wrapper class.
   * 
   */
  public Vector getDataRows() {
    return _dataRows;
  }

  /**
   * Returns a vector of operation codes for the records in the stream.
   * 
   * @return a vector of operation codes for the records in the stream.
   * 
   */
  public Vector getOpCodes() {
    return _opCodes;
  }

  /**
   * Returns a vector of flags for the records in the stream.
   * 
   * @return a vector of flags for the records in the stream.
   * 
   */
  public Vector getDataFlags() {
    return _flags;
  }

  /**
   * Returns a vector of column names in the stream.
   * 
   * @return a vector of column names in the stream.
   * 
   */
  public Vector getColumnNames() {
    return _columnNames;
  }

  /**
   * Returns a vector of column type.
   * 
   * @return a vector of column type.
   * 
   */
  public Vector getColumnTypes() {
    return _columnTypes;
  }

  /**
   * Returns the number of records in the stream.
   * 
   * @return the number of records in the stream.
   * 
   */
  public int getNoOfDataRows() {
    // Throws NullPointerException if setDataRows() has not supplied dataRows.
    return _dataRows.size();
  }

  /**
   * Returns the array of values for the given column.
   * 
   * @param columnName
   *          the name of the column
   * @return the array of values for the given column
   * 
   */
  public Vector getColumnValues(String columnName) {
    Vector colValues = new Vector();

    // The first column with the name wins. An unknown name returns an empty vector, and a null
    // name in _columnNames throws.
    for (int i = 0; i < _columnNames.size(); i++) {
      String colName = (String) _columnNames.elementAt(i);
      if (colName.equals(columnName)) {
        // append the column values
        for (int j = 0; j < _dataRows.size(); j++) {
          Vector vector = (Vector) _dataRows.elementAt(j);
          colValues.add(vector.elementAt(i));
        }
        break;
      }
    }
    return colValues;
  }

  /**
   * Returns the type of data for the given column.
   * 
   * @param columnName
   *          the name of the column
   * @return the type of data for the given column
   * 
   */
  public int getColumnType(String columnName) {
    // Column types must be Integer objects. An unknown name returns 6 rather than throwing.
    int dataType = SpStreamDefinition.COLTYPE_NULLVALUE; // returned when the column is not found

    for (int i = 0; i < _columnNames.size(); i++) {
      String colName = (String) _columnNames.elementAt(i);
      if (colName.equals(columnName)) {
        dataType = ((Integer) _columnTypes.elementAt(i)).intValue();
        break;
      }
    }
    return dataType;
  }
}
