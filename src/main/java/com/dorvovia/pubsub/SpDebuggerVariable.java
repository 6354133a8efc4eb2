/*
 * Name, stream name and value of one variable, as passed to SpPlatform.getVariable.
 */
package com.dorvovia.pubsub;

public interface SpDebuggerVariable
{
    public Object getValue();

    public String getStreamName();
    public String getName();
}
