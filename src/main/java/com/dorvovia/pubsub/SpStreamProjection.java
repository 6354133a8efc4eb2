/*
 * Stream and column definition of a subscription's projected output.
 */
package com.dorvovia.pubsub;

public interface SpStreamProjection
{
    public SpStream getStream();
    public SpStreamDefinition getDefinition();
}
