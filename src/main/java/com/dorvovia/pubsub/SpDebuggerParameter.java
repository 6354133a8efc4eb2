/*
 * Name and value of one parameter; SpPlatform.getParameter takes one as its argument.
 */
package com.dorvovia.pubsub;

public interface SpDebuggerParameter
{
    public Object getValue();

    public String getName();
}
