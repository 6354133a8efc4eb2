/*
 * Names and types of a stream's variables, with type lookup by name; SpPlatform.getVariableList
 * takes one.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpDebuggerVariableList
{
    public Vector getNames();

    public String getStreamName();
    public Vector getTypes();

    public String getType(String name);
}
