/*
 * Where a stream is paused, given by name, location and breakpoint id, with the column names and
 * types at that point.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpPauseState
{
    public String getName();
    public String getLocation();

    public int getBreakpointId();

    public Vector getColumnNames();
    public Vector getColumnTypes();

}
