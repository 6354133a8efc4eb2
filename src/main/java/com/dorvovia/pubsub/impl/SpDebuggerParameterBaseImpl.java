package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerParameter;

class SpDebuggerParameterBaseImpl implements SpDebuggerParameter {

  private String _parameterName;

  private Object _value;

  void setParameterInfo(String parameterName, Object value) {
    // Stores the name and value as given; the value is kept as a plain Object reference.
    _parameterName = parameterName;
    _value = value;
  }

  /**
   * Returns the parameter name.
   * 
   * @return the parameter name
   * 
   */
  public String getName() {
    return _parameterName;
  }

  /**
   * Returns the parameter value.
   * 
   * @return the parameter value
   * 
   */
  public Object getValue() {
    return _value;
  }
}
