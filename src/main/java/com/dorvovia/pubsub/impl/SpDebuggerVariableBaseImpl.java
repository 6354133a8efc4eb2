package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerVariable;

class SpDebuggerVariableBaseImpl implements SpDebuggerVariable {

  private String _variableName;

  private String _streamName;

  private Object _value;

  /**
   * Stores the name, stream and value as given. The value is a wrapper object held by reference.
   */
  void setVariableInfo(String variableName, String streamName, Object value) {
    _variableName = variableName;
    _streamName = streamName;
    _value = value;
  }

  /**
   * Returns the name of the variable.
   * 
   * @return the name of the variable
   * 
   */
  public String getName() {
    return _variableName;
  }

  /**
   * Returns the value of the variable. The value is a primitive data type
   * wrapped by the Java wrapper class.
   * 
   * @return value of the variable
   * 
   */
  public Object getValue() {
    return _value;
  }

  /**
   * Returns the stream name for this variable.
   * 
   * @return the stream name
   * 
   */
  public String getStreamName() {
    return _streamName;
  }
}
