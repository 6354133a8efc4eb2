/*
 * Holds a stream's column layout as given: the column count, parallel vectors of names and types,
 * a key-column list and a per-column key flag vector. It also answers whether a column is a key.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpStreamDefinition;

import java.util.Vector;

/**
 * SpStreamDefinitionBaseImpl implements SpStreamDefinition, which is the Definition interface for 
 * the pub/sub platform from the user perspective.
 */

class SpStreamDefinitionBaseImpl implements SpStreamDefinition {

    private int numColumns = 0;
    private Vector columnNames = null;
    private Vector columnTypes = null;
    private Vector keyColumns = null;
    private Vector keyColVector = null;

    /**
     * The vectors are stored by reference and the getters return the same instances, so later
     * changes by the caller show through.
     */
    SpStreamDefinitionBaseImpl (int numColumns, Vector columnNames, Vector columnTypes, Vector keyColumns, Vector keyBitMask) {
        this.numColumns = numColumns;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.keyColumns = keyColumns;
        this.keyColVector = keyBitMask;
    }

    public Vector getColumnNames () {
        return columnNames;
    }

    public int getNumColumns () {
        return numColumns;
    }

    public Vector getColumnTypes () {
        return columnTypes;
    }

    public Vector getKeyColumns () {
        return keyColumns;
    }

    public Vector getKeyColumnVector () {
        return keyColVector;
    }

    /**
     * Reads the per-column flag vector, not keyColumns, and any nonzero Integer marks a key; for
     * flags 1,0,1, column 2 is a key, column 1 is not, and column 3 or -1 returns false.
     */
    public boolean isKeyColumn (int column) {
        if (keyColVector == null) return false;
        if ((column < 0) || (column >= keyColVector.size())) return false;
        return ((((Integer)keyColVector.elementAt(column)).intValue() != 0) ? true : false);
    }
}
