/*
 * Holds a pause state's name, location, breakpoint id, column names and column types. The
 * package-private constructor sets them once, and the getters read them back; there are no
 * setters.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPauseState;

import java.util.Vector;

/**
 * <code>SpPauseStateBaseImpl</code> implements SpPauseState API.
 *
 * A simple access-mutator object for managing the Pause State.
 *
 * @see SpPauseState
 */
public class SpPauseStateBaseImpl 
    implements SpPauseState
{

    private String _name;
    private String _location;
    private int _breakpointId;
    private Vector _columnNames;
    private Vector _columnTypes;

    SpPauseStateBaseImpl(
        String name,
        String location,
        int breakpointId,
        Vector columnNames,
        Vector columnTypes) 
    {

        _name = name;
        _location = location;
        _breakpointId = breakpointId;
        // Both vectors are stored as given, not copied, so later changes by the caller show
        // through getColumnNames and getColumnTypes.
        _columnNames = columnNames;
        _columnTypes = columnTypes;
    }

    public String getName() {
        return _name;
    }

    public String getLocation() {
        return _location;
    }

    public int getBreakpointId() {
        return _breakpointId;
    }

    public Vector getColumnNames() {
        return _columnNames;
    }

    public Vector getColumnTypes() {
        return _columnTypes;
    }
}
