/*
 * Variable list that adds per-RLS maximum sizes and times, given either as Vectors or looked up by
 * RLS name.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpDebuggerRLSList extends SpDebuggerVariableList
{
    public Vector getMaxSizes();
    public Vector getMaxTimes();

    public long getMaxSize(String rlsName);
    public long getMaxTime(String rlsName);
}
