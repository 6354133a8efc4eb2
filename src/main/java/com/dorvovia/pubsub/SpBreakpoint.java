/*
 * Read-only view of one debugger breakpoint on a stream. Its trigger, expression and
 * enabledEveryNRecords match the arguments of SpPlatform.addBreakPoint, and its id is the one
 * deleteBreakPoint and enableBreakPoint take.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpBreakpoint
{
    /**
     * Named trigger values that getTrigger and the trigger argument of SpPlatform.addBreakPoint
     * can hold.
     */
    public static final String BREAK_ON_ALL_INPUTS = "*";
    public static final String BREAK_ON_OUTPUT = "";

    public int getId();
    public String getStreamName();
    public boolean isEnabled();
    public String getTrigger();
    public int getRowsLeftToTrigger();
    public boolean isActive();
    public String getExpr();

    public int getEnabledEveryNRecords();
    public Vector getColumnNames();
    public Vector getColumnTypes();

}
