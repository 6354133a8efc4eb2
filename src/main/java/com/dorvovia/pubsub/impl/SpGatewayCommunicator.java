package com.dorvovia.pubsub.impl;

import java.io.IOException;
import java.util.Vector;

/**
 * Base class for the gateway communicators; row definition reading is shared by all implementations.
 */
public abstract class SpGatewayCommunicator implements SpGatewayCommunicatorCommon {
  public abstract int readName(Vector v) throws IOException;

  public abstract int readInteger() throws IOException;

  public int readRowDef(Vector streamNameVector, Vector rowDefVector) throws IOException {
    int rc = 0;
    int numCols = 0;
    Vector colNameVector = new Vector();
    Vector colTypeVector = new Vector();
    Vector keysVector = new Vector();
    Vector largestsVector = new Vector();

    // Read the stream name
    rc = readName(streamNameVector);
    if (rc < 0) {
      return rc;
    }

    // Read the number of columns.
    numCols = readInteger();
    if (numCols < 0) {
      return numCols;
    }
    // Read in column names and types
    for (int i = 0; i < numCols; i++) {
      rc = readName(colNameVector);
      if (rc < 0) {
        return rc;
      }
      int type = readInteger();
      if (type < 0) {
        return type;
      }
      colTypeVector.add(new Integer(type));
      // No largest-value information is read; default to 0.
      largestsVector.add(new Integer(0));
    }

    rowDefVector.add(new SpStreamDefinitionBaseImpl(numCols, colNameVector, colTypeVector, keysVector, largestsVector));
    return 0;
  }
}
