/*
 * Projection subscription that takes observers without stream names and exposes its projected
 * stream.
 */
package com.dorvovia.pubsub;

public interface SpSubscriptionProjection extends SpSubscriptionCommon
{
    public int addObserver(SpObserver projObserver);
    public SpStreamProjection getStreamProjection();
}
