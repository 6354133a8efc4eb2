/*
 * Named callback that receives a Collection of records through notify; subscriptions register one
 * per stream or per set of streams.
 */
package com.dorvovia.pubsub;

import java.util.Collection;

public interface SpObserver
{
    public String getName();
    public void notify(Collection records);
}
