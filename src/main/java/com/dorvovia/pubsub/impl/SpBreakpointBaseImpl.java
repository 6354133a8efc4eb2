/*
 * Stores a breakpoint's settings as given to the constructor and returns them unchanged through
 * the SpBreakpoint getters, and no method reassigns a field afterwards. The column name and type
 * Vectors are kept and handed out as the very objects the caller passed, so any change to them is
 * seen by every holder.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpBreakpoint;

import java.util.Vector;

class SpBreakpointBaseImpl implements SpBreakpoint {

    private int _id;
    private String _streamName;
    private String _trigger;
    private String _expr;
    private int _enabledEvery;
    private int _leftToTrigger;
    private boolean _active;
    private Vector _columnNames;
    private Vector _columnTypes;

    SpBreakpointBaseImpl(int id, String streamName, String triggerName,
            String expr, int numRecsToBreak, int leftToTrigger, int active,
            Vector columnNames, Vector columnTypes) {
        _id = id;
        _streamName = streamName;
        _trigger = triggerName;
        _expr = expr;
        _enabledEvery = numRecsToBreak;
        _leftToTrigger = leftToTrigger;
        // Any positive active value counts as active, while zero and negative values do not.
        if (active > 0) {
            _active = true;
        } else {
            _active = false;
        }
        _columnNames = columnNames;
        _columnTypes = columnTypes;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public int getRowsLeftToTrigger() {
        return _leftToTrigger;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    public String getTrigger() {
        return _trigger;
    }

    @Override
    public boolean isActive() {
        return _active;
    }

    @Override
    public boolean isEnabled() {
        // Enabled simply means a nonzero record interval, so a negative interval also reports
        // enabled.
        if (_enabledEvery == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getExpr() {
        return _expr;
    }

    @Override
    public int getEnabledEveryNRecords() {
        return _enabledEvery;
    }

    @Override
    public Vector getColumnNames() {
        return _columnNames;
    }

    @Override
    public Vector getColumnTypes() {
        return _columnTypes;
    }
}
