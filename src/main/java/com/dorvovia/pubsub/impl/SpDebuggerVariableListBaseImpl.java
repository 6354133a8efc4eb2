package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerVariableList;

import java.util.Vector;

class SpDebuggerVariableListBaseImpl extends SpDebuggerDataRowsBaseImpl
    implements SpDebuggerVariableList {

  /**
   * Returns a vector of names for the list of variable names.
   * 
   * @return a vector of names
   * 
   */
  public Vector getNames() {
    return super.getColumnValues("name");
  }

  /**
   * Returns a vector of types for the list of variable names.
   * 
   * @return a vector of types
   * 
   */
  public Vector getTypes() {
    return super.getColumnValues("type");
  }

  /**
   * Returns the type for the given variable name. If a given variable name is
   * not avaiable then it returns "null".
   * 
   * @param name
   *          name of the variable
   * @return the type for the variable
   * 
   */
  public String getType(String name) {
    // Not found yields the four-letter string "null", not a null reference; callers must compare
    // strings.
    String type = "null";

    Vector names = getNames();
    for (int i = 0; i < names.size(); i++) {
      String strName = (String) names.elementAt(i);
      if (strName.equals(name)) {
        // Values in the "type" column must be Strings. A null entry in "name" throws
        // NullPointerException at the equals call above.
        type = (String) getTypes().elementAt(i);
        break;
      }
    }

    return type;
  }

  /**
   * Returns the stream name for the variable list.
   * 
   * @return the stream name
   * 
   */
  public String getStreamName() {
    return super.getStreamName();
  }
}
