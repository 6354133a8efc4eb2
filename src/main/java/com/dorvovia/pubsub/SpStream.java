/*
 * One stream's numeric id, name, base flag and column definition.
 */
package com.dorvovia.pubsub;

public interface SpStream
{
    public int getId();
    public String getName();
    public boolean isBase();
    public SpStreamDefinition getDefinition();
}
