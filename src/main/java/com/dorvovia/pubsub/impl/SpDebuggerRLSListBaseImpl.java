package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerRLSList;

import java.util.Vector;

/**
 * Expects the rows to carry "name", "maxtime" and "maxsize" columns. The time and size values must
 * be Long objects, or the lookups throw ClassCastException.
 */
class SpDebuggerRLSListBaseImpl extends SpDebuggerVariableListBaseImpl
    implements SpDebuggerRLSList {

  /**
   * Returns a vector of max times for the list of RLS names.
   * 
   * @return a vector of max times for the list of RLS names
   * 
   */
  public Vector getMaxTimes() {
    return super.getColumnValues("maxtime");
  }

  /**
   * Returns a vector of max sizes for the list of RLS names.
   * 
   * @return a vector of max sizes for the list of RLS names
   * 
   */
  public Vector getMaxSizes() {
    return super.getColumnValues("maxsize");
  }

  /**
   * Returns the max size of the RLS instance corresponding to the given RLS
   * name. If the given RLS name is not available then it returns -1.
   * 
   * @param name
   *          the name of the RLS
   * @return the max size of the RLS instance corresponding to the RLS name.
   *         -1, otherwise
   * 
   */
  public long getMaxSize(String name) {
    // Returns -1 when the name is not found. The first match wins.
    long size = -1;

    Vector names = getNames();
    for (int i = 0; i < names.size(); i++) {
      String strName = (String) names.elementAt(i);
      if (strName.equals(name)) {
        // The index found in the "name" column is reused in the "maxsize" column; both come from
        // the same rows, so positions line up. Each call rebuilds the whole column. If "maxsize"
        // is absent, elementAt throws.
        Long lSize = (Long) getMaxSizes().elementAt(i);
        size = lSize.longValue();
        break;
      }
    }

    return size;
  }

  /**
   * Returns the max time for the RLS instance corresponding to the given RLS
   * name. If the given RLS name is not available then it returns -1.
   * 
   * @param name
   *          the name of the RLS
   * @return the max time for the RLS instance corresponding to the RLS name. -1
   *         otherwise
   * 
   */
  public long getMaxTime(String name) {
    long time = -1;

    Vector names = getNames();
    for (int i = 0; i < names.size(); i++) {
      String strName = (String) names.elementAt(i);
      if (strName.equals(name)) {
        // Same alignment as getMaxSize(). If "maxtime" is absent, elementAt throws.
        Long maxTime = (Long) getMaxTimes().elementAt(i);
        time = maxTime.longValue();
        break;
      }
    }

    return time;
  }
}
