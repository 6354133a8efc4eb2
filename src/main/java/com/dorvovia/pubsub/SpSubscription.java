/*
 * Subscription to named streams, where observers attach to one stream or several, and subscribe
 * and unsubscribe change the stream set.
 */
package com.dorvovia.pubsub;

import java.util.Collection;

public interface SpSubscription extends SpSubscriptionCommon
{
    public int addStreamObserver(String streamName, SpObserver observer);
    public int addStreamsObserver(Collection streamNames, SpObserver observer);
    public int subscribe(String streamName);
    public int unsubscribe(String streamName);
}
