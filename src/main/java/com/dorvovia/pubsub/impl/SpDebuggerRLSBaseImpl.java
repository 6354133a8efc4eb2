package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerRLS;

import java.util.Vector;

class SpDebuggerRLSBaseImpl implements SpDebuggerRLS {

  private String _RLSName;

  private String _streamName;

  private Vector _keys;

  private Vector _dataRows;

  private Vector _columnNames;

  private Vector _columnTypes;

  /**
   * Parameter order differs from field order: column names and types come before keys and rows.
   * Callers must follow the parameter order.
   */
  void setRLSInfo(String RLSName, String streamName, Vector columnNames,
      Vector columnTypes, Vector keys, Vector dataRows) {
    _RLSName = RLSName;
    _streamName = streamName;
    _keys = keys;
    _dataRows = dataRows;
    _columnNames = columnNames;
    _columnTypes = columnTypes;
  }

  /**
   * Returns the name of the RLS instance.
   * 
   * @return the name of the RLS instance
   * 
   */
  public String getName() {
    return _RLSName;
  }

  /**
   * Returns the names of the columns of the stream corresponding to the RLS
   * name.
   * 
   * @return names of the columns of the stream corresponding to the RLS name
   * 
   */
  public Vector getColumnNames() {
    return _columnNames;
  }

  /**
   * Returns the types of the columns of the stream corresponding to the RLS
   * name.
   * 
   * @return types of the columns of the stream corresponding to the RLS name
   * 
   */
  public Vector getColumnTypes() {
    return _columnTypes;
  }

  /**
   * Returns a vector of records in the RLS. Each record consists of vector of
   * values.
   * 
   * @return a vector of records in the RLS. Each record consists of vector of
   *         values.
   * 
   */
  public Vector getDataRows() {
    return _dataRows;
  }

  /**
   * Returns the number of records in the RLS.
   * 
   * @return the number of records in the RLS.
   * 
   */
  public int getNoOfDataRows() {
    // Throws NullPointerException if setRLSInfo() has not supplied dataRows.
    return _dataRows.size();
  }

  /**
   * Returns the name of the stream of the RLS.
   * 
   * @return the stream name
   * 
   */
  public String getStreamName() {
    return _streamName;
  }
}
